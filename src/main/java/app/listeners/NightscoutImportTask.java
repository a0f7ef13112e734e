/*
 * Connects the user's account to a Nightscout site and starts importing its data. start either
 * finds Nightscout already enabled or configures it with the given address, secret and interval,
 * and on success requests a server-side import and a diary sync. start only sets success and
 * errorMessage. end reads them: on success it saves the settings and schedules the import, and
 * otherwise it shows the error.
 */
package app.listeners;

import android.util.Log;

import com.google.gson.Gson;
import com.garrotix.activities.ManageDataActivity;
import com.garrotix.comm.dto.NightscoutImportRequest;

import api.ApiClient;
import api.DiarySync;
import provider.BaseFontProvider;
import app.fendaria.NightscoutSync;
import app.insulin.PreferenceHelper;
import app.prefs.TaggedHolder;
import app.prefs.PrefsHelper;
import app.ui2.PlaybackListener;
import app.ui2.UiHelper;

import java.util.TimeZone;

public final class NightscoutImportTask implements PlaybackListener {

    public final int syncInterval;
    public final String secret;
    public final ManageDataDialogListener owner;

    public final String address;
    /**
     * Set by start and read by end, so end must run after start.
     */
    public boolean success;
    /**
     * Stays null unless start records a failure; end shows it as a toast when success is false.
     */
    public String errorMessage;

    public NightscoutImportTask(ManageDataDialogListener manageDataDialogListener, String address, String secret, int syncInterval) {
        this.owner = manageDataDialogListener;
        this.address = address;
        this.secret = secret;
        this.syncInterval = syncInterval;
        this.success = false;
        this.errorMessage = null;
    }

    @Override
    public final void end() {
        boolean success = this.success;
        if (success) {
            TaggedHolder prefs = PrefsHelper.edit(owner.activity);
            // Every key is scoped to the current user, and pushing to Nightscout starts disabled;
            // the edits are committed before the import action starts and the schedule is redone.
            prefs.putBooleanPref(PreferenceHelper.getUserScopedKey("PREF_USE_NIGHTSCOUT"), true);
            String addressKey = PreferenceHelper.getUserScopedKey("PREF_NIGHTSCOUT_ADDRESS");
            prefs.putStringIfEnabled(addressKey, address, true);
            String secretKey = PreferenceHelper.getUserScopedKey("PREF_NIGHTSCOUT_SECRET");
            prefs.putStringIfEnabled(secretKey, secret, true);

            String intervalKey = PreferenceHelper.getUserScopedKey("PREF_NIGHTSCOUT_SYNC_INTERVAL");
            prefs.putIntPref(syncInterval, intervalKey);
            prefs.putBooleanPref(PreferenceHelper.getUserScopedKey("PREF_NIGHTSCOUT_ALLOW_PUSH"), false);
            prefs.commitEdits();
            BaseFontProvider.startAction(this.owner.activity, "com.garrotix.ACTION_IMPORT_NIGHTSCOUT");
            BaseFontProvider.reschedule(owner.activity);
        } else {
            UiHelper.showToastOnMain(this.owner.activity, this.errorMessage);
        }
        // Runs in both outcomes, after the settings are saved or the toast is shown.
        this.owner.activity.runOnUiThread(new ActionRunnable(this, 5));
    }

    @Override
    public final void start() {
        String secret = this.secret;
        String address = this.address;
        ManageDataDialogListener manageDataDialogListener = this.owner;
        // When Nightscout is already enabled, nothing is contacted and end simply saves the given
        // settings again.
        if (PreferenceHelper.isNightscoutEnabled()) {
            this.success = true;
        } else {
            try {
                String nightscoutValue = new NightscoutSync(manageDataDialogListener.activity).configure(this.syncInterval,address, secret);
                // A null result from configure means the site could not be reached; success stays
                // false, so end shows this message.
                if (nightscoutValue == null) {

                    this.errorMessage = ("Cannot connect!");
                } else {
                    this.success = true;
                    ApiClient apiClient = new ApiClient(manageDataDialogListener.activity);
                    // The request carries the address, the secret and the device's default time
                    // zone ID, sent as JSON.
                    NightscoutImportRequest nightscoutImportRequest = new NightscoutImportRequest(address, secret, TimeZone.getDefault().getID());
                    apiClient.postText("/data/import/import_nightscout", new Gson().toJson(nightscoutImportRequest));
                    new DiarySync(manageDataDialogListener.activity).sync(null, false, false, false, true, false, false);
                }
            } catch (Exception e) {
                this.success = true;
                this.errorMessage = (e.getMessage());
                Log.getStackTraceString(e);
            }
        }
    }


}
