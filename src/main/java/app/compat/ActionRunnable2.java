/*
 * Runs one of many small deferred jobs, picked by kind and fed by the two object fields, so a
 * single Runnable class can be posted to handlers, executors and dispatchers. Each case casts
 * target and payload to the types it expects, so a caller must pair each kind with matching
 * objects or run() throws ClassCastException. Kinds 0 to 2 serve ActivityWatcher's stop path, and
 * others cover profile and food downloads, the privacy policy dialog, Bluetooth devices, coroutine
 * resumption, work scheduling and billing callbacks. Some kinds chain: kind 10 posts a kind 9 that
 * holds it, and kind 14 swaps its own target and re-dispatches itself.
 */
package app.compat;

import app.ble.BaseBleManager;
import app.ble.BleDeviceCallbacks;
import app.ble.sensor.OAuthSigner;
import app.billing.tasks.ActionDialogHandler;
import app.chart.HttpStatusException;
import app.database.BedcaSearch;
import androidx.core.content.res.ResourcesCompat.FontCallback;
import app.events.TrackerFactory;
import app.insulin.ble.InsulinDeviceCallbacks;
import app.listeners.ActionRunnable;
import app.oauth.util.CommonUtils;
import app.ui.PrivacyPolicyDialog;
import app.ui2.PurchaseListener;
import app.ui2.PurchaseResultHandler;
import app.ui2.SubscriptionManager;
import app.ui2.UiHelper;
import app.work.scheduling.DelayedWorkTracker;
import app.async.FrameHandler;
import api.ApiClient;
import api.DiarySync;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.garrotix.R;
import com.garrotix.activities.MainActivity;
import com.garrotix.comm.dto.UserProfile;
import com.garrotix.comm.dto.cgm.CGMData;
import com.garrotix.comm.dto.cgm.CGMSensor;
import com.garrotix.comm.dto.food.FoodDetails;
import com.garrotix.fragments.DateTimeInputFragment;
import com.garrotix.fragments.MainMenu;
import com.garrotix.receivers.ble.BLEService;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import androidx.core.util.Consumer;
import cgm.CgmHelper;
import cgm.CgmSensorConfig;
import androidx.work.impl.model.WorkSpec;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CoroutineExceptionHandlerKt;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;
import kotlinx.coroutines.ExecutorsKt;
import kotlinx.coroutines.Job;
import app.coroutines.internal.BoundedDispatcher;
import app.prefs.PrefsHelper;
import app.prefs.TaggedHolder;
import app.work.executor.SerialExecutor;
import app.work.foreground.ForegroundTracker;
import androidx.work.Logger;

public final class ActionRunnable2 implements Runnable {
    /**
     * Not final because kind 14 replaces it with each next task it pulls from the dispatcher.
     */
    public Object target;
    public final Object payload;
    /**
     * Selects the case in run(); any value not matched by a case, such as 29, falls to the default
     * acknowledgement timeout.
     */
    public final int kind;

    /**
     * Takes payload first and target third; the boolean is not stored. ActivityWatcher and kind 10
     * build their runnables through this form.
     */
    public ActionRunnable2(Object o, int i, Object o2, boolean z) {
        this.kind = i;
        this.payload = o;
        this.target = o2;
    }

    /**
     * Takes target before payload, the reverse of the other constructor, so picking the wrong
     * overload swaps the two roles.
     */
    public ActionRunnable2(int i, Object o, Object o2) {
        this.kind = i;
        this.target = o;
        this.payload = o2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Only kind 3 fills this, and it stays null when the download fails.
        byte[] bArr = null;
        // Counts tasks run inline by kind 14; no other kind reads it.
        int i = 0;
        switch (this.kind) {
            case 0:
                ((ActivityWatcher) this.target).pendingToken = this.payload;
                return;
            case 1:
                ((Application) this.payload).unregisterActivityLifecycleCallbacks((ActivityWatcher) this.target);
                return;
            case 2:
                try {
                    // Payload is the main-thread object and target the activity token, as
                    // ActivityWatcher passes them; the variant taking a reason string is used when
                    // present, the two-argument one when it is null.
                    Method method = ActivityRecreator.stopActivityWithReasonMethod;
                    if (method != null) {
                        method.invoke(this.payload, this.target, Boolean.FALSE, "AppCompat recreation");
                    } else {
                        ActivityRecreator.stopActivityMethod.invoke(this.payload, this.target, Boolean.FALSE);
                    }
                } catch (RuntimeException e) {
                    // Only a plain "Unable to stop" failure is passed on; everything else is ignored
                    if (e.getClass() == RuntimeException.class && e.getMessage() != null && e.getMessage().startsWith("Unable to stop")) {
                        throw e;
                    }
                } catch (Throwable unused) {
                }
                return;
            case 3:
                DiarySync diarySync = (DiarySync) this.payload;
                ApiClient apiClient = diarySync.api;
                UserProfile userProfile = (UserProfile) this.target;
                // An id of -1 selects the user's own image; any other id asks for that child's
                // image, e.g. 42 gives get_child_image_data?user_id=42.
                int userId = userProfile.getUserId();
                System.currentTimeMillis();
                try {
                    bArr = apiClient.getBytes(userId == -1 ? "/user/profile/get_image_data" : String.format("/user/profile/get_child_image_data?user_id=%1$s", Integer.valueOf(userId)));
                } catch (HttpStatusException e) {
                    // A 404 is not logged; any failure leaves bArr null, so nothing is saved.
                    if (e.statusCode != 404) {
                        Log.getStackTraceString(e);
                    }
                } catch (Exception e2) {
                    Log.getStackTraceString(e2);
                } finally {
                    System.currentTimeMillis();
                }
                if (bArr != null) {
                    // Decodes the bytes and writes them as profile_photo in the per-user profile
                    // directory.
                    UiHelper.saveJpeg(BitmapFactory.decodeByteArray(bArr, 0, bArr.length), UiHelper.getProfileDir(diarySync.appContext, userProfile.getUserId()), "profile_photo");
                    return;
                } else {
                    return;
                }
            case 4:
                CountDownLatch countDownLatch = (CountDownLatch) this.payload;
                try {
                    FoodDetails foodDetails = (FoodDetails) this.target;
                    // If the fetch throws, servings keeps its old value.
                    foodDetails.servings = BedcaSearch.fetchServing(foodDetails.food.external_source_id);
                    return;
                } catch (Exception e3) {
                    String tag = BedcaSearch.nameField;
                    Log.getStackTraceString(e3);
                    return;
                } finally {
                    // Counting down in finally releases whoever waits on the latch whether the
                    // fetch worked or threw.
                    countDownLatch.countDown();
                }
            case 5:
                ((CancellableContinuation) this.payload).resumeUndispatched((ExecutorCoroutineDispatcher) this.target, Unit.INSTANCE);
                return;
            case 6:
                ((CancellableContinuation) this.target).resumeUndispatched((FrameHandler) this.payload, Unit.INSTANCE);
                return;
            case 7:
                // Only touches the field while the fragment is attached; a detached fragment
                // returns a null context here.
                if (((DateTimeInputFragment) this.payload).getContext() != null) {
                    EditText editText = (EditText) this.target;
                    editText.setTextColor(-65536);
                    editText.setFocusableInTouchMode(true);
                    editText.requestFocus();
                    return;
                }
                return;
            case 8:
                int id = ((View) this.target).getId();
                ((MainMenu) this.payload).handleItemClick(id);
                return;
            case 9:
                // Payload is the kind 10 runnable that posted this one, so the dialog is reached
                // through its payload, while target holds the fetched HTML.
                ActionRunnable2 actionRunnable2 = (ActionRunnable2) this.payload;
                ((PrivacyPolicyDialog) actionRunnable2.payload).contentView.setVisibility(View.GONE);
                ((PrivacyPolicyDialog) actionRunnable2.payload).webView.setVisibility(View.VISIBLE);
                ((PrivacyPolicyDialog) actionRunnable2.payload).webView.loadUrl("about:blank");
                ((PrivacyPolicyDialog) actionRunnable2.payload).webView.loadDataWithBaseURL("ignored://ignored" + System.currentTimeMillis(), (String) this.target, "text/html", "UTF-8", null);
                return;
            case 10:
                // Kept as the shown text if both the main and the fallback fetch fail.
                String str = "Error: Cannot retrieve the Privacy Policy!";
                try {
                    str = CommonUtils.fetchUrlText((String) this.target);
                    // A response that references /static/bundle.js is not used; the fallback URL's
                    // text replaces it.
                    if (str.contains("/static/bundle.js")) {
                        str = CommonUtils.fetchUrlText(((PrivacyPolicyDialog) this.payload).context.getString(R.string.privacy_fallback_url));
                    }
                } catch (IOException unused) {
                    try {
                        str = CommonUtils.fetchUrlText(((PrivacyPolicyDialog) this.payload).context.getString(R.string.privacy_fallback_url));
                    } catch (IOException e4) {
                        e4.printStackTrace();
                    }
                }
                // WebView calls must run on the main thread, so the text is posted there as a kind
                // 9 that carries this runnable as its payload.
                new Handler(Looper.getMainLooper()).post(new ActionRunnable2(this, 9, str, false));
                return;
            case 11:
                BleDeviceCallbacks bleDeviceCallbacks = (BleDeviceCallbacks) this.payload;
                SharedPreferences sharedPreferences = bleDeviceCallbacks.context.getSharedPreferences("BLE_DEVICES_PREFS", Context.MODE_PRIVATE);
                // One flag per device, keyed by ENABLE_INITIAL_IMPORT_ followed by the device
                // address.
                String importKey = "ENABLE_INITIAL_IMPORT_" + ((BluetoothDevice) this.target).getAddress();
                if (sharedPreferences.contains(importKey + "")) {
                    boolean z = sharedPreferences.getBoolean(importKey + "", false);
                    BaseBleManager baseBleManager = bleDeviceCallbacks.manager;
                    TaggedHolder lastRecordEditor = PrefsHelper.edit(baseBleManager.context, "BLE_DEVICES_PREFS");
                    // Removes the stored last record for the manager's device before the import
                    // choice is applied.
                    lastRecordEditor.removePref("BLE_LAST_RECORD_" + baseBleManager.device.getAddress());
                    lastRecordEditor.commitEdits();
                    if (z) {
                        bleDeviceCallbacks.manager.onInitialImportEnabled();
                    } else {
                        bleDeviceCallbacks.manager.onInitialImportDisabled();
                    }
                    TaggedHolder importEditor = PrefsHelper.edit(bleDeviceCallbacks.context, "BLE_DEVICES_PREFS");
                    // Removes the flag so the choice is applied once; a later run finds no flag
                    // and calls onInitialImportUnset.
                    importEditor.removePref(importKey);
                    importEditor.commitEdits();
                    return;
                }
                bleDeviceCallbacks.manager.onInitialImportUnset();
                return;
            case 12:
                InsulinDeviceCallbacks insulinDeviceCallbacks = (InsulinDeviceCallbacks) this.payload;
                BaseBleManager baseBleManager2 = insulinDeviceCallbacks.manager;
                BluetoothDevice bluetoothDevice = (BluetoothDevice) this.target;
                // The device is set and the reconnect flag raised before the disconnect is queued,
                // so both are in place when the disconnect is processed.
                baseBleManager2.device.setDevice(bluetoothDevice);
                insulinDeviceCallbacks.reconnectPending = true;
                insulinDeviceCallbacks.manager.disconnect().enqueue();
                return;
            case 13:
                BLEService bLEService = (BLEService) this.payload;
                // Scanning stops first; target maps device addresses to the managers to restore.
                bLEService.bluetoothAdapter.stopLeScan(bLEService.scanCallback);
                HashMap hashMap = (HashMap) this.target;
                HashMap hashMap2 = bLEService.bleManagers;
                try {
                    BluetoothManager bluetoothManager = (BluetoothManager) bLEService.getBaseContext().getSystemService("bluetooth");
                    if (bluetoothManager == null) {
                        return;
                    }
                    BluetoothAdapter adapter = bluetoothManager.getAdapter();
                    if (adapter == null) {
                        return;
                    }
                    Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
                    // Bonded devices are keyed by upper-case address, then seen devices are added
                    // and replace bonded entries under the same key.
                    HashMap hashMap3 = new HashMap();
                    for (BluetoothDevice bluetoothDevice2 : bondedDevices) {
                        hashMap3.put(bluetoothDevice2.getAddress().toUpperCase(), bluetoothDevice2);
                    }
                    hashMap3.putAll(bLEService.seenDevices);
                    ArrayList arrayList = new ArrayList();
                    // Only requested addresses that are bonded or seen are reconnected; each
                    // reconnected manager goes into bleManagers and its device into devices.
                    for (Map.Entry entry : (Set<Map.Entry>) hashMap.entrySet()) {
                        String str2 = (String) entry.getKey();
                        if (hashMap3.containsKey(str2.toUpperCase())) {
                            arrayList.add((BluetoothDevice) hashMap3.get(str2));
                            BaseBleManager baseBleManager3 = (BaseBleManager) hashMap.get(str2);
                            if (baseBleManager3 != null) {
                                BluetoothDevice bluetoothDevice3 = (BluetoothDevice) hashMap3.get(str2);
                                baseBleManager3.reconnect(bluetoothDevice3);
                                hashMap2.put(str2, baseBleManager3);
                                bLEService.devices.put(str2, bluetoothDevice3);
                            }
                        }
                    }
                    return;
                } finally {
                    // Runs on every exit, including the early returns when Bluetooth is
                    // unavailable: the service stays in the foreground only while it holds at
                    // least one manager.
                    if (hashMap2.size() > 0) {
                        bLEService.startForegroundNotification();
                    } else {
                        bLEService.stopForeground(true);
                    }
                }
            case 14:
                BoundedDispatcher boundedDispatcher;
                // Runs up to 16 queued tasks, then re-dispatches itself
                do {
                    try {
                        ((Runnable) this.target).run();
                    } catch (Throwable th2) {
                        // A failing task is reported to the coroutine exception handler and does
                        // not stop the loop from taking the next one.
                        CoroutineExceptionHandlerKt.handleCoroutineException(EmptyCoroutineContext.INSTANCE, th2);
                    }
                    boundedDispatcher = (BoundedDispatcher) this.payload;
                    Runnable u = boundedDispatcher.nextTask();
                    // An empty queue ends the loop without re-dispatching.
                    if (u == null) {
                        return;
                    }
                    this.target = u;
                    i++;
                } while (i < 16);
                boundedDispatcher.dispatcher.dispatch(boundedDispatcher, this);
                return;
            case 15:
                // The callback lives in the helper's value field; when none is set the retrieved
                // typeface is dropped.
                FontCallback fontCallback = (FontCallback) ((PrefsHelper) this.target).value;
                if (fontCallback != null) {
                    fontCallback.onFontRetrieved((Typeface) this.payload);
                    return;
                }
                return;
            case 16:
                ((Consumer) this.target).accept(this.payload);
                return;
            case 17:
                Context context = (Context) this.target;
                // Builds a new client per upload and sends the data with the shared sensor config
                // and the state of the sensor loaded from context.
                ApiClient apiClient2 = new ApiClient(context);
                CgmSensorConfig cgmSensorConfig = CgmHelper.config;
                apiClient2.uploadCgmData((CGMData) this.payload, cgmSensorConfig, CGMSensor.load(context).state);
                return;
            case 18:
                Logger.get();
                ((DelayedWorkTracker) this.payload).scheduler.schedule((WorkSpec) this.target);
                return;
            case 19:
                // The stored spec is looked up by id outside the lock; an unknown id ends the
                // task.
                WorkSpec request = ((ForegroundTracker) this.payload).workManager.getWorkDatabase().workSpecDao().getWorkSpec((String) this.target);
                // Only stored requests that have constraints are tracked. Both maps are updated
                // together under the lock, keyed by the request id.
                if (request != null && request.hasConstraints()) {
                    synchronized (((ForegroundTracker) this.payload).lock) {
                        ((ForegroundTracker) this.payload).requests.put(request.id, request);
                        ForegroundTracker foregroundTracker = (ForegroundTracker) this.payload;
                        // Constraint changes are listened for on the tracker's task executor and
                        // reported to the tracker; the returned Job is stored under the same id.
                        Job handle = TrackerFactory.listen(foregroundTracker.constraintsTracker, request, ExecutorsKt.from(foregroundTracker.taskExecutor::execute2), foregroundTracker);
                        ((ForegroundTracker) this.payload).handles.put(request.id, handle);
                    }
                    return;
                }
                return;
            case 20:
                EditText editText2 = (EditText) this.target;
                // Focus comes first so the soft keyboard opens for this field; flag 1 is
                // SHOW_IMPLICIT.
                editText2.requestFocus();
                BitmapDrawable bitmapDrawable = UiHelper.scaledIcon;
                ((InputMethodManager) ((Activity) this.payload).getSystemService("input_method")).showSoftInput(editText2, 1);
                return;
            case 21:
                SubscriptionManager subscriptionManager = (SubscriptionManager) this.payload;
                // Blocks the calling thread until the billing connection is up or has timed out.
                subscriptionManager.waitForConnection();
                if (subscriptionManager.timedOut) {
                    ((PurchaseListener) this.target).onError(new Exception("Cannot bind to payment service!"));
                    DiarySync diarySync2 = new DiarySync(((SubscriptionManager) this.payload).context);
                    try {
                        ((SubscriptionManager) this.payload).fetchActiveSubscription(diarySync2);
                        ((PurchaseListener) this.target).onComplete2();
                        return;
                    } catch (Exception e5) {
                        ((PurchaseListener) this.target).onError(e5);
                        return;
                    }
                }
                try {
                    // With a connection the plans are refreshed and the listener gets exactly one
                    // of onComplete2 or onError.
                    subscriptionManager.refreshPlans();
                    ((PurchaseListener) this.target).onComplete2();
                    return;
                } catch (Exception e6) {
                    ((PurchaseListener) this.target).onError(e6);
                    return;
                }
            case 22:
                try {
                    ((SubscriptionManager) this.payload).syncSubscription();
                    return;
                } finally {
                    // The flag is cleared and the follow-up runs even if the sync throws; the
                    // exception then still propagates.
                    SubscriptionManager.updating = false;
                    ActionRunnable actionRunnable = (ActionRunnable) this.target;
                    if (actionRunnable != null) {
                        actionRunnable.run();
                    }
                }
            case 23:
                String stringWriter = ((StringWriter) this.payload).toString();
                // Shows the captured stack text in a dialog titled EXCEPTION on the activity.
                UiHelper.showTitledDialog((MainActivity) this.target, "EXCEPTION", stringWriter);
                return;
            case 24:
                try {
                    ((Runnable) this.payload).run();
                    return;
                } finally {
                    // Scheduling the next task in finally, under the executor's lock, keeps the
                    // queue moving even when a task throws.
                    synchronized (((SerialExecutor) this.target).lock) {
                        ((SerialExecutor) this.target).scheduleNext();
                    }
                }
            case 25:
                BillingClient billingClient = (BillingClient) this.target;
                // Kinds 25, 26 and default all report TIMEOUT to their callback.
                BillingResult billingResult = timeoutResult();
                ((SkuDetailsResponseListener) this.payload).onSkuDetailsResponse(billingResult, null);
                return;
            case 26:
                BillingClient billingClient2 = (BillingClient) this.target;
                BillingResult billingResult2 = timeoutResult();
                ((PurchasesResponseListener) this.payload).onQueryPurchasesResponse(billingResult2, new ArrayList<>());
                return;
            case 27:
                Future<?> future = (Future) this.target;
                // A finished or cancelled task needs no watchdog action.
                if (future.isDone() || future.isCancelled()) {
                    return;
                }
                // Cancels with interruption, then runs the optional timeout handler held in
                // payload.
                future.cancel(true);
                Log.w("BillingClient", "Async task is taking too long, cancel it!");
                Runnable runnable = (Runnable) this.payload;
                if (runnable != null) {
                    runnable.run();
                    return;
                }
                return;
            case 28:
                PurchasesUpdatedListener purchasesListener = (PurchasesUpdatedListener) this.target;
                BillingResult billingResult3 = (BillingResult) this.payload;
                if (purchasesListener != null) {
                    // The update carries the given result and no purchases.
                    purchasesListener.onPurchasesUpdated(billingResult3, null);
                    return;
                } else {
                    Log.w("BillingClient", "No valid listener is set in BroadcastManager");
                    return;
                }
            default:
                BillingClient billingClient4 = (BillingClient) this.target;
                BillingResult billingResult4 = timeoutResult();
                ((PurchaseResultHandler) this.payload).onAcknowledgePurchaseResponse(billingResult4);
                return;
        }
    }

    /**
     * The billing library's result for a call that timed out: SERVICE_TIMEOUT with its message.
     */
    public static BillingResult timeoutResult() {
        return BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.SERVICE_TIMEOUT)
                .setDebugMessage("Timeout communicating with service.")
                .build();
    }
}
