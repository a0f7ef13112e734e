/*
 * Receives Google API client connection failures; the handler turns the result into a string and
 * changes no state.
 */
package app.listeners;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Objects;

public final class ConnectionFailedLogger implements GoogleApiClient.OnConnectionFailedListener {

    @Override
    public final void onConnectionFailed(ConnectionResult result) {
        Objects.toString(result);
    }
}
