/*
 * Answers dialog buttons and a start/end task pair for a ManageDataActivity, with the mode chosen
 * per instance. OK acts by mode: it clears the user's PREF_NIGHTSCOUT settings, shows the
 * delete-all dialog, starts a progress task, offers a choice list, or by default deletes all
 * Google Fit data. Cancel and neutral do nothing for modes 0 and 5 and hand orientation back to
 * the system for every other mode. start runs a DiarySync pass, end refreshes the activity's
 * widgets, and setDropboxEnabled stores the Dropbox state.
 */
package app.listeners;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.garrotix.activities.ManageDataActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import api.DiarySync;
import app.prefs.TaggedHolder;
import app.fendaria.GoogleFitSync;
import app.insulin.PreferenceHelper;
import app.prefs.PrefsHelper;
import app.ui.ItemSelectionListener;
import app.ui2.DialogCallback;
import app.ui2.PlaybackListener;
import app.ui2.UiHelper;

public final class ManageDataActions implements DialogCallback, PlaybackListener {
    public final int mode;
    public final ManageDataActivity activity;

    public ManageDataActions(ManageDataActivity manageDataActivity, int mode) {
        this.mode = mode;
        this.activity = manageDataActivity;
    }

    private void reset() {
    }

    private void clear() {
    }

    private void pause() {
    }

    private void resume() {
    }

    /**
     * Saves the flag to preferences and to the activity field, then hands ActionRunnable code 10
     * to runOnUiThread, which runs it at once when called on the UI thread and otherwise posts it
     * there.
     */
    public void setDropboxEnabled(boolean enabled) {
        ManageDataActivity manageDataActivity = this.activity;
        TaggedHolder edit = PrefsHelper.edit(manageDataActivity);
        edit.putBooleanPref("pref_use_dropbox", enabled);
        edit.commitEdits();
        manageDataActivity.dropboxConnected = enabled;
        manageDataActivity.runOnUiThread(new ActionRunnable(this, 10));
    }

    @Override
    public void end() {
        this.activity.updateWidgets();
    }

    @Override
    public void onCancel() {
        Activity activity = this.activity;
        switch (this.mode) {
            case 0:
                break;
            case 2:
                {
                    BitmapDrawable icon = UiHelper.scaledIcon;
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    break;
                }
            case 4:
                {
                    BitmapDrawable icon = UiHelper.scaledIcon;
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    return;
                }
            default:
                {
                    BitmapDrawable icon = UiHelper.scaledIcon;
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            case 5:
                return;
        }
    }

    @Override
    public void onNeutral() {
        Activity activity = this.activity;
        switch (this.mode) {
            case 0:
                break;
            case 2:
                {
                    BitmapDrawable icon = UiHelper.scaledIcon;
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    break;
                }
            case 4:
                {
                    BitmapDrawable icon = UiHelper.scaledIcon;
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    return;
                }
            default:
                {
                    BitmapDrawable icon = UiHelper.scaledIcon;
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            case 5:
                return;
        }
    }

    @Override
    public void onOK() {
        ManageDataActivity ui2 = this.activity;
        switch (this.mode) {
            case 0:
                TaggedHolder edit = PrefsHelper.edit(ui2);
                // Every key goes through getUserScopedKey, so only the current user's settings
                // change. The use flag is kept as false, while address, secret, last check time,
                // sync interval and push permission are removed.
                edit.putBooleanPref(PreferenceHelper.getUserScopedKey("PREF_USE_NIGHTSCOUT"), false);
                edit.removePref(PreferenceHelper.getUserScopedKey("PREF_NIGHTSCOUT_ADDRESS"));
                edit.removePref(PreferenceHelper.getUserScopedKey("PREF_NIGHTSCOUT_SECRET"));
                edit.removePref(PreferenceHelper.getUserScopedKey("PREF_NIGHTSCOUT_LAST_CHECK_TIME"));
                edit.removePref(PreferenceHelper.getUserScopedKey("PREF_NIGHTSCOUT_SYNC_INTERVAL"));
                edit.removePref(PreferenceHelper.getUserScopedKey("PREF_NIGHTSCOUT_ALLOW_PUSH"));
                edit.commitEdits();
                ui2.runOnUiThread(new ActionRunnable(this, 7));
                return;
            case 2:
                ManageDataActivity.showDeleteAllDialog(ui2);
                return;
            case 4:
                // DispatchingCallback code 16 does the work under a progress dialog whose two
                // texts come from string resources.
                UiHelper.showProgressTask(ui2, new DispatchingCallback(this, 16), ui2.getResources().getString(2131886452), ui2.getResources().getString(2131887720));
                return;
            case 5:
                HashMap dataMap = ManageDataActivity.dataMap;
                // The options come from a string array resource, and the chosen item goes to an
                // ItemSelectionListener with code 20.
                UiHelper.showChoiceDialog(ui2, ui2.getString(2131887927), null, ui2.getResources().getStringArray(2130903053), new ItemSelectionListener(ui2, 20));
                return;
            default:
                GoogleFitSync googleFit = new GoogleFitSync(ui2);
                DispatchingCallback callback = new DispatchingCallback(this, 18);
                try {
                    Calendar instance = Calendar.getInstance();
                    instance.setTime(new Date());
                    long timeInMillis = instance.getTimeInMillis();
                    // set(2014, 1, 1) changes only year, month and day. Calendar months count from
                    // zero, so the interval starts on 1 February 2014 at the current time of day
                    // and ends now.
                    instance.set(2014, 1, 1);
                    long startMillis = instance.getTimeInMillis();
                    // The request removes every data point and session in that interval for the
                    // account returned by getGoogleAccount.
                    DataDeleteRequest request = new DataDeleteRequest.Builder().setTimeInterval(startMillis, timeInMillis, TimeUnit.MILLISECONDS).deleteAllData().deleteAllSessions().build();
                    // Success unlocks orientation and refreshes the widgets. Failure goes to a
                    // TaggedHolder with code 1 that wraps DispatchingCallback code 18.
                    Fitness.getHistoryClient(googleFit.context, googleFit.getGoogleAccount()).deleteData(request).addOnSuccessListener(result -> { ui2.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); ui2.updateWidgets(); }).addOnFailureListener(new TaggedHolder(callback, 1));
                } catch (Throwable th) {
                    // Any Throwable while building or sending the request is logged, and the click
                    // ends with no dialog or toast.
                    UiHelper.logStackTrace(th);
                }
                return;
        }
    }

    @Override
    public void start() {
        Activity activity = this.activity;
        // Exceptions from the sync are printed and swallowed, and the finally block hands
        // orientation back to the system whether the sync succeeded or not.
        try {
            new DiarySync(activity).sync(null, true, true, true, true, true, true);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BitmapDrawable icon = UiHelper.scaledIcon;
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}
