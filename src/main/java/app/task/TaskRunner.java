/*
 * Bundles many unrelated deferred jobs into one Runnable, so a single class can be posted to
 * handlers, timers or threads. The constructor fixes a kind, a payload and a target, and run()
 * switches on the kind. Each branch casts payload and target to the types it expects, so a
 * TaskRunner built with the wrong objects fails with a ClassCastException only when it runs. Some
 * branches queue the next step themselves, such as a TaskRunner of kind 15, a CallbackRunner or a
 * timer task. Apart from that, instances share only static state held elsewhere, such as
 * AppIndexingState, the Fendaria tokens and preferences.
 */
package app.task;

import androidx.core.content.ContextCompat;
import com.facebook.internal.Validate;

import app.util.StringUtils;

import app.database.EntryStore;
import app.database.FoodTask;
import app.database.FoodUtils;

import app.fendaria.ActionClickListener;
import app.fendaria.ActionRunnable;
import com.garrotix.db.synchronization.Fendaria;

import app.ui.ListItemView;
import app.ui.TimeSpanController;

import app.bridge.ActionTimerTask;

import app.prefs.TaggedHolder;

import app.prefs.PrefsHelper;

import app.importing.ImportTask;

import app.ui2.AdsManager;
import app.ui2.SubscriptionManager;
import app.ui2.UiHelper;

import app.sync.ReportUtils;

import app.oauth.util.CommonUtils;

import text.StringBuilders;

import com.garrotix.activities.BaseActivity;

import blur.BlurParams;

import app.indexing.AppIndexingState;

import app.callback.CallbackDispatcher;

import app.ui.callbacks.CallbackRunner;

import messaging.ChannelHolder;

import runnables.ReportGenerator;

import listeners.AppState;
import app.listeners.BackgroundLoadTask;
import app.listeners.ClinicianViewHolder;
import app.listeners.DialogClickListener;
import app.listeners.FoodSearchTask;
import app.listeners.MainActivityCallback;
import app.listeners.MainActivityTask;
import app.listeners.MainDialogCallback;
import app.listeners.ManageDataDialogListener2;

import app.analytics.PatternsFragment;

import app.insulin.PreferenceHelper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.View;

import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.appevents.InternalAppEventsLogger;
import com.facebook.appevents.codeless.ViewIndexer;
import com.facebook.internal.AttributionIdentifiers;
import com.garrotix.R;
import com.garrotix.activities.CalculatorActivity;
import com.garrotix.activities.FendariaAuthenticationActivity;
import com.garrotix.receivers.FendariaBroadcastReceiver;
import com.garrotix.activities.FoodEditActivity;
import com.garrotix.activities.LogEntryActivity;
import com.garrotix.activities.MainActivity;
import com.garrotix.activities.ManageDataActivity;
import com.garrotix.activities.SplashActivity;
import com.garrotix.activities.StatisticsActivity;
import com.garrotix.comm.dto.CheckUserProfile;
import com.garrotix.comm.dto.ServerSubscription;
import com.garrotix.comm.dto.food.FoodDetails;
import com.garrotix.comm.dto.food.FoodFilter;
import com.garrotix.comm.dto.food.Serving;
import com.garrotix.fragments.ClinicianRowView;
import com.garrotix.fragments.MainMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one of several deferred actions; {@code kind} selects which one.
 */
public final class TaskRunner implements Runnable {

    /**
     * Chooses the branch of run(); any value outside 0 to 19, negatives included, falls to the
     * default branch that blurs pattern list items.
     */
    public final int kind;
    /**
     * The data the chosen branch works on, such as an event name, a result list, a bitmap or a
     * request body; its type depends on kind.
     */
    public final Object payload;
    /**
     * The object the branch acts upon, usually an activity, view or callback holder; its type also
     * depends on kind.
     */
    public final Object target;

    /**
     * Takes the kind first; instances built by either constructor behave the same in run().
     */
    public TaskRunner(int kind, Object payload, Object target) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
    }

    /**
     * Same as the other constructor with the target given first; the flag only tells the overloads apart.
     */
    public TaskRunner(Object target, int kind, Object payload, boolean marker) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Casts are unchecked, so payload and target must match the kind given at construction.
     */
    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // The returned set is not used; only the call is made.
                Set sdkSet = FacebookSdk.getLoggingBehaviors();
                Validate.sdkInitialized();
                // Logs an event named by the payload string, with the target Bundle as its
                // parameters.
                InternalAppEventsLogger.createInstance(FacebookSdk.getApplicationContext()).logEvent((String) this.payload, (Bundle) this.target);
                return;
            }
            // Delivers a finished Graph batch: the payload pairs each request callback with its
            // response, in list order.
            case 1: {
                for (Pair pair : (ArrayList<Pair>) this.payload) {
                    ((GraphRequest.Callback) pair.first).onCompleted((GraphResponse) pair.second);
                }
                // Then each callback of the batch, such as the access token refresh, sees the
                // finished batch.
                for (GraphRequestBatch.Callback refresh : ((GraphRequestBatch) this.target).getCallbacks()) {
                    refresh.onBatchCompleted((GraphRequestBatch) this.target);
                }
                return;
            }
            // Opens an app indexing session for the app id in the payload and records in
            // AppIndexingState whether indexing is enabled.
            case 2: {
                Locale locale = Locale.US;
                GraphRequest request = GraphRequest.newPostRequest(
                        null,
                        ((String) this.payload) + "/app_indexing_session",
                        null, null
                );

                // Parameters may be null for a fresh request, so an empty Bundle is used in that
                // case.
                Bundle bundle = request.getParameters();
                if (bundle == null) {
                    bundle = new Bundle();
                }

                Validate.sdkInitialized();
                AttributionIdentifiers identifiers = AttributionIdentifiers.getAttributionIdentifiers(FacebookSdk.getApplicationContext());

                // The extinfo array always has five string slots, in order: model, advertiser id,
                // a constant "0", emulator flag, locale.
                JSONArray extinfo = new JSONArray();
                String modelString = Build.MODEL;
                extinfo.put(modelString != null ? modelString : "");

                // An empty string keeps the slot position when no advertiser id is available, so
                // the later slots do not shift.
                if (identifiers != null && identifiers.getAndroidAdvertiserId() != null) {
                    extinfo.put(identifiers.getAndroidAdvertiserId());
                } else {
                    extinfo.put("");
                }

                extinfo.put("0");
                boolean isEmulator = false;

                String fingerprint = Build.FINGERPRINT;
                // Matches known emulator fingerprints, models, manufacturer, brand with device,
                // and product; the BRAND and DEVICE tests are joined by && and so both must start
                // with "generic".
                if (fingerprint.startsWith("generic") || fingerprint.startsWith("unknown") ||
                        modelString.contains("google_sdk") || modelString.contains("Emulator") ||
                        modelString.contains("Android SDK built for x86") ||
                        Build.MANUFACTURER.contains("Genymotion") ||
                        Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic") ||
                        "google_sdk".equals(Build.PRODUCT)) {
                    isEmulator = true;
                }
                extinfo.put(isEmulator ? "1" : "0");

                Locale userLocale = ReportUtils.getUserLocale();
                // For example, the US English locale gives "en_US".
                extinfo.put(userLocale.getLanguage() + "_" + userLocale.getCountry());

                String extinfoString = extinfo.toString();
                // The session id is reused for as long as it stays set, so repeated requests
                // report the same session until indexing is found to be off.
                if (AppIndexingState.deviceSessionId == null) {
                    AppIndexingState.deviceSessionId = UUID.randomUUID().toString();
                }

                bundle.putString("device_session_id", AppIndexingState.deviceSessionId);
                bundle.putString("extinfo", extinfoString);
                request.setParameters(bundle);

                // Blocks the calling thread until the server answers, so this kind must not run on
                // the main thread.
                GraphResponse response = request.executeAndWait();
                JSONObject jSON = response.getJSONObject();

                // A missing JSON body counts as indexing disabled, the same as an explicit false.
                AppIndexingState.enabled =
                        jSON != null && jSON.optBoolean("is_app_indexing_enabled", false);
                if (AppIndexingState.enabled) {
                    // The target's own target is taken to be the app event logger; the debug event
                    // is sent only when both auto logging and codeless debug logging are on.
                    CallbackDispatcher callback = (CallbackDispatcher) this.target;
                    if (FacebookSdk.getAutoLogAppEventsEnabled() && FacebookSdk.getCodelessDebugLogEnabled()) {
                        Bundle payload = new Bundle();
                        payload.putString("_codeless_action", "session_ready");
                        ((InternalAppEventsLogger) callback.target).logEventImplicitly("fb_codeless_debug", payload);
                    }

                    // Starts the periodic view indexing that case 3 also triggers.
                    AppIndexingState.manager.schedule();
                } else {
                    // Clearing the id makes the next session request create a new random one.
                    AppIndexingState.deviceSessionId = null;
                }

                // Cleared on both outcomes, so another session request can be started afterwards.
                AppIndexingState.pendingFlag = Boolean.FALSE;
                return;
            }
            case 3: {
                // The indexer cancels its previous timer and starts a new one that fires at once
                // and then every 1000 ms.
                ((ViewIndexer) this.target).schedule();
                return;
            }
            case 4: {
                Set sdkSet = FacebookSdk.getLoggingBehaviors();
                Validate.sdkInitialized();
                Context context = FacebookSdk.getApplicationContext();
                Validate.sdkInitialized();
                String appId = FacebookSdk.getApplicationId();
                View view = (View) this.target;
                String aggId = (String) this.payload;
                // The seen set is static, so each id is sent at most once while the process lives;
                // the id is recorded before the send is attempted.
                // The impression logger of the Facebook marketing library, which is not served.
                throw new UnsupportedOperationException("Facebook marketing impression logger");
            }
            // Finishes a loader task through reflection: the enclosing loader is read from the
            // task's outer-class field, and its dispatch methods are called by name.
            case 5: {
                // An AsyncTaskLoader.LoadTask, which the loader library keeps package-private.
                Object task = this.target;
                Object result = this.payload;
                // The cancelled flag decides which single callback receives the result; the state
                // is set to FINISHED after either one.
                Object loader = ActionRunnable.hidden(task, "this$0");
                if (((AtomicBoolean) ActionRunnable.hidden(task, "mCancelled")).get()) {
                    ActionRunnable.callHidden(loader, "dispatchOnCancelled", new Class<?>[]{task.getClass(), Object.class}, task, result);
                } else {
                    ActionRunnable.callHidden(loader, "dispatchOnLoadComplete", new Class<?>[]{task.getClass(), Object.class}, task, result);
                }
                // FINISHED is looked up on the enum type of the task's own status field, so no
                // loader class needs to be referenced directly.
                ActionRunnable.setHidden(task, "mStatus", Enum.valueOf((Class) ActionRunnable.hiddenField(task, "mStatus").getType(), "FINISHED"));
                return;
            }
            // Tells the channel holder's callback that its message channel is ready, passing the
            // target Bundle.
            case 6:
                ((ChannelHolder) this.payload).callback.onMessageChannelReady((Bundle) this.target);
                return;
            // Merges a page of food search results into the calculator screen's list;
            // channel.second holds the filter and channel.third the search task.
            case 7: {
                FoodTask channel = (FoodTask) this.target;
                FoodSearchTask searchTask = (FoodSearchTask) channel.third;
                // Results arriving after the screen was closed are dropped, and the list stays as
                // it is.
                if (searchTask.activity.isFinishing()) {
                    return;
                }

                List<FoodDetails> results = (List<FoodDetails>) this.payload;
                FoodFilter foodFilter = (FoodFilter) channel.second;
                // This is the same list object as activity.foodResults, so removing from it
                // changes the shown list.
                List<FoodDetails> existingfoodList = searchTask.activity.foodResults;

                // A follow-up page replaces the trailing "more" item; a first page starts over.
                if (foodFilter.nextPage == 0 || ((FoodSearchTask) channel.third).resetPage) {
                    searchTask.activity.foodResults.clear();
                } else if (((FoodDetails) StringUtils.fromEnd(existingfoodList, 1)).food.food_type.equalsIgnoreCase("more")) {
                    existingfoodList.remove(existingfoodList.size() - 1);
                }

                ((FoodSearchTask) channel.third).activity.foodResults.addAll(results);
                // A full page is 100 items; for example, with nextPage 2 and 200 items after the
                // merge, another "more" item is appended so the user can load page 3, while 150
                // items would mean the search is exhausted.
                if (((FoodSearchTask) channel.third).activity.foodResults.size() == foodFilter.nextPage * 100) {
                    CalculatorActivity activity = ((FoodSearchTask) channel.third).activity;
                    FoodUtils.addMoreItem(activity, activity.foodResults);
                }

                ((FoodSearchTask) channel.third).activity.postCallback(null);
                return;
            }
            // Refreshes the food list and its empty-state text after results change, then runs the
            // optional callback from the payload.
            case 8: {
                CalculatorActivity activity = (CalculatorActivity) this.target;
                activity.foodAdapter.notifyDataSetChanged();
                activity.foodListView.invalidate();

                // The query counts as empty only when the text is blank and no search of one chosen
                // outside source is running.
                boolean emptyQuery = activity.searchEdit.getText().toString().trim().isEmpty()
                        & !activity.usingPrivateSearch;

                // The "searching" text is set whenever there are results or a query, but the view
                // is only shown below when the list is empty.
                if (activity.foodResults.size() > 0 || !emptyQuery) {
                    activity.emptyStateView.setText(activity.getString(R.string.search_status_searching));
                } else {
                    String text = activity.getString(R.string.foods_empty_state);
                    // When an upload is pending, the empty-state text gets a blank line and a
                    // notice appended.
                    if (PreferenceHelper.hasPendingUpload(activity)) {
                        text = StringBuilders.of(text, "\n\n").append(activity.getString(R.string.food_database_notification_pending)).toString();
                    }
                    activity.emptyStateView.setText(text);
                }

                // INVISIBLE rather than GONE keeps the view's space in the layout.
                activity.emptyStateView.setVisibility(activity.foodResults.size() == 0 ? View.VISIBLE : View.INVISIBLE);
                CallbackRunner callback = (CallbackRunner) this.payload;
                if (callback != null) {
                    callback.run();
                }

                // Runs a follow-up refresh once, 3000 ms later; cancelling the timer in finally
                // ends its background thread even if the task throws.
                final Timer timer = new Timer();
                final ActionTimerTask refreshTask = new ActionTimerTask(this, 1);
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            refreshTask.run();
                        } finally {
                            timer.cancel();
                        }
                    }
                }, 3000L);
                return;
            }
            // Sets a loaded photo on the clinician row held by the background load task; cases 9
            // and 10 differ only in where the row is found.
            case 9: {
                Bitmap bitmap = (Bitmap) this.payload;
                ((ClinicianRowView) ((BackgroundLoadTask) this.target).view).setPhoto(bitmap);
                return;
            }
            case 10:
                ((ClinicianViewHolder) ((ReportGenerator) this.target).extra).row.setPhoto((Bitmap) this.payload);
                return;
            // Exchanges the form-encoded request body in the payload for tokens at the Fendaria
            // token endpoint, then stores them and moves to the data management screen.
            case 11: {
                FendariaAuthenticationActivity activity = (FendariaAuthenticationActivity) this.target;
                try {
                    JSONObject json = CommonUtils.requestJsonObject(
                            Fendaria.tokenUrl, "POST", null, null,
                            (String) this.payload, false, "application/x-www-form-urlencoded");

                    // getString and getInt throw when a field is missing, which skips all storing
                    // and navigation and lands in the outer catch.
                    activity.clientState = json.getString("access_token");
                    String accessToken = activity.clientState;
                    activity.pendingCode = json.getString("refresh_token");
                    String refreshToken = activity.pendingCode;
                    Fendaria.accessToken = accessToken;
                    Fendaria.refreshToken = refreshToken;
                    // expires_in is in seconds; for example 3600 gives an expiry 3,600,000 ms
                    // after now.
                    Fendaria.tokenExpiry = System.currentTimeMillis() + json.getInt("expires_in") * 1000;

                    // The tokens, the use flag, the expiry and the authorization code are written
                    // together and saved in one commit.
                    TaggedHolder prefs = PrefsHelper.edit(activity);
                    prefs.putStringIfEnabled("PREF_FENDARIA_ACCESS_TOKEN", activity.clientState, true);
                    prefs.putStringIfEnabled("PREF_FENDARIA_REFRESH_TOKEN", activity.pendingCode, true);
                    prefs.putBooleanPref("pref_use_fendaria", true);
                    prefs.putLongPref(Fendaria.tokenExpiry, "PREF_FENDARIA_TOKEN_VALIDITY");
                    prefs.putStringIfEnabled("PREF_FENDARIA_AUTHORIZATION_CODE", activity.authorizationCode, true);
                    prefs.commitEdits();
                    // Fendaria is in use now: the hourly import alarm starts.
                    FendariaBroadcastReceiver.rescheduleFendariaAlarm(activity);

                    try {
                        activity.finish();
                        Intent intent = new Intent(activity, ManageDataActivity.class);
                        // CLEAR_TOP finishes any screens above an existing data management screen,
                        // so that screen comes back in front instead of a second copy.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                        return;
                    } catch (Exception _ex) {

                    }
                    activity.finish();
                    Intent intent = new Intent(activity, ManageDataActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                } catch (Exception _e) {
                    _e.printStackTrace();
                }
                return;
            }
            // Applies a chosen serving to the food editor: saveForm(false) runs first, then each
            // nutrient field is overwritten from the serving and the nutrition display is redrawn.
            case 12: {
                int DEFAULT_INDEX = FoodEditActivity.DEFAULT_INDEX;
                FoodEditActivity activity = (FoodEditActivity) this.target;
                activity.saveForm(false);

                Serving serving = (Serving) this.payload;
                String servingName = serving.serving;
                activity.carbs = serving.total_carbs;
                activity.protein = serving.protein;
                activity.totalFat = serving.total_fat;
                activity.calories = serving.calories;
                activity.saturatedFat = serving.saturated_fat;
                activity.transFat = serving.trans_fat;
                activity.fiber = serving.fiber;
                activity.sugars = serving.sugars;
                activity.sodium = serving.sodium;
                activity.cholesterol = serving.cholesterol;
                activity.alcohol = serving.alcohol;
                // The serving object itself is kept as well, alongside the copied values.
                activity.serving = serving;
                activity.displayNutrition();
                return;
            }
            // Runs off the main thread, since it sleeps while polling.
            case 13: {
                long startTime = System.currentTimeMillis();

                // Waits up to five seconds for the entry screen's input, then continues on the main thread.
                while (((LogEntryActivity) this.payload).insulinInput == null && System.currentTimeMillis() - startTime < 5000L) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException _e) {
                        // An interrupt is only printed; the loop keeps polling until the input
                        // appears or the 5000 ms run out.
                        _e.printStackTrace();
                    }
                }

                Looper mainLooper = ((LogEntryActivity) this.payload).getMainLooper();
                // CallbackRunner kind 28 continues the work on the main thread, where views may be
                // touched.
                new Handler(mainLooper).post(new CallbackRunner(this, 28));
                return;
            }
            // Refreshes the main screen after a profile check, then decides whether a free trial
            // notice should be queued.
            case 14: {
                MainActivityCallback callback0 = (MainActivityCallback) this.target;
                TimeSpanController controller = callback0.activity.timeSpanController;
                if (controller != null) {
                    controller.reload();
                }
                MainMenu menu = callback0.activity.mainMenu;
                if (menu != null) {
                    menu.refreshState();
                }

                // The banner is hidden only when ads are off; AdsManager.initialize runs in every
                // case.
                if (!AdsManager.adsEnabled && callback0.activity.bannerContainer != null) {
                    callback0.activity.bannerContainer.setVisibility(View.GONE);
                }
                AdsManager.initialize(callback0.activity);

                CheckUserProfile profile = (CheckUserProfile) this.payload;
                if (profile != null) {
                    // The alerts show only for an unverified email on an account without a parent
                    // user.
                    boolean alertsVisible = !profile.email_verified && profile.parent_user_id == null;
                    callback0.activity.setAlertsVisible(alertsVisible);
                    SharedPreferences sharedPrefs = PreferenceHelper.prefs;
                }

                MainActivity mainActivity = callback0.activity;
                // Trial notices are skipped while the app is busy or while a dialog or pending
                // task is already on screen.
                if (!AppState.isBusy) {
                    if (mainActivity.currentDialog == null && mainActivity.pendingTask == null) {
                        long sentTime = System.currentTimeMillis();
                        SharedPreferences sendPrefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
                        boolean remindedTrial = sendPrefs.getBoolean("FREE_TRIAL_REMINDER_DISPLAYED", false);
                        boolean warnedTrial = sendPrefs.getBoolean("FREE_TRIAL_EXPIRES_DISPLAYED", false);
                        SubscriptionManager sm = new SubscriptionManager(mainActivity, true, null);
                        ServerSubscription subscription = sm.subscription;

                        // A subscription outside the TRIAL group marks both notices as shown, so
                        // neither appears later.
                        if (!sm.hasTrialPlan() && subscription != null && !subscription.plan.getPlanGroup().equals("TRIAL")) {
                            TaggedHolder prefs = PrefsHelper.edit(mainActivity);
                            prefs.putBooleanPref("FREE_TRIAL_REMINDER_DISPLAYED", true);
                            prefs.putBooleanPref("FREE_TRIAL_EXPIRES_DISPLAYED", true);
                            prefs.commitEdits();
                        } else if (!remindedTrial && sm.hasTrialPlan()) {
                            Looper looper = mainActivity.getMainLooper();
                            // Shows the trial reminder 2000 ms later through a TaskRunner of kind
                            // 15.
                            new Handler(looper).postDelayed(
                                    new TaskRunner(mainActivity, 15, sm, false), 2000L);
                        } else if (
                                !warnedTrial
                                && subscription != null
                                && subscription.plan.getPlanGroup().equals("TRIAL")
                                && subscription.subscription.expiration_time - sentTime < 259200000L) {
                            Looper looper2 = mainActivity.getMainLooper();
                            new Handler(looper2).postDelayed(new MainActivityTask(mainActivity, 1, (byte) 0), 2000L);
                        }
                    }
                } else {
                    mainActivity.getClass();
                }
                return;
            }
            // Shows the free trial reminder queued by case 14, using the trial length from the
            // subscription manager in the payload.
            case 15: {
                int trialDays = ((SubscriptionManager) this.payload).subscription.availableTrialPlan.duration_days;
                MainActivity activity2 = (MainActivity) this.target;

                // The flag is saved before the activity check, so the reminder counts as shown
                // even when no dialog opens.
                TaggedHolder prefs = PrefsHelper.edit(activity2);
                prefs.putBooleanPref("FREE_TRIAL_REMINDER_DISPLAYED", true);
                prefs.commitEdits();

                boolean darkMode = MainActivity.nightModeApplied;
                activity2.getClass();
                BitmapDrawable icon = UiHelper.scaledIcon;

                boolean alive = true;
                // A dialog on a destroyed or finishing activity cannot be shown, so it is skipped.
                if (activity2.isDestroyed()) {
                    alive = false;
                } else if (activity2.isFinishing()) {
                    alive = false;
                }
                if (alive) {
                    MainDialogCallback listener2 = new MainDialogCallback(activity2, 1);
                    UiHelper.showAlertDialog(
                            activity2,
                            listener2,
                            activity2.getString(R.string.free_trial_reminder_title, StringUtils.concat(trialDays, "")),
                            activity2.getString(R.string.free_trial_reminder_text, StringUtils.concat(trialDays, "")),
                            activity2.getString(R.string.free_trial_reminder_button),
                            activity2.getString(R.string.close),
                            false
                    );
                }
                return;
            }
            // Opens the date format dialog for a CSV import source; the source id comes from the
            // task's key, and an unknown key maps to index 0.
            case 16: {
                HashMap<String, Integer> sourceMap = ManageDataActivity.sourceIds;
                ImportTask task = (ImportTask) this.target;
                String key = (String) task.key;

                Integer boxed = sourceMap.get(key);
                int sourceInt = boxed != null ? boxed : 0;
                ManageDataDialogListener2 listener = new ManageDataDialogListener2(this, sourceInt);

                ManageDataActivity activity = (ManageDataActivity) task.activity;
                String saveText = activity.getString(R.string.save);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(R.string.import_title));
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                // The stored choice is kept under the source's pair key, with 0 as the default
                // index.
                int i = prefs.getInt(activity.csvDateFormats[sourceInt].first.toString(), 0);
                String format = activity.dateFormatsLenient[i];
                Pair pair = activity.csvDateFormats[sourceInt];
                // Pair is immutable, so a new one keeps the key and swaps in the lenient format at
                // the saved index.
                activity.csvDateFormats[sourceInt] = new Pair<Object, Object>(pair.first, format);
                builder.setNegativeButton(
                        activity.getString(R.string.close),
                        new ActionClickListener(activity, 4)
                );
                builder.setPositiveButton(
                        saveText,
                        new ActionClickListener(listener, 5)
                );
                // The list shows the strict formats with the saved index preselected; the click
                // listener gets the source index and the preferences to record a new choice.
                builder.setSingleChoiceItems(activity.dateFormatsStrict, i, new DialogClickListener(activity, sourceInt, prefs, 1));
                builder.show();
                return;
            }
            // Shows the payload text as the splash screen's status.
            case 17: {
                SplashActivity activity = (SplashActivity) this.target;
                activity.statusText.setText((String) this.payload);
                return;
            }
            case 18: {
                SplashActivity activity = (SplashActivity) this.target;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                // Copies the global sync timestamps to per-user keys once.
                if (!prefs.contains(PreferenceHelper.getCurrentUserId() + "_prefile_timestamp")) {
                    long syncTimestamp = prefs.getLong("prefile_timestamp", 0L);
                    long configTimestamp = prefs.getLong("AUTO_SYNC_CONFIGURATION_TIMESTAMP", 0L);
                    long entriesTimestamp = prefs.getLong("AUTO_SYNC_ENTRIES_TIMESTAMP", 0L);
                    long photosTimestamp = prefs.getLong("AUTO_SYNC_PHOTOS_TIMESTAMP", 0L);
                    long foodsTimestamp = prefs.getLong("AUTO_SYNC_FOOD_TIMESTAMP", 0L);
                    TaggedHolder holder = PrefsHelper.edit(activity);
                    // Each call takes the user id, the value and the base key name, matching the
                    // per-user key tested above.
                    holder.putLongKeyed(PreferenceHelper.getCurrentUserId(), syncTimestamp, "prefile_timestamp");
                    holder.putLongKeyed(PreferenceHelper.getCurrentUserId(), configTimestamp, "AUTO_SYNC_CONFIGURATION_TIMESTAMP");
                    holder.putLongKeyed(PreferenceHelper.getCurrentUserId(), entriesTimestamp, "AUTO_SYNC_ENTRIES_TIMESTAMP");
                    holder.putLongKeyed(PreferenceHelper.getCurrentUserId(), photosTimestamp, "AUTO_SYNC_PHOTOS_TIMESTAMP");
                    holder.putLongKeyed(PreferenceHelper.getCurrentUserId(), foodsTimestamp, "AUTO_SYNC_FOOD_TIMESTAMP");
                    holder.commitEdits();
                }

                EntryStore dbHelper = (EntryStore) this.payload;
                // The database is opened before the raw delete, which removes categories with a
                // null or empty name.
                dbHelper.ensureOpen();
                dbHelper.database.execSQL("DELETE FROM categories_table WHERE name IS NULL OR name=''");
                return;
            }
            case 19: {
                StatisticsActivity activity = (StatisticsActivity) this.target;
                activity.webView.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));
                activity.webView.setVisibility(View.VISIBLE);
                // The current time makes each load's base URL distinct; the payload holds the HTML
                // page.
                activity.webView.loadDataWithBaseURL("ignored://ignored" + System.currentTimeMillis(),
                        ((StringBuilder) this.payload).toString(), "text/html", "UTF-8", null);
                return;
            }
            default: {
                // Blurs each pattern list item in the payload, only while the fragment is still
                // attached to a context.
                PatternsFragment fragment = (PatternsFragment) this.target;
                if (fragment.getContext() != null) {
                    for (Object tag : (ArrayList<?>) this.payload) {
                        ((ListItemView) tag).badgeView.setVisibility(View.INVISIBLE);
                        ((ListItemView) tag).setHidden(false);

                        // Covers the item with a blurred snapshot of itself.
                        try {
                            BaseActivity activity = fragment.activity;
                            View overlay = new View(activity);
                            // The "G" tag marks the overlay view among the item's children.
                            overlay.setTag("G");

                            BlurParams params = new BlurParams();
                            params.radius = 10;
                            params.sampling = 2;
                            // Width and height come from the last measure pass, so an item not yet
                            // measured gives 0 sizes.
                            params.width = ((ListItemView) tag).getMeasuredWidth();
                            params.height = ((ListItemView) tag).getMeasuredHeight();

                            Resources res = activity.getResources();

                            ListItemView view = (ListItemView) tag;
                            view.setDrawingCacheEnabled(true);
                            // Destroying the cache forces the next getDrawingCache call to build a
                            // fresh snapshot.
                            view.destroyDrawingCache();
                            view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);

                            Context ctx = ((ListItemView) tag).getContext();
                            Bitmap image = ((ListItemView) tag).getDrawingCache();

                            Bitmap blurred = CommonUtils.blurScaled(ctx, image, params);
                            // The snapshot is recycled once the blurred copy exists; only the
                            // blurred bitmap is kept.
                            image.recycle();

                            overlay.setBackground(new BitmapDrawable(res, blurred));
                            ((ListItemView) tag).addView(overlay);
                        } catch (NullPointerException _e) {

                        }

                        ((ListItemView) tag).setHidden(true);
                    }
                }
            }
        }
    }
}
