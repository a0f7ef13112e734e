/*
 * Routes many unrelated UI, dialog, network and task callbacks through one class: each instance
 * holds an integer kind and a target object, and most callback methods cast the target to the type
 * they expect and act on it. Methods that serve several uses switch on kind, while others, such as
 * onItemSelected, onResult, onError, onServingSelected, onRangeSelected, onComplete and
 * onMenuModeChange, ignore kind and assume one target type. Both fields are final and set once by
 * a constructor, so the creator must pair each kind with a target of the matching type or the
 * casts throw ClassCastException. start() and end() share kind numbers, so kinds 5, 10, 12, 22 and
 * 23 have work in start() and a follow-up or no-op in end().
 */
package app.callback;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;

import api.ApiClient;
import api.CheckUserProfileListener;
import api.DiarySync;

import app.billing.tasks.ProfileTaskRunner;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.garrotix.MainApplication;
import com.garrotix.activities.AnalyticsActivity;
import com.garrotix.activities.ClinicianActivity;
import com.garrotix.activities.CreateSubAccountActivity;
import com.garrotix.activities.DiGAPrescriptionActivity;
import com.garrotix.activities.EditProfileActivity;
import com.garrotix.activities.FoodEditActivity;
import com.garrotix.activities.LogbookActivity;
import com.garrotix.activities.LoginActivity;
import com.garrotix.activities.ManageDataActivity;
import com.garrotix.activities.ProfileActivity;
import com.garrotix.activities.ReportsActivity;
import com.garrotix.activities.SubscriptionsActivity;
import com.garrotix.activities.logbook.LogbookView;
import com.garrotix.activities.setup.SetupWizardActivity;
import com.garrotix.comm.dto.CheckUserProfile;
import com.garrotix.comm.dto.ImportResponse;
import com.garrotix.comm.dto.food.Serving;

import app.actions.DeferredAction;

import androidx.appcompat.widget.DecorToolbar;

import app.database.CountryFormats;
import app.database.EntryStore;
import app.database.FatSecretFoodProvider;
import app.database.LogFilter;

import app.diary.list.HistoryAdapter;
import app.diary.list.SelectionListener;

import app.ui2.PlaybackListener;
import app.ui2.DialogCallback;
import app.ui2.InputDialogCallback;
import app.ui2.PurchaseListener;
import app.ui2.UiHelper;

import com.facebook.appevents.InternalAppEventsLogger;

import app.importing.ImportTask;

import app.listeners.ActionRunnable;
import app.listeners.AgreementTask;
import com.garrotix.activities.BaseActivity;
import app.ui.callbacks.CallbackRunner;
import app.listeners.CleanupCallback;
import app.listeners.ClinicianClickListener;
import app.listeners.DispatchingCallback;
import app.listeners.EditProfileClickListener;
import app.listeners.EditProfileDialogCallback;
import app.listeners.FoodEditClickListener;
import app.listeners.ManageDataDialogListener2;
import app.listeners.LoginClickListener;
import app.listeners.MainActivityTask;
import app.listeners.ManageDataDialogListener;
import app.listeners.ProfileClickListener2;

import app.logentry.LogbookRunnable;

import app.prefs.TaggedHolder;

import app.listeners.PrescriptionCallback;


import app.prefs.PrefsHelper;

import app.task.TaskRunner;

import app.ui.DateDialog;
import app.ui.DateRangeListener;
import app.ui.DateSetListener;
import app.ui.ClickDispatcher;
import app.ui.ItemSelectionListener;
import app.ui.OkCancelListener;
import app.ui.ResultCallback;
import app.ui.ServingListener;
import ui.UpdateListener;

import app.insulin.PreferenceHelper;
import app.insulin.TimeRange;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public final class CallbackDispatcher implements MenuBuilder.Callback, OnCompleteListener, PurchaseListener, DialogCallback, CheckUserProfileListener, InputDialogCallback, ServingListener, DateRangeListener, ResultCallback, UpdateListener, PlaybackListener, SelectionListener, OkCancelListener {
    /**
     * Selects the branch in the switching callbacks; a kind not listed in a switch takes that
     * switch's default branch, which may cast the target to yet another type.
     */
    public final int kind;
    /**
     * Its runtime type must match what the chosen kind's branch casts to, often through a chain of
     * nested target or activity fields.
     */
    public final Object target;

    /**
     * Always builds kind 3, with an InternalAppEventsLogger over the given context and value as
     * target.
     */
    public CallbackDispatcher(Context context, String value) {
        this.kind = 3;
        this.target = new InternalAppEventsLogger(context, value);
    }

    /**
     * Stores the pair as given with no check, so a wrong pairing shows up only later as a
     * ClassCastException inside the callback.
     */
    public CallbackDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    private void noOpAlpha() {
    }

    private void noOpBravo() {
    }

    private void noOpCharlie() {
    }

    private void noOpDelta() {
    }

    private void noOpEcho() {
    }

    private void noOpFoxtrot() {
    }

    private void noOpGolf() {
    }

    private void noOpHotel() {
    }

    private void noOpIndia() {
    }

    private void noOpJuliett() {
    }

    private void noOpKilo() {
    }

    private void noOpLima() {
    }

    private void noOpMike() {
    }

    private void noOpNovember() {
    }

    private void noOpOscar() {
    }

    private void noOpPapa() {
    }

    private void noOpQuebec() {
    }

    private void noOpRomeo() {
    }

    @Override
    public void onUpdated() {
        int currentKind = this.kind;
    }

    @Override
    public void onFinished() {
    }

    @Override
    public void onItemSelected(int position, long id) {
        // Forwards the selection to the view's own item click listener with a null row view, so a
        // selection is handled exactly like tapping that row of the list.
        LogbookView view = ((LogbookRunnable) this.target).view;
        view.onItemClickListener.onItemClick(view.list, null, position, id);
    }

    @Override
    public void onItemChanged(HistoryAdapter adapter, long id) {
        LogbookRunnable runnable = (LogbookRunnable) this.target;
        LogbookView logbookView = runnable.view;
        // Does nothing until the view reports it is ready. Otherwise it shows a warning dialog
        // whose CleanupCallback (kind 1) holds this dispatcher, the row id and the adapter, so the
        // dialog's answer can act on that row.
        if(logbookView.isReady) {
            Context context = logbookView.getContext();
            CleanupCallback callbackRunner = new CleanupCallback(this, id, adapter, 1);
            View view = runnable.view;
            UiHelper.showWarningDialog(context, callbackRunner, view.getResources().getString(2131886743), view.getResources().getString(2131886742));
        }
    }

    @Override
    public void onResult(LogFilter filter) {
        ((LogbookActivity)this.target).applyFilter(filter);
    }

    @Override
    public void onProfileChecked(CheckUserProfile profile) {
        // For kind 11, a null profile leaves the activity open and any other profile finishes it.
        // Every other kind only sets the deferred action's completed flag, even when the profile
        // is null.
        switch(this.kind) {
            case 11: {
                if(profile != null) {
                    ((PrescriptionCallback)this.target).activity.finish();
                }
                return;
            }
            default: {
                ((DeferredAction)this.target).completed = true;
                return;
            }
        }
    }

    @Override
    public void end() {
        // Branch results: kind 5 does nothing. Kind 10 closes the sub-account screen and opens the
        // setup wizard. Kind 22 reports completion and unlocks orientation. Kinds 12 and 23 return
        // at once. Any other kind refreshes the profile's subscription view and then falls through
        // to the return of kind 23.
        switch(this.kind) {
            case 5: {
                break;
            }
            case 10: {
                TaggedHolder holder = (TaggedHolder)this.target;
                ((CreateSubAccountActivity)holder.value).finish();
                ((CreateSubAccountActivity)holder.value).startActivity(new Intent(((CreateSubAccountActivity)holder.value), SetupWizardActivity.class));
                break;
            }
            case 22: {
                ManageDataDialogListener listener = (ManageDataDialogListener)this.target;
                ManageDataActivity activity = listener.activity;
                UiHelper.showToastOnMain(activity, activity.getResources().getString(2131886294));
                // Releases any orientation lock; the branch then falls through to the return of
                // kind 12.
                listener.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            case 12: {
                return;
            }
            default: {
                ((ProfileActivity)((ProfileClickListener2)((DispatchingCallback)this.target).target).host).updateSubscriptionView();
            }
            case 23: {
                return;
            }
        }
    }

    @Override
    public void onError(Exception exception) {
        // Always treats the target as a SubscriptionsActivity and shows only the exception's
        // message to the user, as a toast posted to the main thread.
        SubscriptionsActivity activity = (SubscriptionsActivity)this.target;
        activity.getClass();
        Log.getStackTraceString(exception);
        UiHelper.showToastOnMain(activity, exception.getMessage());
    }

    @Override
    public void onServingSelected(Serving serving) {
        ItemSelectionListener editor = (ItemSelectionListener)this.target;
        ((FoodEditActivity)((ClickDispatcher)editor.target).host).foodDetails.servings.add(serving);
        ((FoodEditActivity)((ClickDispatcher)editor.target).host).updateServingChoice();
        FoodEditActivity activity = (FoodEditActivity)((ClickDispatcher)editor.target).host;
        FoodEditActivity.selectServing(activity, activity.foodDetails.servings.size() - 1, serving);
    }

    @Override
    public void onRangeSelected(long from, long to) {
        // Any custom range chosen here replaces the preset period, then the report is loaded for
        // that range and the screen refreshed.
        ReportsActivity activity = (ReportsActivity)this.target;
        // periodIndex and the spinner position are both 4 and must stay in step. dateRange is
        // stored before the report loads.
        activity.periodIndex = 4;
        activity.periodSpinner.setSelection(4);
        TimeRange range = activity.dateRange = new TimeRange(from, to);
        activity.loadReport(activity.periodIndex, range);
        activity.refresh(true);
    }

    @Override
    public void onComplete2() {
        // Hands this dispatcher to an ActionRunnable of kind 18 and runs it on the subscriptions
        // screen's UI thread, so the follow-up work touches views only from that thread.
        ActionRunnable runnable = new ActionRunnable(this, 18);
        ((SubscriptionsActivity)this.target).runOnUiThread(runnable);
    }

    @Override
    public void onCancel() {
        // Only kinds 14 and 21 act. Kind 14 turns the two-factor switch back on, and kind 21
        // clears the main activity's pending task and schedules an AgreementTask. All other kinds,
        // including 8, 9, 13, 16, 17 and 20, return without effect.
        switch(this.kind) {
            case 8:
            case 9:
            case 13: {
                break;
            }
            case 14: {
                ((EditProfileActivity)this.target).twoFactorButton.setChecked(true);
                break;
            }
            case 21: {
                DispatchingCallback callback = (DispatchingCallback)this.target;
                ((MainActivityTask)callback.target).activity.pendingTask = null;
                // Posts AgreementTask kind 1 to the main looper with a 100 ms delay. The task
                // therefore runs on the main thread after the current dialog handling has
                // returned.
                new Handler(((MainActivityTask)callback.target).activity.getMainLooper()).postDelayed(new AgreementTask(this, 1), 100L);
            }
            case 16:
            case 17:
            case 20: {
                return;
            }
            default: {
                return;
            }
        }
    }

    @Override
    public void onComplete(Task task) {
        // On failure nothing is stored, so an earlier TOKEN value, if any, stays in the
        // preferences.
        if(!task.isSuccessful()) {
            task.getException();
            return;
        }

        String token = (String)task.getResult();
        // The successful result is cast to String and written under TOKEN in the
        // CLOUD_MESSAGING_PREFS preferences. Edits take effect only through commitEdits().
        TaggedHolder prefs = PrefsHelper.edit(((MainApplication)this.target).getBaseContext(), "CLOUD_MESSAGING_PREFS");
        prefs.putStringIfEnabled("TOKEN", token, true);
        prefs.commitEdits();
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        // Returning false reports the item as not handled here, so the menu keeps its default
        // handling of the selection.
        return false;
    }

    @Override
    public void onMenuModeChange(MenuBuilder menu) {
        // appcompat's ToolbarActionBar, whose class and fields the library keeps package-private.
        Object toolbarBar = this.target;
        // Reads the toolbar and window callback from the action bar's private fields through the
        // helper, by field name. A renamed field in the library would break these lookups.
        boolean overflowMenuShowing = ((DecorToolbar) app.fendaria.ActionRunnable.hidden(toolbarBar, "mDecorToolbar")).isOverflowMenuShowing();
        Window.Callback windowCallback = (Window.Callback) app.fendaria.ActionRunnable.hidden(toolbarBar, "mWindowCallback");
        // Toggles the overflow panel: if it is showing, the window callback is told the panel
        // (feature 108, appcompat's support action bar) closed. Otherwise the options panel
        // (feature 0) is prepared, and it is reported open only if preparation returns true.
        if(overflowMenuShowing) {
            windowCallback.onPanelClosed(108, menu);
        }
        else if(windowCallback.onPreparePanel(0, null, menu)) {
            windowCallback.onMenuOpened(108, menu);
        }
    }

    @Override
    public void onNeutral() {
        int currentKind = this.kind;
    }

    @Override
    public void onOK() {
        Object target = this.target;
        // Each kind casts the target to a different owner. Kinds 8, 9 and 17 start progress tasks.
        // Kind 14 links the account. Kind 16 deletes a serving. Kind 21 starts the agreement task.
        // Any other kind treats the target as a LogbookView and opens a date dialog.
        switch(this.kind) {
            case 8: {
                FatSecretFoodProvider provider = (FatSecretFoodProvider)target;
                Context context = provider.context;
                // The provider's context must be an Activity, because the progress task is shown
                // on it. The empty string fills the format argument of the first message.
                UiHelper.showProgressTask(((Activity)context), new ProfileTaskRunner(provider), context.getString(2131887811, ""), context.getString(2131887720));
                return;
            }
            case 9: {
                ClinicianClickListener listener = (ClinicianClickListener)target;
                ClinicianActivity activity = listener.activity;
                activity.getClass();
                UiHelper.showProgressTask(activity, new DeferredAction(3, activity, false), activity.getString(2131887825), activity.getString(2131887831));
                // The clinician screen is finished right after the progress task is started,
                // without waiting for the task to end.
                listener.activity.finish();
                return;
            }
            case 14: {
                int requestCode = EditProfileActivity.DEFAULT_FLAG;
                ((EditProfileActivity)target).linkAccount("none", "email");
                return;
            }
            case 16: {
                FoodEditClickListener listener = (FoodEditClickListener)target;
                FoodEditActivity activity = listener.activity;
                // Removes the serving at servingIndex and then selects index 0, so at least one
                // serving must remain. For example, from [A, B, C] with servingIndex 1, B is
                // removed and A becomes the selection.
                activity.foodDetails.servings.remove(activity.servingIndex);
                FoodEditActivity foodActivity = listener.activity;
                FoodEditActivity.selectServing(foodActivity, 0, foodActivity.foodDetails.servings.get(0));
                listener.activity.updateServingChoice();
                return;
            }
            case 17: {
                // Wraps this dispatcher in a DispatchingCallback of kind 7, which the progress
                // task runs while its messages are shown.
                DispatchingCallback callback = new DispatchingCallback(this, 7);
                FoodEditActivity activity = (FoodEditActivity)target;
                UiHelper.showProgressTask(activity, callback, activity.getString(2131887825), activity.getString(2131887831));
                return;
            }
            case 21: {
                ((MainActivityTask)((DispatchingCallback)target).target).activity.pendingTask = null;
                // Unlike cancel, which posts AgreementTask kind 1 to the main thread, confirming
                // starts AgreementTask kind 0 on a new background thread right away.
                new Thread(new AgreementTask(this, 0)).start();
                return;
            }
            default: {
                View view = (LogbookView)target;
                ((BaseActivity)view.getContext()).adjustLoadingCount(false, true);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                // The month is zero-based; on 7 March the dialog opens at (year, 2, 7).
                DateDialog.show(view.getContext(), view.getContext().getString(2131887069), new DateSetListener(this, 10), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                return;
            }
        }
    }

    @Override
    public void onOK(String value) {
        Object target = this.target;
        switch(this.kind) {
            case 13: {
                EditProfileClickListener listener = (EditProfileClickListener)target;
                // A null value clears the stored code. A value without a dash shows an error
                // dialog, schedules a refresh and returns before the code buttons update. Any
                // other value is trimmed, so "  ab-12 " is stored as "ab-12".
                if(value == null) {
                    listener.activity.externalCode = null;
                }
                else {
                    // External codes are expected to contain a dash.
                    if(!value.contains("-")) {
                        Context context = listener.activity;
                        UiHelper.showTitledDialog(context, context.getString(2131887117), listener.activity.getString(2131887011));
                        UiHelper.postDelayedRefresh(listener.activity);
                        return;
                    }

                    listener.activity.externalCode = value.trim();
                    if(listener.activity.externalCode.isEmpty()) {
                        listener.activity.externalCode = null;
                    }
                }

                EditProfileActivity activity = listener.activity;
                int requestCode = EditProfileActivity.DEFAULT_FLAG;
                activity.updateCodeButtons();
                return;
            }
            default: {
                LoginClickListener listener = (LoginClickListener)target;
                LoginActivity activity = listener.activity;
                // Any kind other than 13 treats the target as a login listener and runs a
                // ProfileTaskRunner of kind 10 carrying the entered value under a progress dialog.
                UiHelper.showProgressTask(activity, new ProfileTaskRunner(this, 10, value, false), activity.getString(2131887825), listener.activity.getString(2131887720));
                return;
            }
        }
    }

    @Override
    public void start() {
        switch(this.kind) {
            case 5: {
                int selectedTab = AnalyticsActivity.defaultTab;
                AnalyticsActivity activity = (AnalyticsActivity)this.target;
                activity.getClass();
                ApiClient apiClient = new ApiClient(activity);
                try {
                    // Without a network connection the page list becomes empty instead of being
                    // fetched, so the screen still gets its UI-thread update.
                    if(PreferenceHelper.isNetworkConnected(activity)) {
                        activity.pages = apiClient.getPatternAnalysis();
                    }
                    else {
                        activity.pages = new ArrayList<>();
                    }

                    List patterns = activity.pages;
                    CountryFormats.cachedCountries = patterns;
                    // Shares the fetched list and its size through static CountryFormats fields; a
                    // null list gives a count of 0. The UI is then updated by CallbackRunner kind
                    // 6 on the main thread.
                    CountryFormats.cachedIndex = patterns != null ? patterns.size() : 0;
                    activity.runOnUiThread(new CallbackRunner(activity, 6));
                }
                catch(Exception exception) {
                    ApiClient.handleError(exception, activity);
                }

                return;
            }
            case 10: {
                TaggedHolder holder = (TaggedHolder)this.target;
                CreateSubAccountActivity activity = (CreateSubAccountActivity)holder.value;
                CreateSubAccountActivity subAccountActivity = (CreateSubAccountActivity)holder.value;
                DiarySync diarySync = new DiarySync(activity);
                try {
                    // Switches the diary to the new sub-user. With kind 10, end() then finishes
                    // this screen and opens the setup wizard.
                    diarySync.switchUser(subAccountActivity.subUserId);
                }
                catch(Exception exception) {
                    BitmapDrawable icon = UiHelper.scaledIcon;
                    ApiClient.handleError(exception, subAccountActivity);
                }

                return;
            }
            case 12: {
                EditProfileDialogCallback callback = (EditProfileDialogCallback)this.target;
                EditProfileActivity activity = callback.activity;
                String phoneValue = callback.phoneValue;
                String addressValue = callback.addressValue;
                // registerUser reports success as a boolean, and the next screen opens only when
                // it returns true.
                if(EditProfileActivity.registerUser(activity, callback.apiClient, callback.nameValue, callback.emailValue, phoneValue, addressValue)) {
                    EditProfileActivity.openNextScreen(callback.activity);
                }

                return;
            }
            case 22: {
                if(PreferenceHelper.isFeatureFlagEnabled()) {
                    // Marks all food entries as deleted locally, then syncs the deletion.
                    EntryStore store = EntryStore.getInstance(((ManageDataDialogListener)this.target).activity);
                    store.ensureOpen();
                    ContentValues values = new ContentValues();
                    values.put("is_deleted", Integer.valueOf(1));
                    values.put("date_modified", Long.valueOf(PreferenceHelper.getServerTimeMillis()));
                    // Updates only rows whose is_deleted is NULL or 0, plus whatever condition
                    // EntryStore.andUserFilter() appends. Each matched row gets is_deleted 1 and a
                    // server-time modification stamp, and the sync afterwards sends the change.
                    store.database.update("food", values, "(is_deleted IS NULL OR is_deleted=0)" + EntryStore.andUserFilter(), null);
                    try {
                        ManageDataActivity activity = ((ManageDataDialogListener)this.target).activity;
                        new DiarySync(activity).sync(null, false, false, false, false, false, true);
                    }
                    catch(Exception exception) {
                        ApiClient.handleError(exception, ((ManageDataDialogListener)this.target).activity);
                    }
                }
                else {
                    // With the flag off, deletion is left to EntryStore.deleteUserFoods() and no
                    // sync is started here.
                    EntryStore.getInstance(((ManageDataDialogListener)this.target).activity).deleteUserFoods();
                }

                return;
            }
            case 23: {
                // Runs the import of the uploaded file with the selected date/time format.
                ManageDataDialogListener2 listener = (ManageDataDialogListener2)this.target;
                TaskRunner runner = listener.owner;
                try {
                    // listener.code indexes csvDateFormats, and the second element of the chosen
                    // pair becomes the dateTimeFormat parameter.
                    String dateTimeFormat = ((ManageDataActivity)((ImportTask)runner.target).activity).csvDateFormats[listener.code].second.toString();
                    ImportTask importTask = (ImportTask)runner.target;
                    ApiClient apiClient = (ApiClient)importTask.apiClient;
                    String fileName = ((ImportResponse)importTask.response).fileName;
                    String sourceBrand = (String)importTask.sourceBrand;
                    String timezone = TimeZone.getDefault().getID();
                    apiClient.getClass();
                    // Only fileName is URL-encoded; sourceBrand, dateTimeFormat and timezone go
                    // into the query as they are, and source and timeFormat are sent empty.
                    String json = apiClient.getText(String.format("/data/import/import_uploaded?fileName=%1$s&sourceBrand=%2$s&source=%3$s&dateTimeFormat=%4$s&timeFormat=%5$s&timezone=%6$s", URLEncoder.encode(fileName, "UTF-8"), sourceBrand, "", dateTimeFormat, "", timezone));
                    // The parsed reply replaces the task's earlier upload response, so the checks
                    // below read the import outcome.
                    importTask.response = apiClient.gson.fromJson(json, ImportResponse.class);
                    if(((ImportResponse)((ImportTask)runner.target).response).isOK()) {
                        ((ImportTask)runner.target).finishImport();
                        return;
                    }

                    // On a date-time format failure, a TaskRunner of kind 16 with the original
                    // payload runs on the UI thread of the import's screen. Any other failure only
                    // shows the toast.
                    if(((ImportResponse)((ImportTask)runner.target).response).isDateTimeFormatFail()) {
                        ImportTask retryTask = (ImportTask)runner.target;
                        String payload = (String)runner.payload;
                        retryTask.getClass();
                        TaskRunner retryRunner = new TaskRunner(retryTask, 16, payload, false);
                        ((ManageDataActivity)retryTask.activity).runOnUiThread(retryRunner);
                        return;
                    }

                    UiHelper.showToastOnMain((ManageDataActivity)((ImportTask)runner.target).activity, "Import failed!");
                    return;
                }
                catch(Exception exception) {
                    // Network, parsing and URL-encoding errors all end here and are passed to
                    // ApiClient.handleError with the import's screen.
                    ApiClient.handleError(exception, (ManageDataActivity)((ImportTask)listener.owner.target).activity);
                }

                return;
            }
            default: {
                DispatchingCallback callback = (DispatchingCallback)this.target;
                ProfileClickListener2 listener = (ProfileClickListener2)callback.target;
                ProfileClickListener2 profileListener = (ProfileClickListener2)callback.target;
                ProfileActivity activity = (ProfileActivity)listener.host;
                ApiClient apiClient = new ApiClient(activity);
                try {
                    // Posts an empty body to deactivate the external code. The stored
                    // PREF_USER_EXTERNAL_CODE is removed only after that call returns without
                    // throwing, and a failure shows an error dialog and keeps the preference.
                    apiClient.postBytes("/user/subscription/deactivate_external_code", new byte[0]);
                    TaggedHolder prefs = PrefsHelper.edit((ProfileActivity)profileListener.host);
                    prefs.removePref("PREF_USER_EXTERNAL_CODE");
                    prefs.commitEdits();
                }
                catch(Exception exception) {
                    UiHelper.showErrorDialog((ProfileActivity)profileListener.host, exception);
                }

                return;
            }
        }
    }
}
