/*
 * Turns off Google Fit use on a ManageDataActivity when the Google Fit client fails to connect.
 */
package app.listeners;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.garrotix.activities.ManageDataActivity;

import app.fendaria.GoogleFitSync;
import app.prefs.TaggedHolder;
import app.prefs.PrefsHelper;

public final class GoogleFitConnectionListener implements OnConnectionFailedListener {
    public final ManageDataActivity activity;

    public GoogleFitConnectionListener(ManageDataActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onConnectionFailed(ConnectionResult result) {
        ManageDataActivity manageDataActivity = this.activity;
        // Clears the connected and sync-running flags and commits pref_use_google_fit as false
        // before refreshing the displayed status, so the stored setting reads false as well.
        manageDataActivity.googleFitConnected = false;
        GoogleFitSync.syncRunning = false;
        TaggedHolder prefs = PrefsHelper.edit(manageDataActivity);
        prefs.putBooleanPref("pref_use_google_fit", false);
        prefs.commitEdits();
        this.activity.updateGoogleFitStatus();
    }
}
