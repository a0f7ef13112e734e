/*
 * On Google API client connection, marks the reminders activity connected, then calls
 * WearableReceiver.sendReply with path "/open_log_entry" and an empty payload. Suspension is
 * ignored.
 */
package app.listeners;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.garrotix.activities.RemindersNotifyActivity;
import com.garrotix.receivers.WearableReceiver;

import java.util.Objects;

public final class WearableConnectListener implements GoogleApiClient.ConnectionCallbacks {

    public final RemindersNotifyActivity activity;

    public WearableConnectListener(RemindersNotifyActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onConnected(Bundle connectionHint) {
        Objects.toString(connectionHint);
        // The activity is marked connected before the reply is sent.
        this.activity.setConnected(true);

        WearableReceiver.sendReply(this.activity, null, "/open_log_entry", "");
    }

    @Override
    public final void onConnectionSuspended(int cause) {
    }
}
