package app.database;

import app.ui2.PlaybackListener;
import com.facebook.internal.Validate;
import app.ui2.PlaybackListener2;
import app.ui2.PurchaseResultHandler;
import app.ui2.UiHelper;
import app.billing.tasks.ActionRunner;
import app.store.BillingClientHost;
import app.actions.QueuedAction;
import app.billing.BillingHelper;
import app.billing.BillingState;
import app.billing.BillingCache;
import app.billing.BillingSettings;
import app.billing.BillingServiceConnection;
import app.billing.ActivityCallbacks;
import app.components.ComponentToggler;
import androidx.work.Logger;
import app.concurrent.CallableTask;
import ui.TaskCallback;
import app.compat.ActionRunnable2;
import app.db.bind.AcknowledgeParams;
import app.core.support.SettingsManager;
import app.core.support.FetchStatus;
import app.core.support.SettingsCache;
import app.core.support.SettingsRegistry;
import app.sync.ReportUtils;
import app.events.EventLogger;
import app.codeless.CodelessLogger;
import app.listeners.FoodSearchTask;
import app.task.TaskRunner;
import app.indexing.AppIndexingState;
import app.indexing.AppIndexingCallback;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.work.impl.background.systemalarm.ConstraintProxy;
import androidx.work.impl.background.systemalarm.ConstraintProxyUpdateReceiver;

import com.android.billingclient.api.ProxyBillingActivity;
import com.facebook.AccessToken;
import com.garrotix.activities.CalculatorActivity;
import com.garrotix.comm.dto.food.FoodDetails;
import com.garrotix.comm.dto.food.FoodFilter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Runnable that serves many unrelated jobs: taskKind picks the branch in run(), and what
 * first, second and third hold depends entirely on that kind, so the casts in run() must match how
 * the object was built.
 */
public final class FoodTask implements Runnable {

    public final int taskKind;
    public Object first;
    public Object second;
    public Object third;

    /**
     * Kind 1 with all three slots left null; they must be assigned before run(), or the casts in
     * that branch fail.
     */
    public FoodTask() {
        this.taskKind = 1;
    }

    /**
     * The boolean only separates this overload from the other four-argument one; its value is
     * ignored.
     */
    public FoodTask(int taskKind, Object third, Object first, Object second, boolean unused) {
        this.taskKind = taskKind;
        this.third = third;
        this.first = first;
        this.second = second;
    }

    /**
     * Kind 0 servings fetch: failed collects foods that could not be filled, and the latch is
     * counted down exactly once per task. The context is not stored.
     */
    public FoodTask(FoodDetails food, Context context, ArrayList<FoodDetails> failed, CountDownLatch countDownLatch) {
        this.taskKind = 0;
        this.first = food;
        this.second = failed;
        this.third = countDownLatch;
    }

    public FoodTask(Object first, int taskKind, Object second, Object third) {
        this.taskKind = taskKind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (this.taskKind) {
            case 0:
                // Servings fetch for one search result. countDown sits in finally so the waiting
                // search thread is released even when the fetch throws.
                CountDownLatch countDownLatch = (CountDownLatch) this.third;
                ArrayList arrayList = (ArrayList) this.second;
                FoodDetails foodDetails = (FoodDetails) this.first;
                try {
                    // A null result makes size() throw, so the catch below also records the food
                    // as failed; an empty list is a failure too.
                    foodDetails.servings = UsdaFoodSearch.fetchUsdaServings(foodDetails, foodDetails.food.external_source_id);
                    if (foodDetails.servings.size() == 0) {
                        arrayList.add(foodDetails);
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    arrayList.add(foodDetails);
                } finally {
                    countDownLatch.countDown();
                }
                return;
            case 1:
                // Any exception from call() is swallowed and the callback still runs, receiving
                // null as the result.
                Object result = null;
                try {
                    result = ((CallableTask) this.first).call();
                } catch (Exception e2) {
                }
                // The callback is posted to the given Handler, so it runs on that handler's
                // thread, not on the thread doing the work.
                ActionRunnable2 callbackRunnable = new ActionRunnable2(16, (TaskCallback) this.second, result);
                ((Handler) this.third).post(callbackRunnable);
                return;
            case 2:
                // finish() is in finally, so the broadcast's pending result is released even if a
                // toggle throws; the return inside try still passes through it.
                BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) this.third;
                Context context = (Context) this.second;
                Intent intent = (Intent) this.first;
                try {
                    // A missing extra counts as false, so an intent without these keys disables
                    // all four proxy receivers.
                    boolean booleanExtra = intent.getBooleanExtra("KEY_BATTERY_NOT_LOW_PROXY_ENABLED", false);
                    boolean booleanExtra2 = intent.getBooleanExtra("KEY_BATTERY_CHARGING_PROXY_ENABLED", false);
                    boolean booleanExtra3 = intent.getBooleanExtra("KEY_STORAGE_NOT_LOW_PROXY_ENABLED", false);
                    boolean booleanExtra4 = intent.getBooleanExtra("KEY_NETWORK_STATE_PROXY_ENABLED", false);
                    Logger logger = Logger.get();
                    int receiverField = ConstraintProxyUpdateReceiver.a;
                    logger.getClass();
                    ComponentToggler.setComponentEnabled(context, ConstraintProxy.BatteryNotLowProxy.class, booleanExtra);
                    ComponentToggler.setComponentEnabled(context, ConstraintProxy.BatteryChargingProxy.class, booleanExtra2);
                    ComponentToggler.setComponentEnabled(context, ConstraintProxy.StorageNotLowProxy.class, booleanExtra3);
                    ComponentToggler.setComponentEnabled(context, ConstraintProxy.NetworkStateProxy.class, booleanExtra4);
                    return;
                } finally {
                    pendingResult.finish();
                }
            case 3:
                ((PlaybackListener) this.first).start();
                // start() runs on the current thread; only the follow-up step goes to the
                // activity's UI thread.
                ActionRunner actionRunner = new ActionRunner(this, 17);
                ((Activity) this.third).runOnUiThread(actionRunner);
                return;
            case 4:
                ((PlaybackListener2) this.first).start();
                ActionRunner actionRunner2 = new ActionRunner(this, 18);
                ((Activity) this.third).runOnUiThread(actionRunner2);
                return;
            case 5:
                Activity activity = (Activity) this.first;
                // Only show the dialog while the activity is still alive
                if (!activity.isDestroyed() && !activity.isFinishing()) {
                    UiHelper.showTitledDialog(activity, (String) this.second, (String) this.third);
                }
                return;
            case 6:
                ((BillingClientHost) this.first).runBillingAction((QueuedAction) this.second, (com.facebook.d_2) this.third);
                return;
            case 7:
                ((BillingClientHost) this.first).acknowledge((AcknowledgeParams) this.second, (PurchaseResultHandler) this.third);
                return;
            case 8:
                // Load the cached app settings, then refresh them from the server
                Context context2 = (Context) this.first;
                // second is the preference key of the cached settings and third is the app id used
                // for parsing and fetching.
                SharedPreferences sharedPreferences = context2.getSharedPreferences("com.facebook.internal.preferences.APP_SETTINGS", 0);
                String string = sharedPreferences.getString((String) this.second, null);
                SettingsCache settingsCache = null;
                if (!ReportUtils.isEmptyString(string)) {
                    JSONObject jSONObject = null;
                    try {
                        // A corrupt cached string is ignored and only the network copy is used.
                        jSONObject = new JSONObject(string);
                    } catch (JSONException e3) {
                        HashSet loggingBehaviors = com.facebook.k_2.a_4;
                    }
                    if (jSONObject != null) {
                        settingsCache = SettingsManager.parseSettings((String) this.third, jSONObject);
                    }
                }
                // The cache is parsed before the fetch, so a successful fetch parses last and its
                // JSON replaces the cached string for the next start.
                JSONObject fetchSettingsJson = SettingsManager.fetchSettingsJson((String) this.third);
                if (fetchSettingsJson != null) {
                    SettingsManager.parseSettings((String) this.third, fetchSettingsJson);
                    sharedPreferences.edit().putString((String) this.second, fetchSettingsJson.toString()).apply();
                }
                // appIdValid can only be set here from the cached copy, never cleared; a non-empty
                // cached appId is enough.
                if (settingsCache != null && !SettingsManager.appIdValid) {
                    String str = settingsCache.appId;
                    if (!(str == null || str.length() <= 0)) {
                        SettingsManager.appIdValid = true;
                    }
                }
                BillingSettings billingSettings = BillingHelper.settings;
                HashSet loggingBehaviors2 = com.facebook.k_2.a_4;
                Validate.sdkInitialized();
                Context appContext = com.facebook.k_2.i;
                Validate.sdkInitialized();
                String appId = com.facebook.k_2.c;
                boolean autoLogEnabled = com.facebook.k_2.a();
                Validate.notNull(appContext, "context");
                if (autoLogEnabled && appContext instanceof Application) {
                    EventLogger.activate((Application) appContext, appId);
                }
                initBilling:
                {
                    // A null flag means billing setup has not run yet, so the class lookup and the
                    // setup below happen at most once per process.
                    if (BillingState.hasBillingService == null) {
                        Boolean found;
                        try {
                            Class.forName("com.android.vending.billing.IInAppBillingService$Stub");
                            found = BillingState.hasBillingService = Boolean.TRUE;
                        } catch (ClassNotFoundException e6) {
                            BillingState.hasBillingService = Boolean.FALSE;
                            // Leaving the block with the flag FALSE skips all billing setup; the
                            // check after the block then sees false and never binds.
                            break initBilling;
                        }
                        int proxyField = ProxyBillingActivity.f;
                        BillingState.hasBillingActivity = found;
                        HashMap billingCacheMap = BillingCache.cache;
                        // Seconds, not milliseconds, so 604800 is 7 * 24 * 3600, one week.
                        long now = System.currentTimeMillis() / 1000L;
                        SharedPreferences prefs = BillingCache.prefs;
                        long lastCleared = prefs.getLong("LAST_CLEARED_TIME", 0L);
                        // Clear the purchase cache once a week
                        if (lastCleared == 0L) {
                            // The first run only stamps the time; nothing is cleared until a full
                            // week after that.
                            prefs.edit().putLong("LAST_CLEARED_TIME", now).apply();
                        } else if (now - lastCleared > 604800L) {
                            // Editor.clear() is applied before the puts of the same edit, so the
                            // new timestamp survives the clear.
                            prefs.edit().clear().putLong("LAST_CLEARED_TIME", now).apply();
                        }
                        BillingState.serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                                .setPackage("com.android.vending");
                        BillingState.serviceConnection = new BillingServiceConnection();
                        BillingState.lifecycleCallbacks = new ActivityCallbacks(1);
                    }
                }
                // compareAndSet makes the callback registration and service bind happen only once,
                // even if this task runs again.
                if (BillingState.hasBillingService && BillingHelper.isEnabled() && BillingState.started.compareAndSet(false, true)) {
                    HashSet loggingBehaviors3 = com.facebook.k_2.a_4;
                    Validate.sdkInitialized();
                    Context sdkContext = com.facebook.k_2.i;
                    if (sdkContext instanceof Application) {
                        ((Application) sdkContext).registerActivityLifecycleCallbacks(BillingState.lifecycleCallbacks);
                        // Flag 1 is Context.BIND_AUTO_CREATE.
                        sdkContext.bindService(BillingState.serviceIntent, BillingState.serviceConnection, 1);
                    }
                }
                // The status depends only on whether the map has an entry for this app id, not on
                // whether it came from the cache or the network.
                SettingsManager.fetchStatus.set(SettingsManager.settingsMap.containsKey((String) this.third) ? FetchStatus.SUCCESS : FetchStatus.ERROR);
                SettingsManager.dispatchPendingCallbacks();
                return;
            case 9:
                HashSet loggingBehaviors4 = com.facebook.k_2.a_4;
                Validate.sdkInitialized();
                String applicationId = com.facebook.k_2.c;
                // The stored hash is updated only after a successful upload, so a failed upload is
                // retried with the same tree next time; a null hash always uploads.
                String hashHex = ReportUtils.hashHex("MD5", ((String) this.first).getBytes());
                Date tokenDate = AccessToken.i;
                AccessToken currentToken = (AccessToken) com.facebook.d_2.e().d;
                // Upload the view tree only when it changed since the last upload
                if (hashHex == null || !hashHex.equals((String) ((com.facebook.d_2) this.third).e)) {
                    CodelessLogger codelessLogger = (CodelessLogger) ((com.facebook.d_2) this.third).f;
                    String activityName = (String) this.second;
                    codelessLogger.getClass();
                    if (com.facebook.k_2.a() && com.facebook.k_2.b()) {
                        Bundle bundle = new Bundle();
                        bundle.putString("_codeless_action", "indexing_start");
                        bundle.putString("_activity_name", activityName);
                        ((EventLogger) codelessLogger.eventLogger).logEvent(bundle, "fb_codeless_debug");
                    }
                    String tree = (String) this.first;
                    com.facebook.r_2 graphRequest = null;
                    if (tree != null) {
                        Locale locale = Locale.US;
                        graphRequest = com.facebook.r_2.l(currentToken, applicationId + "/app_indexing", null);
                        Bundle parameters = graphRequest.e;
                        if (parameters == null) {
                            parameters = new Bundle();
                        }
                        parameters.putString("tree", tree);
                        parameters.putString("app_version", ReportUtils.getAppVersionName());
                        parameters.putString("platform", "android");
                        // The session id is created once and then reused by every later upload in
                        // this process.
                        if (AppIndexingState.deviceSessionId == null) {
                            AppIndexingState.deviceSessionId = UUID.randomUUID().toString();
                        }
                        parameters.putString("device_session_id", AppIndexingState.deviceSessionId);
                        graphRequest.e = parameters;
                        graphRequest.t(new AppIndexingCallback());
                    }
                    if (graphRequest != null) {
                        com.facebook.t_2 response = graphRequest.d();
                        try {
                            JSONObject jSONObject2 = response.b;
                            if (jSONObject2 != null) {
                                if (jSONObject2.has("success") && "true".equals(jSONObject2.getString("success"))) {
                                    HashMap settingsEntries = SettingsRegistry.entries;
                                    com.facebook.k_2.f();
                                    com.facebook.d_2 indexer = (com.facebook.d_2) this.third;
                                    indexer.e = hashHex;
                                    CodelessLogger completeLogger = (CodelessLogger) indexer.f;
                                    String completeActivityName = (String) this.second;
                                    completeLogger.getClass();
                                    if (com.facebook.k_2.a() && com.facebook.k_2.b()) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("_codeless_action", "indexing_complete");
                                        bundle.putString("_activity_name", completeActivityName);
                                        ((EventLogger) completeLogger.eventLogger).logEvent(bundle, "fb_codeless_debug");
                                    }
                                }
                                // The enabled flag is read even when the upload did not report
                                // success.
                                if (jSONObject2.has("is_app_indexing_enabled")) {
                                    AppIndexingState.enabled = jSONObject2.getBoolean("is_app_indexing_enabled");
                                }
                            } else {
                                Objects.toString(response.c);
                            }
                        } catch (JSONException e4) {
                        }
                    }
                }
                return;
            default:
                try {
                    FoodRepository foodRepository = (FoodRepository) this.first;
                    FoodFilter foodFilter = (FoodFilter) this.second;
                    Object searchResult;
                    // The remote store is tried first; any exception there falls back to the local
                    // search, and failures of that are only printed.
                    if (foodRepository.canSync()) {
                        try {
                            searchResult = foodRepository.store.search(foodFilter);
                        } catch (Exception e) {
                            searchResult = foodRepository.searchFoods(foodFilter);
                        }
                    } else {
                        searchResult = foodRepository.searchFoods(foodFilter);
                    }
                    FoodSearchTask foodSearchTask = (FoodSearchTask) this.third;
                    CalculatorActivity calculatorActivity = foodSearchTask.activity;
                    FoodFilter activityFilter = calculatorActivity.foodFilter;
                    FoodFilter requestFilter = (FoodFilter) this.second;
                    // Paging values are copied before the token check, so they are written even
                    // when the results are then discarded.
                    activityFilter.nextPage = requestFilter.nextPage;
                    activityFilter.total = requestFilter.total;
                    // Publish only the results of the latest search
                    if (foodSearchTask.token == calculatorActivity.lastSearchTime) {
                        ((FoodSearchTask) this.third).activity.runOnUiThread(new TaskRunner(this, 7, searchResult, false));
                    }
                } catch (Exception e5) {
                    e5.printStackTrace();
                }
                return;
        }
    }
}
