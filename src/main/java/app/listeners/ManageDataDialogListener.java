/*
 * Answers the dialogs of a ManageDataActivity, with the type chosen per instance. Button OK starts
 * an import: type 1 runs a FitBitSync step and every other type a Google Fit step, each as the
 * only step of a BatchSyncTask. Text OK checks the typed confirmation for deleting all data and
 * reopens the delete dialog until the text matches. Cancel hands screen orientation back to the
 * system except for type 2, and neutral does so for every type.
 */
package app.listeners;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;

import app.fendaria.GoogleFitSyncStep;
import com.garrotix.activities.ManageDataActivity;

import app.billing.tasks.SystemIdDao;
import app.callback.CallbackDispatcher;
import app.fendaria.BatchSyncTask;
import app.fendaria.FitBitSync;
import app.fendaria.GoogleFitSync;
import app.fendaria.SyncStep;
import app.insulin.PreferenceHelper;
import app.ui2.DialogCallback;
import app.ui2.InputDialogCallback;
import app.ui2.UiHelper;

public final class ManageDataDialogListener implements DialogCallback, InputDialogCallback {
    public final int type;
    public final ManageDataActivity activity;

    public ManageDataDialogListener(ManageDataActivity manageDataActivity, int type) {
        this.type = type;
        this.activity = manageDataActivity;
    }

    private void clearState() {
    }

    @Override
    public void onCancel() {
        Activity activity = this.activity;
        switch (this.type) {
            case 1:
                {
                    BitmapDrawable icon = UiHelper.scaledIcon;
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    return;
                }
            case 2:
                break;
            default:
                {
                    BitmapDrawable icon = UiHelper.scaledIcon;
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    break;
                }
        }
    }

    @Override
    public void onNeutral() {
        Activity activity = this.activity;
        switch (this.type) {
            case 1:
                {
                    BitmapDrawable icon = UiHelper.scaledIcon;
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    return;
                }
            default:
                {
                    BitmapDrawable icon = UiHelper.scaledIcon;
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    return;
                }
        }
    }

    @Override
    public void onOK() {
        ManageDataActivity manageDataActivity = this.activity;
        switch (this.type) {
            case 1:
                // A SystemIdDao serves as the sync step: it gets the activity through setValue4
                // and setValue2 and a FitBitSync through setValue3.
                SystemIdDao fitbitSyncTask = new SystemIdDao();
                fitbitSyncTask.setValue4(manageDataActivity);
                fitbitSyncTask.setValue2(manageDataActivity);
                fitbitSyncTask.setValue3(new FitBitSync(manageDataActivity));
                PreferenceManager.getDefaultSharedPreferences(manageDataActivity);
                // The step runs as the only entry of a BatchSyncTask with false as its flag; the
                // Google Fit path passes true.
                new BatchSyncTask(manageDataActivity, new SyncStep[]{fitbitSyncTask}, false).execute(new Void[0]);
                return;
            default:
                // The step's fields are set directly: the activity, a new GoogleFitSync and the
                // default shared preferences.
                GoogleFitSyncStep googleFitSyncTask = new GoogleFitSyncStep();
                googleFitSyncTask.activity = manageDataActivity;
                googleFitSyncTask.googleFit = new GoogleFitSync(manageDataActivity);
                googleFitSyncTask.preferences = PreferenceManager.getDefaultSharedPreferences(manageDataActivity);
                new BatchSyncTask(manageDataActivity, new SyncStep[]{googleFitSyncTask}, true).execute(new Void[0]);
                return;
        }
    }

    @Override
    public void onOK(String str) {
        ManageDataActivity manageDataActivity = this.activity;
        // The check is trimmed and case-insensitive: " delete " passes, while null, an empty
        // string or "DELETE ALL" reopens the delete-all dialog instead of deleting.
        if (str == null || !str.trim().equalsIgnoreCase("DELETE")) {
            ManageDataActivity.showDeleteAllDialog(manageDataActivity);
            return;
        }
        // The work runs in CallbackDispatcher code 22 under a progress dialog, whose title
        // resource depends on isFeatureFlagEnabled.
        UiHelper.showProgressTask(manageDataActivity, new CallbackDispatcher(this, 22), manageDataActivity.getString(PreferenceHelper.isFeatureFlagEnabled() ? 2131887825 : 2131886745), manageDataActivity.getString(2131887831));
    }
}
