/*
 * Routes many UI callback interfaces through one object: the kind field chosen at construction
 * decides which branch runs, and target is cast to the screen or helper type that branch expects.
 * Dialog confirmations in onOK often start the next step, such as a progress task or a date
 * picker, by building a new callback object around this one. start holds the work of a task and
 * end runs follow-up for some task kinds. reloadFeed, onItemSelected, setFeedItems, onDateRangeSet
 * and onOK(String) ignore kind and assume one fixed target type.
 */
package app.listeners;

import com.garrotix.activities.BaseActivity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.google.gson.Gson;
import com.garrotix.R;
import com.garrotix.activities.DiGAPrescriptionActivity;
import com.garrotix.activities.EditProfileActivity;
import com.garrotix.activities.FoodEditActivity;
import com.garrotix.activities.GraphboardActivity;
import com.garrotix.activities.LogEntryActivity;
import com.garrotix.activities.LogbookActivity;
import com.garrotix.activities.LoginActivity;
import com.garrotix.activities.MainActivity;
import com.garrotix.activities.ManageDataActivity;
import com.garrotix.activities.ProfileActivity;
import com.garrotix.activities.RSSActivity;
import com.garrotix.activities.RemindersActivity;
import com.garrotix.activities.ReportDetailsActivity;
import com.garrotix.activities.StatisticsActivity;
import com.garrotix.activities.logbook.LogbookView;
import com.garrotix.activities.setup.SetupWizardActivity;
import com.garrotix.comm.dto.UserProfile;
import com.garrotix.comm.dto.food.Serving;
import com.garrotix.receivers.RemindersBroadcastReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;

import api.ApiClient;
import api.DiarySync;
import app.callback.CallbackDispatcher;
import app.database.EntryStore;
import app.diary.list.EntryAdapter;
import app.diary.list.HistoryAdapter;
import app.diary.list.Reminder;
import app.diary.list.SelectionListener;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;
import app.insulin.TimeRange;
import app.prefs.TaggedHolder;
import app.prefs.PrefsHelper;
import app.sync.ReportUtils;
import app.task.TaskRunner;
import app.billing.tasks.ActionDialogHandler;
import app.billing.tasks.MultiPurposeHolder;
import text.TagHandler;
import app.ui.DateDialog;
import app.ui.DateSetListener;
import ui.DialogResultListener;
import app.ui.OkCancelListener;
import app.ui.PrivacyPolicyDialog;
import app.ui.ServingListener;
import ui.TaskCallback;
import app.ui.TimeSpanController;
import app.ui2.AppUtils;
import app.ui2.DialogCallback;
import app.ui2.InputDialogCallback;
import app.ui2.ItemPickListener;
import app.ui2.ListEntry;
import app.ui2.PlaybackListener;
import app.ui2.UiHelper;
import app.util.StringUtils;

public final class DispatchingCallback implements PlaybackListener, DialogResultListener, InputDialogCallback, DialogCallback, ServingListener, ItemPickListener, OkCancelListener, SelectionListener, TagHandler, TaskCallback {
    // Selects which of the callback behaviours below this instance performs.
    public final int kind;
    /**
     * Cast in each method to the type the kind expects, such as RSSActivity for the feed methods
     * or CleanupCallback for kind 17; a target of another type fails with ClassCastException at
     * the cast.
     */
    public final Object target;

    public DispatchingCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Posts ActionRunnable kind 13 on the RSS screen's UI thread instead of reloading here, so the
     * target must be an RSSActivity whatever kind holds.
     */
    @Override
    public void reloadFeed() {
            ((RSSActivity) this.target).runOnUiThread(new ActionRunnable(this, 13));
    }

    /**
     * Opens the log entry editor for the picked row: action_id travels as the ENTRY_ID extra,
     * while adapter_index is not read. The target must be a MainActivityTask, whose activity both
     * builds and starts the intent.
     */
    @Override
    public void onItemSelected(int adapter_index, long action_id) {
        MainActivityTask _this = (MainActivityTask) this.target;
        Intent intent = new Intent(_this.activity, LogEntryActivity.class);
        intent.putExtra("ENTRY_ID", action_id);
        _this.activity.startActivity(intent);
    }

    /**
     * Row changes need no action here; both arguments are ignored.
     */
    @Override
    public void onItemChanged(HistoryAdapter adapter, long action_id) {
    }

    /**
     * Wraps the fetched list in a new EntryAdapter using the feed_item row layout, installs it on
     * the RSS screen's list view, then hides the loading view and clears the loading flag. The
     * list is assigned by reference, so the adapter sees later changes to it.
     */
    @Override
    public void setFeedItems(ArrayList feedItems) {
        EntryAdapter entryAdapter = new EntryAdapter();
        entryAdapter.items = feedItems;
        entryAdapter.layoutId = R.layout.feed_item;
        RSSActivity rSSActivity = (RSSActivity) this.target;
        entryAdapter.context = rSSActivity;
        rSSActivity.feedAdapter = entryAdapter;
        rSSActivity.feedView.setAdapter(rSSActivity.feedAdapter);
        rSSActivity.loadingView.setVisibility(View.GONE);
        rSSActivity.loading = false;
    }

    @Override
    public void onItemPicked(ListEntry entry) {
        // Kind 9 serves the graph screen's text-size menu and every other kind serves the logbook
        // menu; keys outside the listed values do nothing in either branch.
        switch (this.kind) {
            case 9:
                int key = entry.key;
                GraphboardActivity graphboardActivity = (GraphboardActivity) this.target;

                // Keys step by 10 and sizes by 0.4: 100 gives 1.0, 110 gives 1.4, 120 gives 1.8
                // and 130 gives 2.2.
                if (key == 100) {
                    graphboardActivity.setGraphTextSize(1.0f);
                    break;
                } else if (key == 110) {
                    graphboardActivity.setGraphTextSize(1.4f);
                    break;
                } else if (key == 120) {
                    graphboardActivity.setGraphTextSize(1.8f);
                    break;
                } else if (key == 130) {
                    graphboardActivity.setGraphTextSize(2.2f);
                    break;
                }
                break;

            // Logbook menu: key 110 opens the date chooser and key 130 asks before resetting.
            default:
                int key2 = entry.key;
                LogbookActivity logbookActivity = (LogbookActivity) this.target;
                if (key2 == 110) {
                    logbookActivity.logbookView.chooseDate();
                    break;
                } else if (key2 == 130) {
                    LogbookView logbookView = logbookActivity.logbookView;
                    // The warning's callback is a kind 28 instance targeting the LogbookView,
                    // which is what onOK case 28 casts to; confirming leads to the date picker
                    // there.
                    UiHelper.showWarningDialog(logbookView.getContext(), new DispatchingCallback(logbookView, 28), logbookView.getResources().getString(R.string.reset_logbook), logbookView.getResources().getString(R.string.reset_logbook_desc));
                    break;
                }
                break;
        }
    }

    @Override
    public void end() {
        // Follow-up for task kinds: kind 7 closes the food editor reached through the
        // CallbackDispatcher's target, kinds 16 and 17 refresh the data screen's widgets, and
        // other kinds do nothing.
        switch (this.kind) {
            case 7:
                ((FoodEditActivity) ((CallbackDispatcher) this.target).target).finish();
                return;
            case 17:
                Activity activity = ((ManageDataActivity) ((CleanupCallback) this.target).context);
                BitmapDrawable bitmapDrawable = UiHelper.scaledIcon;
                // This releases any orientation lock held while the task ran.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                ((ManageDataActivity) ((CleanupCallback) this.target).context).updateWidgets();
            // Kind 17 has no return of its own and falls through to here after updating the
            // widgets.
            case 12:
                return;
            case 16:
                ((ManageDataActions) this.target).activity.updateWidgets();
                return;
            default:
                return;
        }
    }

    @Override
    public void onServingSelected(Serving serving) {
        // Both branches do the same: the food editor re-reads its serving choice, and the Serving
        // argument is not read.
        switch (this.kind) {
            case 5:
                ((FoodEditClickListener) this.target).activity.updateServingChoice();
                return;
            default:
                ((FoodEditClickListener) this.target).activity.updateServingChoice();
                return;
        }
    }

    @Override
    public void onDateRangeSet(long start, long end) {
        // Position 4 is written to both periodIndex and the spinner so the two agree, and the
        // explicit range is stored before reload runs, followed by refresh.
        ReportDetailsActivity reportDetailsActivity = (ReportDetailsActivity) this.target;
        reportDetailsActivity.periodIndex = 4;
        reportDetailsActivity.periodSpinner.setSelection(4);
        reportDetailsActivity.dateRange = new TimeRange(start, end);
        reportDetailsActivity.reload();
        reportDetailsActivity.refresh();
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onNeutral() {
    }

    @Override
    public void onOK() {
        // Positive dialog answer; the kind fixes the target type, for example an
        // ActionDialogHandler for kind 15, a ReminderCallback for kind 24, a LogbookView for kind
        // 28 and a SetupWizardActivity for any unlisted kind.
        switch (this.kind) {
            // Confirmed photo removal: deletes the stored photo, reloads the photo view, and
            // reloads the span controller only when one exists.
            case 4:
                EditProfileActivity editProfileActivity = ((EditProfileClickListener) this.target).activity;
                int i = EditProfileActivity.DEFAULT_FLAG;

                UiHelper.deleteProfilePhoto(editProfileActivity, -1);
                editProfileActivity.loadProfilePhoto();
                TimeSpanController timeSpanController = editProfileActivity.spanController;
                if (timeSpanController != null) {
                    timeSpanController.reload();
                    break;
                }
                break;
            // Starts profile editing with new_registry set to true from the login screen; kind 21
            // does the same from a profile menu.
            case 11:
                LoginClickListener loginClickListener = (LoginClickListener) this.target;
                Intent intent = new Intent(loginClickListener.activity, EditProfileActivity.class);
                intent.putExtra("new_registry", true);
                loginClickListener.activity.startActivity(intent);
                return;
            // The privacy policy dialog is kept in the main screen's pendingTask, and its own
            // callback is a CallbackDispatcher of kind 21 wrapping this instance.
            case 13:
                MainActivityTask mainActivityTask = (MainActivityTask) this.target;
                SharedPreferences sharedPreferences = PreferenceHelper.prefs;
                MainActivity mainActivity = mainActivityTask.activity;
                mainActivity.pendingTask = PrivacyPolicyDialog.create(mainActivity, mainActivity.getString(R.string.menu_policy), new CallbackDispatcher(this, 21));
                return;
            // Revokes one external app: host holds the set of package names and text the package
            // to drop. The name leaves the set before the set is serialised with Gson, so the
            // saved EXTERNAL_ACCESS_PACKAGES list no longer holds it, and its token entry goes
            // too, e.g. package a.b removes EXTERNAL_ACCESS_TOKEN.a.b. Edits are committed before
            // the screen update is posted.
            case 15:
                ActionDialogHandler actionDialogHandler = (ActionDialogHandler) this.target;
                String packageName = (String) actionDialogHandler.text;
                ((Set) actionDialogHandler.host).remove(packageName);
                ManageDataActivity manageDataActivity = (ManageDataActivity) actionDialogHandler.holder;
                TaggedHolder savePrefs = PrefsHelper.edit(manageDataActivity.getBaseContext(), "EXTERNAL_APPS_ACCESS_PREFS");
                savePrefs.removePref("EXTERNAL_ACCESS_TOKEN." + packageName);
                savePrefs.putStringIfEnabled("EXTERNAL_ACCESS_PACKAGES", new Gson().toJson((Set) actionDialogHandler.host), true);
                savePrefs.commitEdits();
                manageDataActivity.runOnUiThread(new ActionRunnable(this, 8));
                return;
            // Shows a deleting-data progress task for the profile screen, driven by a
            // CallbackDispatcher of kind 24 wrapping this instance.
            case 19:
                ProfileClickListener2 profileClickListener2 = (ProfileClickListener2) this.target;
                ProfileActivity profileActivity = (ProfileActivity) profileClickListener2.host;
                UiHelper.showProgressTask(profileActivity, new CallbackDispatcher(this, 24), profileActivity.getString(R.string.data_deleting), profileActivity.getString(R.string.data_wait));
                return;
            case 21:
                ProfileMenuClickListener profileMenuClickListener = (ProfileMenuClickListener) this.target;
                Intent intent2 = new Intent(profileMenuClickListener.activity, EditProfileActivity.class);
                intent2.putExtra("new_registry", true);
                profileMenuClickListener.activity.startActivity(intent2);
                return;
            // Clears all reminders: each list item is serialised and parsed back to reach its
            // requestId, and that alarm is cancelled, skipping items that fail to parse. Alarms
            // are cancelled before the adapter is cleared because the loop reads the items that
            // clear removes.
            case 24:
                ReminderCallback reminderCallback = (ReminderCallback) this.target;
                RemindersActivity remindersActivity = reminderCallback.activity;
                remindersActivity.getClass();
                RemindersBroadcastReceiver remindersBroadcastReceiver = new RemindersBroadcastReceiver();
                for (int position = 0; position < remindersActivity.adapter.getCount(); position++) {
                    Reminder parse = Reminder.parse(remindersActivity.adapter.getItem(position).serialize());
                    if (parse != null) {
                        RemindersBroadcastReceiver.cancelAlarm(remindersActivity, parse.requestId);
                    }
                }
                remindersActivity.adapter.clear();
                remindersActivity.adapter.notifyDataSetChanged();
                return;
            // Leaves dialog mode and shows a date picker opened at today's date.
            case 28:
                LogbookView logbookView = (LogbookView) this.target;
                ((BaseActivity) logbookView.getContext()).adjustLoadingCount(false, true);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                DateDialog.show(logbookView.getContext(), logbookView.getContext().getString(R.string.dlg_action_select_date), new DateSetListener(this, 9), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                return;
            default:
                // Any unlisted kind treats the target as the setup wizard and finishes it.
                SetupWizardActivity setupWizardActivity = ((SetupWizardActivity) this.target);
                setupWizardActivity.finishWizard();
                return;
        }
    }

    @Override
    public void onOK(String inputText) {
        // Checks a typed external code; kind is ignored and the target must be an
        // EditProfileClickListener. null clears the code, and text containing NIPRO in any case is
        // stored trimmed with its case kept, so "  xNipro1 " becomes "xNipro1". Anything else
        // shows a warning, schedules a refresh and returns before the code buttons are updated.
        EditProfileClickListener _this = (EditProfileClickListener) this.target;
        if (inputText == null) {
            _this.activity.externalCode = null;
        } else if (inputText.toUpperCase().contains("NIPRO")) {
            EditProfileActivity editProfileActivity = _this.activity;
            editProfileActivity.externalCode = inputText.trim();
            if (editProfileActivity.externalCode.isEmpty()) {
                _this.activity.externalCode = null;
            }
        } else {
            Context context = _this.activity;
            UiHelper.showTitledDialog(context, context.getString(R.string.warning), _this.activity.getString(R.string.external_code_invalid));
            UiHelper.postDelayedRefresh(_this.activity);
            return;
        }
        EditProfileActivity editProfileActivity = _this.activity;
        int i = EditProfileActivity.DEFAULT_FLAG;
        // Reached only for null or accepted input, so the buttons reflect the new externalCode.
        editProfileActivity.updateCodeButtons();
    }

    @Override
    public void start() {
        // Task work chosen by kind; several cases post screen updates through runOnUiThread rather
        // than changing views here.
        switch (this.kind) {
            // Logs out; the finally block schedules the screen refresh whether logout returns or
            // throws, and a failure is only printed.
            case 0:
                PrescriptionCallback prescriptionCallback = (PrescriptionCallback) this.target;
                DiGAPrescriptionActivity digAPrescriptionActivity = prescriptionCallback.activity;
                ApiClient apiClient = new ApiClient(digAPrescriptionActivity);
                try {
                    apiClient.logout();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                } finally {
                    digAPrescriptionActivity.scheduleRefresh();
                }
            // Closes the account of the current user id, with the same refresh and printed-failure
            // handling as kind 0.
            case 1:
                PrescriptionCallback prescriptionCallback2 = (PrescriptionCallback) this.target;
                DiGAPrescriptionActivity digAPrescriptionActivity3 = prescriptionCallback2.activity;
                ApiClient apiClient2 = new ApiClient(digAPrescriptionActivity3);
                try {
                    apiClient2.closeAccount(PreferenceHelper.getCurrentUserId());
                    return;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    return;
                } finally {
                    digAPrescriptionActivity3.scheduleRefresh();
                }
            // Deletes the food being edited: food rows are soft-deleted by setting is_deleted and
            // a server-time date_modified, favourite rows are flagged deleted for the current
            // user, the photo file is removed, a sync runs and the result intent is set. end with
            // kind 7 then closes the editor.
            case 7:
                EntryStore entryStore = EntryStore.getInstance((FoodEditActivity) ((CallbackDispatcher) this.target).target);
                // syncEnabled is set before the update because it decides below whether the store
                // calls notifyChanged.
                entryStore.syncEnabled = PreferenceHelper.isFeatureFlagEnabled();
                long inputId = ((FoodEditActivity) ((CallbackDispatcher) this.target).target).inputId;
                // ensureOpen is called before each use of entryStore.database.
                entryStore.ensureOpen();
                long serverTimeMillis = PreferenceHelper.getServerTimeMillis();
                ContentValues contentValues = new ContentValues();
                contentValues.put("is_deleted", true);
                contentValues.put("date_modified", Long.valueOf(serverTimeMillis));
                entryStore.database.update("food", contentValues, StringUtils.concat("input_id=", inputId), null);
                if (entryStore.syncEnabled) {
                    entryStore.notifyChanged();
                }
                entryStore.ensureOpen();
                ContentValues favoriteValues = new ContentValues();
                favoriteValues.put("input_id", Long.valueOf(inputId));
                favoriteValues.put("deleted", (Integer) 1);
                favoriteValues.put("date_modified", Long.valueOf(PreferenceHelper.getServerTimeMillis()));
                entryStore.database.update("favorite_food", favoriteValues, "input_id=" + inputId + EntryStore.andUserFilter(), null);
                FoodEditActivity foodEditActivity = (FoodEditActivity) ((CallbackDispatcher) this.target).target;
                int currentUserId = PreferenceHelper.getCurrentUserId();
                // The photo name is the food's input_id plus .jpg, so 42 gives 42.jpg in the
                // current user's food folder; File.delete returns false rather than throwing when
                // no such file exists.
                File file = new File(UiHelper.getFoodDir(foodEditActivity, currentUserId), StringUtils.concat(((FoodEditActivity) ((CallbackDispatcher) this.target).target).foodDetails.food.input_id + "", ".jpg"));
                file.delete();
                DiarySync diarySync = new DiarySync(foodEditActivity);
                try {
                    // A sync failure goes to ApiClient.handleError and does not stop the result
                    // intent from being set.
                    diarySync.sync(null, false, false, false, false, false, true);
                } catch (Exception e3) {
                    ApiClient.handleError(e3, (FoodEditActivity) ((CallbackDispatcher) this.target).target);
                }
                Intent intent = new Intent();
                // new_food is true only when the food's input_id is 0, and the whole foodDetails
                // goes back as Gson JSON under EXTRA_FOOD_DETAILS.
                intent.putExtra("new_food", ((FoodEditActivity) ((CallbackDispatcher) this.target).target).foodDetails.food.input_id == 0);
                intent.putExtra("food_deleted", true);
                intent.putExtra("EXTRA_FOOD_DETAILS", new Gson().toJson(((FoodEditActivity) ((CallbackDispatcher) this.target).target).foodDetails));
                ((FoodEditActivity) ((CallbackDispatcher) this.target).target).setResult(Activity.RESULT_OK, intent);
                return;
            // Asks the server to send a two-factor email; Gson encodes the username as a JSON
            // string, so a"b is sent as {"username":"a\"b"}.
            case 12:
                ActionDialogHandler actionDialogHandler = (ActionDialogHandler) this.target;
                LoginActivity loginActivity = (LoginActivity) actionDialogHandler.holder;
                ApiClient apiClient3 = new ApiClient(loginActivity);
                try {
                    apiClient3.postText("/user/authentication/send_2fa_email", "{\"username\":" + new Gson().toJson((String) actionDialogHandler.host) + "}");
                    return;
                } catch (Exception e4) {
                    ApiClient.handleError(e4, (LoginActivity) actionDialogHandler.holder);
                    return;
                }
            // Deletes local entries up to the server time and the user's foods, clears auto-sync
            // timestamps and runs a sync with every flag true. Errors are printed, and the finally
            // block resets the orientation even on failure; end with kind 16 then refreshes the
            // widgets.
            case 16:
                ManageDataActions manageDataActions = (ManageDataActions) this.target;
                try {
                    try {
                        ManageDataActivity manageDataActivity = manageDataActions.activity;
                        EntryStore entryStore2 = EntryStore.getInstance(manageDataActivity);
                        entryStore2.getClass();
                        entryStore2.deleteOldEntries(PreferenceHelper.getServerTimeMillis());
                        entryStore2.deleteUserFoods();
                        Activity activity = manageDataActions.activity;
                        PreferenceHelper.clearAutoSyncTimestamps(activity, true);
                        new DiarySync(activity).sync(null, true, true, true, true, true, true);
                    } catch (Exception e5) {
                        e5.printStackTrace();
                    }
                    return;
                } finally {
                    Activity activity = manageDataActions.activity;
                    BitmapDrawable bitmapDrawable = UiHelper.scaledIcon;
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            // With the feature flag on, the server is asked to delete entries up to the request
            // timestamp, e.g. 1700 gives /diary/entries/delete_all?timestamp=1700 with an empty
            // body, then a partial sync follows; failures go to ApiClient.handleError. With the
            // flag off, only local data is removed.
            case 17:
                if (PreferenceHelper.isFeatureFlagEnabled()) {
                    try {
                        CleanupCallback request = (CleanupCallback) this.target;
                        ManageDataActivity manageDataActivity = (ManageDataActivity) request.context;
                        DiarySync diarySync2 = new DiarySync(manageDataActivity);
                        ApiClient apiClient4 = diarySync2.api;
                        long timestamp = request.timestamp;
                        apiClient4.getClass();
                        apiClient4.postBytes(String.format("/diary/entries/delete_all?timestamp=%1$s", Long.valueOf(timestamp)), new byte[0]);
                        diarySync2.sync(null, false, false, false, true, true, false);
                        return;
                    } catch (Exception e6) {
                        ApiClient.handleError(e6, (ManageDataActivity) ((CleanupCallback) this.target).context);
                        return;
                    }
                }
                // Local path: deletes this user's entries_table rows older than the current clock
                // time, passed as a bound argument, empties the folder that getPhotoDir returns
                // for 0, then resets the store's cache.
                ManageDataActivity manageDataActivity3 = (ManageDataActivity) ((CleanupCallback) this.target).context;
                HashMap hashMap = ManageDataActivity.sourceIds;
                manageDataActivity3.getClass();
                EntryStore entryStore3 = EntryStore.getInstance(manageDataActivity3);
                String[] whereArgs = new String[1];
                long currentTimeMillis = System.currentTimeMillis();
                entryStore3.ensureOpen();
                SQLiteDatabase database = entryStore3.database;
                String whereClause = "timestamp < ?" + EntryStore.andUserFilter();
                whereArgs[0] = String.valueOf(currentTimeMillis);
                database.delete("entries_table", whereClause, whereArgs);
                AppUtils.clearDirectory(UiHelper.getPhotoDir(manageDataActivity3, 0).getAbsolutePath());
                entryStore3.resetCache();
                return;
            // Closes the current profile's account and logs out only for a non-family profile. The
            // finally block runs even if closing fails: a family profile switches back to
            // lastNonFamilyProfile, any other posts ActionRunnable 17 on the UI thread.
            case 20:
                ProfileCallback profileCallback = (ProfileCallback) this.target;
                ProfileActivity profileActivity = profileCallback.activity;
                ApiClient apiClient5 = new ApiClient(profileActivity);
                try {
                    apiClient5.closeAccount(profileActivity.currentProfile.getUserId());
                    if (!profileActivity.currentProfile.isFamilyProfile()) {
                        apiClient5.logout();
                    }
                } catch (Exception e7) {
                    e7.printStackTrace();
                } finally {
                    if (profileActivity.currentProfile.isFamilyProfile()) {
                        profileActivity.applyProfile(profileActivity.lastNonFamilyProfile, true);
                    } else {
                        profileActivity.getClass();
                        profileActivity.runOnUiThread(new app.compat.ActionRunnable(profileActivity, 17));
                    }
                }
                return;
            // Applies the profile carried in the holder's payload to its owner screen, passing
            // false where kind 20 passes true.
            case 22:
                MultiPurposeHolder multiPurposeHolder = (MultiPurposeHolder) this.target;
                ((ProfileActivity) multiPurposeHolder.owner).applyProfile((UserProfile) multiPurposeHolder.payload, false);
                return;
            // Builds the statistics summary HTML from the stats_header raw resource, adds theme
            // colours, fills the tVersion and version tokens, then hands the text to a TaskRunner
            // of kind 19 on the UI thread.
            default:
                StatisticsActivity statisticsActivity = (StatisticsActivity) this.target;
                statisticsActivity.getResources().getBoolean(R.bool.isLandscape);
                StatsEngine.getInstance(statisticsActivity).getClass();
                StringBuilder buildSummaryHtml = ReportUtils.buildSummaryHtml(statisticsActivity, R.raw.stats_header, true, true);
                UiHelper.appendThemeColors(statisticsActivity, buildSummaryHtml);
                AppUtils.replaceTokens(buildSummaryHtml, "tVersion", AppUtils.toHtml(statisticsActivity.getResources().getString(R.string.common_versionNo)), false);
                AppUtils.replaceTokens(buildSummaryHtml, "version", AppUtils.getAppVersionWithCode(statisticsActivity), false);
                statisticsActivity.runOnUiThread(new TaskRunner(statisticsActivity, 19, buildSummaryHtml, false));
                return;
        }
    }
}
