/*
 * A single Runnable that picks one of several unrelated jobs by taskKind and reads its inputs from
 * the three untyped slots first, second and third, whose types differ per kind. Kind 0 is the
 * worker that UsdaFoodSearch.load starts once per search hit: it fills in servings, records
 * failures in a shared list and counts down a shared latch that load waits on. Other kinds run a
 * Callable and post its result to a Handler, switch WorkManager proxy receivers from a broadcast,
 * start a listener and then queue UI work, show a dialog, forward Play Billing and Facebook SDK
 * calls, or run a food search and publish it to CalculatorActivity. Each case casts its slots
 * without checks, so the constructor must put the matching types in them before run is called.
 */
package app.database;

import app.ui2.PlaybackListener;
import com.facebook.internal.Validate;
import app.ui2.PlaybackListener2;
import app.ui2.PurchaseResultHandler;
import app.ui2.UiHelper;
import app.fendaria.ActionRunnable;
import androidx.work.Logger;
import java.util.concurrent.Callable;
import ui.TaskCallback;
import app.compat.ActionRunnable2;
import app.sync.ReportUtils;
import app.listeners.FoodSearchTask;
import app.task.TaskRunner;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.appevents.codeless.ViewIndexer;
import com.facebook.internal.FetchedAppSettingsManager;
import com.garrotix.activities.CalculatorActivity;
import com.garrotix.comm.dto.food.FoodDetails;
import com.garrotix.comm.dto.food.FoodFilter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public final class FoodTask implements Runnable {

    /**
     * Selects the branch in run; it is final, so a task keeps one job for its whole life.
     */
    public final int taskKind;
    /**
     * Untyped inputs whose meaning depends on taskKind; for example, kind 0 keeps the FoodDetails
     * in first, the failed list in second and the latch in third.
     */
    public Object first;
    public Object second;
    public Object third;

    /**
     * Kind 1 with all three slots null; first must hold a Callable, second a TaskCallback and
     * third a Handler before run, or the casts fail.
     */
    public FoodTask() {
        this.taskKind = 1;
    }

    /**
     * Arguments come in the order third, first, second, unlike the other constructors, and the
     * boolean is ignored.
     */
    public FoodTask(int taskKind, Object third, Object first, Object second, boolean unused) {
        this.taskKind = taskKind;
        this.third = third;
        this.first = first;
        this.second = second;
    }

    /**
     * Builds a kind 0 serving-fetch task; the Context is not stored, and the failed list and latch
     * are shared with every sibling task of the same search.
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
                // The countDown in finally runs on success, empty result and exception alike, so
                // the waiting thread in load is released once per task in every case.
                CountDownLatch countDownLatch = (CountDownLatch) this.third;
                ArrayList arrayList = (ArrayList) this.second;
                FoodDetails foodDetails = (FoodDetails) this.first;
                try {
                    // A food ends up in failed either when it gets an empty serving list or when
                    // the fetch throws; fetchUsdaServings returning null also lands in the catch,
                    // through the size call.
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
                // Any exception from the Callable is swallowed, so the callback still runs, with a
                // null result.
                Object result = null;
                try {
                    result = ((Callable) this.first).call();
                } catch (Exception e2) {
                }
                ActionRunnable2 callbackRunnable = new ActionRunnable2(16, (TaskCallback) this.second, result);
                ((Handler) this.third).post(callbackRunnable);
                return;
            case 2:
                BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) this.third;
                Context context = (Context) this.second;
                Intent intent = (Intent) this.first;
                try {
                    // Each missing extra reads as false, which turns that proxy receiver off.
                    boolean booleanExtra = intent.getBooleanExtra("KEY_BATTERY_NOT_LOW_PROXY_ENABLED", false);
                    boolean booleanExtra2 = intent.getBooleanExtra("KEY_BATTERY_CHARGING_PROXY_ENABLED", false);
                    boolean booleanExtra3 = intent.getBooleanExtra("KEY_STORAGE_NOT_LOW_PROXY_ENABLED", false);
                    boolean booleanExtra4 = intent.getBooleanExtra("KEY_NETWORK_STATE_PROXY_ENABLED", false);
                    Logger logger = Logger.get();
                    logger.getClass();
                    setProxyEnabled(context, "BatteryNotLowProxy", booleanExtra);
                    setProxyEnabled(context, "BatteryChargingProxy", booleanExtra2);
                    setProxyEnabled(context, "StorageNotLowProxy", booleanExtra3);
                    setProxyEnabled(context, "NetworkStateProxy", booleanExtra4);
                    return;
                } finally {
                    // Finishing in finally ends the asynchronous broadcast even when a component
                    // switch throws.
                    pendingResult.finish();
                }
            case 3:
                ((PlaybackListener) this.first).start();
                ActionRunnable actionRunner = new ActionRunnable(this, 17);
                ((Activity) this.third).runOnUiThread(actionRunner);
                return;
            case 4:
                ((PlaybackListener2) this.first).start();
                ActionRunnable actionRunner2 = new ActionRunnable(this, 18);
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
                ((BillingClient) this.first).querySkuDetailsAsync((SkuDetailsParams) this.second, (SkuDetailsResponseListener) this.third);
                return;
            case 7:
                ((BillingClient) this.first).acknowledgePurchase((AcknowledgePurchaseParams) this.second, (PurchaseResultHandler) this.third);
                return;
            case 8:
                // Load the cached app settings, then refresh them from the server. The SDK reads the
                // cached copy from com.facebook.internal.preferences.APP_SETTINGS, stores the fetched
                // JSON for the next start, starts purchase logging and then tells waiting callbacks.
                FetchedAppSettingsManager.loadAppSettingsAsync();
                return;
            case 9:
                Set loggingBehaviors4 = FacebookSdk.getLoggingBehaviors();
                // Runs after the SDK is initialized, since Validate.sdkInitialized throws
                // otherwise.
                Validate.sdkInitialized();
                String applicationId = FacebookSdk.getApplicationId();
                // The indexer keeps the hash of the last uploaded tree and updates it only after a
                // successful upload, so a failed upload is retried with the same tree next time.
                String hashHex = com.facebook.internal.Utility.md5hash((String) this.first);
                AccessToken currentToken = AccessToken.getCurrentAccessToken();
                // Upload the view tree; the indexer skips a tree unchanged since the last upload
                GraphRequest graphRequest = ViewIndexer.buildAppIndexingRequest((String) this.first, currentToken, applicationId, "app_indexing");
                ((ViewIndexer) this.third).processRequest(graphRequest, hashHex);
                return;
            default:
                try {
                    FoodRepository foodRepository = (FoodRepository) this.first;
                    FoodFilter foodFilter = (FoodFilter) this.second;
                    Object searchResult;
                    // When sync is possible the store search is tried first, and any exception
                    // from it falls back to searchFoods with the same filter.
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
                    // Publish only the results of the latest search, with its paging values
                    if (foodSearchTask.token == calculatorActivity.lastSearchTime) {
                        activityFilter.nextPage = requestFilter.nextPage;
                        activityFilter.total = requestFilter.total;
                        ((FoodSearchTask) this.third).activity.runOnUiThread(new TaskRunner(this, 7, searchResult, false));
                    }
                } catch (Exception e5) {
                    // Errors from either search or from publishing are only printed, so the screen
                    // simply keeps its previous results.
                    e5.printStackTrace();
                }
                return;
        }
    }

    /**
     * Turns one of WorkManager's constraint proxy receivers on or off without killing the app.
     */
    private static void setProxyEnabled(Context context, String proxyName, boolean enabled) {
        // The nested class name is built from proxyName, so "NetworkStateProxy" targets
        // ConstraintProxy$NetworkStateProxy.
        ComponentName component = new ComponentName(context, "androidx.work.impl.background.systemalarm.ConstraintProxy$" + proxyName);
        context.getPackageManager().setComponentEnabledSetting(component, enabled
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
