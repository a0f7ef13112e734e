/*
 * Reacts to the Google Fit connection for a ManageDataActivity. On connect it saves
 * pref_use_google_fit as true, marks the activity connected, clears the shared
 * GoogleFitSync.syncRunning flag, refreshes the status display and reschedules the import alarm. A
 * suspended connection is ignored.
 */
package app.listeners;

import android.os.Bundle;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.garrotix.activities.ManageDataActivity;
import com.garrotix.receivers.GoogleFitImportBroadcastReceiver;

import app.prefs.TaggedHolder;
import app.fendaria.GoogleFitSync;
import app.prefs.PrefsHelper;

public final class GoogleFitConnectionCallbacks implements ConnectionCallbacks {
    public final ManageDataActivity activity;

    public GoogleFitConnectionCallbacks(ManageDataActivity manageDataActivity) {
        this.activity = manageDataActivity;
    }

    @Override
    public final void onConnected(Bundle bundle) {
        ManageDataActivity manageDataActivity = this.activity;
        TaggedHolder edit = PrefsHelper.edit(manageDataActivity);
        edit.putBooleanPref("pref_use_google_fit", true);
        edit.commitEdits();
        manageDataActivity.googleFitConnected = true;
        GoogleFitSync.syncRunning = false;
        manageDataActivity.updateGoogleFitStatus();
        GoogleFitImportBroadcastReceiver.rescheduleGoogleFitAlarm(manageDataActivity);
    }

    @Override
    public final void onConnectionSuspended(int cause) {
    }
}
