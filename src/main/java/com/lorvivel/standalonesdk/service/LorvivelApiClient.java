package com.lorvivel.standalonesdk.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PersistableBundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lorvivel.android.authentication.BaseAuthenticateCallBack;
import com.lorvivel.android.authentication.PushRequestJobService;
import com.lorvivel.android.database.DbProviderHelper;
import com.lorvivel.android.database.SubscriptionDatabase;
import com.lorvivel.android.receiver.LorvivelReceiver;
import com.lorvivel.android.service.CommandService;
import com.lorvivel.android.service.ScanVisibleAccessPointIntentService;
import com.lorvivel.android.service.SyncRawDataService;
import com.lorvivel.android.service.SyncSecondaryCollectionsIntentService;
import com.lorvivel.android.utils.AppInfoUtil;
import com.lorvivel.android.utils.ForegroundWatchdog;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.attributes.BooleanArrayAttribute;
import com.lorvivel.core.attributes.BooleanAttribute;
import com.lorvivel.core.attributes.DateArrayAttribute;
import com.lorvivel.core.attributes.DateAttribute;
import com.lorvivel.core.attributes.FloatArrayAttribute;
import com.lorvivel.core.attributes.FloatAttribute;
import com.lorvivel.core.attributes.IntegerArrayAttribute;
import com.lorvivel.core.attributes.IntegerAttribute;
import com.lorvivel.core.attributes.InvalidUserAttributeException;
import com.lorvivel.core.attributes.StringArrayAttribute;
import com.lorvivel.core.attributes.StringAttribute;
import com.lorvivel.core.data.foreground.ForegroundService;
import com.lorvivel.core.environment.LorvivelEnvironmentType;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.resources.authentication.AnonymousAuthenticateCallBack;
import com.lorvivel.resources.authentication.AnonymousAuthenticateData;
import com.lorvivel.resources.authentication.AnonymousAuthenticationStateListener;
import com.lorvivel.resources.authentication.AuthenticationState;
import com.lorvivel.resources.data.PickerCallback;
import com.lorvivel.resources.device.Capability;
import com.lorvivel.resources.insights.DailySummaryCallbacks;
import com.lorvivel.resources.insights.SleepProfileCallbacks;
import com.lorvivel.resources.situation.SituationCallbacks;
import com.lorvivel.resources.user.UserDetailsCallbacks;
import com.lorvivel.sdk.callbacks.GetSubscriptionsRequestCallbacks;
import com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks;
import com.lorvivel.sdk.object.AnonymousAuthenticationRequest;
import com.lorvivel.sdk.object.AppSubscription;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.object.SubscriptionMethod;
import com.lorvivel.sdk.object.SubscriptionRequest;
import com.lorvivel.sdk.service.GetSubscriptionsCallbacks;
import com.lorvivel.sdk.service.SimulateEventCallBack;
import com.lorvivel.sdk.util.ExternalIDValidator;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;
import com.lorvivel.sdk.util.Utils;
import com.garrotix.R;
import com.lorvivel.standalonesdk.util.Builder;
import com.lorvivel.standalonesdk.util.SDKUtils;
import com.lorvivel.wtf.AuthRequest;
import com.lorvivel.wtf.AuthResponseData;
import com.lorvivel.wtf.AuthTask;
import com.lorvivel.wtf.AuthenticateManager;
import com.lorvivel.wtf.AppCredentialStore;
import com.lorvivel.wtf.BackgroundCollector;
import com.lorvivel.wtf.CancelAllCallback;
import com.lorvivel.wtf.CommandExecutor;
import com.lorvivel.wtf.ContentUriBuilder;
import com.lorvivel.wtf.CrashReportingHandler;
import com.lorvivel.wtf.DailySummaryCallbackAdapter;
import com.lorvivel.wtf.DailySummaryRequest;
import com.lorvivel.wtf.DailySummaryTask;
import com.lorvivel.wtf.DatabaseInitializer;
import com.lorvivel.wtf.DateFormatUtils;
import com.lorvivel.wtf.DeviceInfo;
import com.lorvivel.wtf.EnvironmentHolder;
import com.lorvivel.wtf.EnvironmentResolver;
import com.lorvivel.wtf.ErrorReporter;
import com.lorvivel.wtf.FeedbackTask;
import com.lorvivel.wtf.GcmRegistrationTask;
import com.lorvivel.wtf.GcmRegistrationUtils;
import com.lorvivel.wtf.HttpExecutor;
import com.lorvivel.wtf.HttpRequest;
import androidx.core.content.PermissionChecker;
import com.lorvivel.wtf.PreferenceStore;
import com.lorvivel.wtf.PushAuthCallback;
import com.lorvivel.wtf.RevokeCallback;
import com.lorvivel.wtf.RevokeRequest;
import com.lorvivel.wtf.RevokeResultCallback;
import com.lorvivel.wtf.RevokeTask;
import com.lorvivel.wtf.RouteCallback;
import com.lorvivel.wtf.RouteResponse;
import com.lorvivel.wtf.ResultListener;
import com.lorvivel.wtf.RequestConfig;
import com.lorvivel.wtf.ScheduledJobManager;
import com.lorvivel.wtf.SdkState;
import com.lorvivel.wtf.SimulateEventTask;
import com.lorvivel.wtf.SituationCallbackAdapter;
import com.lorvivel.wtf.SituationRequest;
import com.lorvivel.wtf.SituationTask;
import com.lorvivel.wtf.SleepProfileCallbackAdapter;
import com.lorvivel.wtf.SleepProfileRequest;
import com.lorvivel.wtf.SleepProfileTask;
import app.util.StringUtils;
import com.lorvivel.wtf.SubscriptionRequester;
import com.lorvivel.wtf.SubscriptionsTask;
import com.lorvivel.wtf.SyncTrigger;
import com.lorvivel.wtf.TaskRunner;
import com.lorvivel.wtf.TimeRange;
import com.lorvivel.wtf.TokenManagerHolder;
import com.lorvivel.wtf.TokenUpdater;
import com.lorvivel.wtf.UserAttributeSetter;
import com.lorvivel.wtf.UserDetailsCallbackAdapter;
import com.lorvivel.wtf.UserDetailsRequest;
import com.lorvivel.wtf.UserDetailsTask;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Object that enables communication with Lorvivel platform.
 */
public class LorvivelApiClient extends com.lorvivel.sdk.service.LorvivelApiClient {

    /**
     * A single shared instance. getClient reuses it and overwrites its context and credentials
     * with the latest arguments.
     */
    private static LorvivelApiClient sInstance;
    /**
     * Set to true by validateAuthentication and set back to false when the authentication attempt
     * fails or succeeds. While it is true, further authenticate calls fail with code 19.
     */
    private boolean isAuthInProgress;
    private AuthenticateManager mAuthManager;
    private ForegroundWatchdog mFgWatchdog;

    /**
     * Keeps only the application context, so the long-lived singleton never holds an Activity.
     */
    private LorvivelApiClient(final Context context) {
        super();
        mContext = context.getApplicationContext();
        init();
    }

    public LorvivelApiClient(final Builder builder) {
        super(builder);
        init();
    }

    /**
     * Checks only whether the manifest requests ACCESS_FINE_LOCATION, not whether it has been
     * granted at run time. Returns false when package info cannot be read.
     */
    private boolean checkLocationPermission() {
        Context context = getContext();
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName()
                            , PackageManager.GET_PERMISSIONS);
            String[] requestedPermissions = packageInfo.requestedPermissions;
            for (String requestedPermission : requestedPermissions) {
                if (android.Manifest.permission.ACCESS_FINE_LOCATION.equals(requestedPermission))
                    return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Binder callbacks arrive on a binder thread. Both results are posted to the main looper, so
     * caller code always runs on the UI thread.
     */
    private GetSubscriptionsRequestCallbacks.Stub createGetSubscriptionsCallbackStub(final GetSubscriptionsCallbacks callbacks) {
        return new GetSubscriptionsRequestCallbacks.Stub() {

            @Override
            public void onFailure(Bundle resultData, int reason) throws RemoteException {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onFailure(resultData, reason);
                    }
                });
            }

            @Override
            public void onSuccess(List<AppSubscription> subscriptions) throws RemoteException {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onSuccess(subscriptions);
                    }
                });
            }
        };
    }

    /**
     * Adapts the caller's callbacks to the binder stub and posts each result to the main looper.
     * When callbacks is null, results are dropped.
     */
    private SubscriptionRequestCallbacks.Stub createRequestCallbackStub(
            final com.lorvivel.sdk.service.SubscriptionRequestCallbacks callbacks
    ) {
        return new SubscriptionRequestCallbacks.Stub() {

            @Override
            public void onSuccess(final String eventName, final Bundle resultData, final String identifier) throws RemoteException {
                if (callbacks != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callbacks.onSuccess(eventName, resultData, identifier);
                        }
                    });
                }
            }

            @Override
            public void onFailure(final String eventName, final Bundle resultData, final int errorCode) throws RemoteException {
                if (callbacks != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callbacks.onFailure(eventName, resultData, errorCode);
                        }
                    });
                }
            }
        };
    }

    /**
     * Creates LorvivelApiClient instance
     *
     * @param context of the calling Activity
     * @return LorvivelApiClient instance
     */
    public static synchronized LorvivelApiClient getClient(final Context context, final String appUid, final String appSecret) {
        // Every call returns the same instance. The uid and secret from the most recent call
        // replace the earlier ones.
        Context applicationContext = context.getApplicationContext();
        if (sInstance == null)
            sInstance = new LorvivelApiClient(applicationContext);
        sInstance.mContext = applicationContext;
        sInstance.setAppUid(appUid);
        sInstance.setAppSecret(appSecret);

        // store credentials (2 = app uid, 3 = app secret)
        AppCredentialStore credentialStore = new AppCredentialStore();
        credentialStore.store(applicationContext, appUid, 2);
        credentialStore.store(applicationContext, appSecret, 3);

        return sInstance;
    }

    /**
     * Picks the last fix with the smallest accuracy radius across the enabled providers; for
     * example, a 20 m fix wins over a 65 m one. Returns null without the permission or when no
     * provider has a fix.
     */
    @SuppressLint("MissingPermission")
    private Location getLastKnownLocation() {
        Location location = null;
        int permission = PermissionChecker.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = locationManager.getProviders(true);
            for (String provider : providers) {
                Location l = locationManager.getLastKnownLocation(provider);
                if (l == null) {
                    continue;
                }
                if (location == null || l.getAccuracy() < location.getAccuracy()) {
                    location = l;
                }
            }
        }
        return location;
    }

    /**
     * This reads the stack frame at fixed depth 3, which is meant to be the public method that
     * called this helper. Adding or removing a call layer in between shifts which frame is
     * reported. If the stack is shallower than that, the exception is caught and an empty string
     * is returned.
     */
    private String getMethodName() {
        try {
            return Thread.currentThread().getStackTrace()[3].getMethodName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Records whether the manifest declares fine location. When the companion package is not
     * installed, installs a crash handler that wraps the current default handler. Starts
     * collection if the user is already authorized. If ForegroundWatchdog throws
     * IllegalStateException, the error is logged and mFgWatchdog stays null.
     */
    private void init() {
        boolean hasLocationPermission = checkLocationPermission();
        PreferenceStore.getInstance(getContext()).preferences.edit().putBoolean("location_permission_defined", hasLocationPermission).apply();

        String lorvivelPackage = SDKUtils.getLorvivelPackage();

        if (!Utils.isPackageInstalled(lorvivelPackage, getContext())) {
            SdkState.getInstance();
            ErrorReporter errorReporter = new ErrorReporter();
            Context context = getContext();
            if (context != null) {
                try {
                    context.getApplicationInfo()
                            .loadLabel(context.getPackageManager()).toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            final BackgroundCollector collector = BackgroundCollector.getInstance();
            Context appContext = getContext();
            collector.errorReporter = errorReporter;
            // The previous default handler is captured before it is replaced and handed to the
            // crash handler. Each init on a device without the package adds another wrapping
            // layer.
            final Thread.UncaughtExceptionHandler currentDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new CrashReportingHandler(collector, appContext, currentDefaultHandler));
        }

        if (mContext != null && PreferenceStore.getInstance(mContext).isAuthorized()) {
            BackgroundCollector.getInstance().start(mContext.getApplicationContext());
        }
        mAuthManager = AuthenticateManager.getInstance(getContext());

        try {
            mFgWatchdog = ForegroundWatchdog.getInstance(getContext());
        } catch (IllegalStateException e) {
            Logger.log(getContext(), Logger.Level.ERROR, Logger.Category.ENGAGEMENT, "LorvivelApiClient", "init()", e);
        }
    }

    /**
     * Matches emulator model names; for example, a model of "sdk_gphone_x86" matches the "sdk"
     * prefix.
     */
    private static boolean isDeviceEmulator(String model) {
        return model != null &&
                (model.startsWith("sdk") ||
                        "google_sdk".equals(model) ||
                        model.contains("Emulator") ||
                        model.contains("Android SDK"));
    }

    private static boolean isEmulator() {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        return isGenymotionEmulator(manufacturer) || isDeviceEmulator(model);
    }

    /**
     * A manufacturer of "unknown" is also treated as an emulator.
     */
    private static boolean isGenymotionEmulator(String manufacturer) {
        return manufacturer != null && (manufacturer.contains("Genymotion") || manufacturer.equals("unknown"));
    }

    /**
     * Always true, so the SDK-level checks in validateAuthentication and isDeviceSupported never
     * fail.
     */
    private static boolean isValidSDKLevel() {
        return true;
    }

    /**
     * Builds the device description and sends the anonymous auth request. It always returns true;
     * the result comes later through the ResultListener.
     */
    private boolean processAuth(final AnonymousAuthenticationRequest authenticationRequest, final String pushToken, final AnonymousAuthenticateCallBack anonymousAuthenticateCallBack, final String externalId) {
        final String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        final String appUid = getAppUid();
        final String appSecret = getAppSecret();
        final String timeZone = TimeZone.getDefault().getID();
        Context context = getContext();
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.deviceId = AppInfoUtil.getDeviceId(context);
        deviceInfo.nodeType = context.getString(R.string.lorvivel_sdk_node_type_android);
        deviceInfo.nodeCategory = "device";
        deviceInfo.vendor = context.getString(R.string.lorvivel_sdk_vendor_phone);
        deviceInfo.apiVersion = 5;
        deviceInfo.platformId = 2;
        deviceInfo.model = Build.MODEL;
        // The hardware id is set to the same value as the device id.
        deviceInfo.hardwareId = AppInfoUtil.getDeviceId(context);
        // first non-loopback IPv4 address, empty if there is none
        String ip = "";
        // The labelled break leaves both loops at the first non-loopback IPv4 address. IPv6
        // addresses are skipped. If enumeration throws, the address stays empty.
        try {
            Outer:
            for (NetworkInterface nInt : Collections.list(
                    NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress inetAddress : Collections.list(nInt.getInetAddresses())) {
                    if (!inetAddress.isLoopbackAddress()) {
                        String address = inetAddress.getHostAddress().toUpperCase();
                        if (inetAddress instanceof Inet4Address) {
                            ip = address;
                            break Outer;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        deviceInfo.ipAddress = ip;
        // The Android id is passed for two separate fields of the request.
        final AuthRequest authRequest = new AuthRequest(timeZone, appUid, appSecret, pushToken, androidId, androidId, deviceInfo);
        authRequest.externalId = externalId;
        authRequest.userMetaData = authenticationRequest.getUserMetaData();
        RequestConfig config = new RequestConfig(getContext(), EnvironmentHolder.getEnvironment(getContext()),
                1, null, new ResultListener() {

            @Override
            public void onResultError(String reason, Object extra) {
                // Clearing the flag after the failure report lets the caller try authenticate
                // again.
                anonymousAuthenticateCallBack.onFailure(16);
                Context context = getContext();
                Logger.Level level = Logger.Level.ERROR;
                Logger.Category category = Logger.Category.AUTHENTICATION;
                Logger.Type type = Logger.Type.CALLBACK;
                Logger.log(context, level, category, type, "LorvivelApiClient", "authenticate():anonymous", "FAILED: " + reason);
                isAuthInProgress = false;
            }

            @Override
            public void onResultSuccess(BaseResponseData responseData, Object tag) {

                Context context = getContext();
                Logger.Level level = Logger.Level.INFO;
                Logger.Category category = Logger.Category.AUTHENTICATION;
                Logger.log(context, level, category, Logger.Type.CALLBACK, "LorvivelApiClient", "authenticate():anonymous", "SUCCESS");

                AuthResponseData authResponseData = ((AuthResponseData) responseData);
                String requestCode = authResponseData.requestCode;
                String accessToken = authResponseData.accessToken;
                PreferenceStore.getInstance(getContext()).setAccessToken(accessToken);
                PreferenceStore.getInstance(getContext()).setLorvivelUserId(authResponseData.userId);
                AnonymousAuthenticateData data = new AnonymousAuthenticateData(accessToken);
                // Collection is enabled before the caller's onSuccess runs. The push flow below
                // starts only after onSuccess returns.
                BackgroundCollector.setCollectionEnabled(mContext, true);
                anonymousAuthenticateCallBack.onSuccess(data);
                mAuthManager.appUid = appUid;
                mAuthManager.pushToken = pushToken;

                // start push authentication
                AuthenticateManager authManager = mAuthManager;
                Context managerContext = getContext();
                Context applicationContext = managerContext.getApplicationContext();
                Logger.Type type = Logger.Type.DEFAULT;
                Logger.log(applicationContext, level, category, type, "AuthenticateManager", "startPushAuthentication()", "");
                // An outstanding push request is cancelled before the request code and attempt
                // counter are reset. This stops an older request from running against the new
                // state.
                if (authManager.state.equals(AuthenticationState.AccessTokenRequested)) {
                    authManager.cancelPushRequest(applicationContext);
                }
                authManager.requestCode = requestCode;
                // The attempt count restarts at zero, and the time of the first push request is
                // recorded before the state changes to NotAuthenticated.
                authManager.pushRequestAttempts = 0;
                PreferenceStore managerPreferences = authManager.preferenceStore;
                long time = LorvivelTimeStampUtil.getInstance().getTime(managerContext);
                managerPreferences.preferences.edit().putLong("KEY_FIRST_PUSH_REQUEST_AT", time).apply();
                authManager.onStateChanged(AuthenticationState.NotAuthenticated);
                IntentFilter filter = new IntentFilter("com.lorvivel.android.ACTION_COMPLETE_SYNC_CALLED");
                applicationContext.registerReceiver(authManager.completeSyncReceiver, filter);

                // schedule the push request job
                Context jobContext = applicationContext.getApplicationContext();
                authManager.jobScheduler = (JobScheduler) jobContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                // The job id is fixed, and scheduling a job with an id that is already pending
                // replaces that job. A repeated successful authentication therefore leaves only
                // one push request job.
                JobInfo.Builder builder = new JobInfo.Builder(802160651,
                        new ComponentName(jobContext, PushRequestJobService.class));
                PersistableBundle extras = new PersistableBundle();
                extras.putString("REQUEST_TAG", "pushRequestTag");
                extras.putString("REQUEST_CODE", authManager.requestCode);
                builder.setExtras(extras);
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                // The job waits at least 180000 ms (3 minutes). On retry the backoff starts at 3
                // minutes and doubles each time: 3, 6, 12 minutes and so on, up to the
                // JobScheduler cap.
                builder.setMinimumLatency(180000L);
                builder.setBackoffCriteria(180000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
                authManager.jobScheduler.schedule(builder.build());
                Logger.log(jobContext, level, category, type, "AuthenticateManager", "schedulePushRequestJob()", null);
                // One push request is also sent immediately. The scheduled job is only the delayed
                // follow-up.
                authManager.sendPushRequest(applicationContext, authManager.requestCode,
                        new PushAuthCallback(authManager, applicationContext));
                isAuthInProgress = false;
            }

        });
        new AuthTask(config, authRequest).execute();
        return true;
    }

    /**
     * Signs the user out locally in this order: stop the foreground service, wipe preferences
     * except three flags, disable and stop collection, clear GCM prefs, broadcast the logout,
     * cancel alarms, clear tokens, close and delete the database. It then asks the server to
     * revoke.
     */
    private void revokePermissions(final Handler.Callback listener) {
        // The session token must be read here, before the preference wipe further down, because
        // the server revoke request at the end of this method is built from it.
        final String sessionToken = PreferenceStore.getInstance(getContext()).getSessionToken();
        final BackgroundCollector collector = BackgroundCollector.getInstance();
        final Context context = getContext();

        PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
        if (preferenceStore.isForegroundEnabled()) {
            Intent foregroundIntent = new Intent(context, ForegroundService.class);
            foregroundIntent.setAction("com.lorvivel.START_FOREGROUND");
            foregroundIntent.putExtra("activate_foreground", false);
            context.stopService(foregroundIntent);
        }
        // Clear data on sharedPreferences, keeping the alert and permission settings
        synchronized (PreferenceStore.LOCK) {
            boolean showLocationDialog = preferenceStore.preferences.getBoolean("SHOULD_DISPLAY_PERMISSION_LOCATION_DIALOG", true);
            boolean permissionHandled = preferenceStore.preferences.getBoolean("permission_handled", true);
            boolean sensorStateAlert = preferenceStore.preferences.getBoolean("sensor_state_alert", false);
            // The wipe happens under PreferenceStore.LOCK and is followed by resetting the cached
            // token and uid fields, so nothing is served from memory once the stored values are
            // gone. The three flags read just above are written back afterwards; when a flag was
            // absent the defaults true, true and false are written instead.
            preferenceStore.context.getSharedPreferences("lorvivel_preferences", Context.MODE_PRIVATE).edit().clear().commit();
            preferenceStore.cachedAccessToken = null;
            preferenceStore.cachedUserToken = null;
            preferenceStore.cachedAppUid = null;
            preferenceStore.preferences.edit().putBoolean("permission_handled", permissionHandled).apply();
            preferenceStore.preferences.edit().putBoolean("sensor_state_alert", sensorStateAlert).apply();
            preferenceStore.preferences.edit().putBoolean("SHOULD_DISPLAY_PERMISSION_LOCATION_DIALOG", showLocationDialog).apply();
        }
        BackgroundCollector.setCollectionEnabled(context, false);
        ScheduledJobManager jobManager = ScheduledJobManager.getInstance(context);
        // Queued requests are cancelled before the collector is stopped and the request cache is
        // cleared.
        jobManager.requestQueue.cancelAll(new CancelAllCallback(jobManager));
        collector.stop(context);
        jobManager.requestQueue.getCache().clear();

        // Clear gcm config data
        SharedPreferences preferences = context.getSharedPreferences("GCM_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.clear();
        edit.commit();

        Intent intent = new Intent("com.lorvivel.android.ACTION_USER_LOGGED_OUT");
        intent.setComponent(new ComponentName(context, LorvivelReceiver.class));
        intent.putExtra("com.lorvivel.android.AUTHORIZED_APP", context.getPackageName());
        context.sendBroadcast(intent);

        // Cancel waking alarm
        Context applicationContext = context.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            int pendingIntentFlag;
            // From Android 12 a PendingIntent must state its mutability. The flags are not part of
            // PendingIntent matching, so each cancel below still finds an alarm that was set with
            // the same action or component and request code 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntentFlag = PendingIntent.FLAG_MUTABLE;
            } else {
                pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            alarmManager.cancel(PendingIntent.getBroadcast(applicationContext, 0,
                    new Intent("com.lorvivel.android.ACTION_SYNC_RAW_DATA_POST_AUTHENTICATION"), pendingIntentFlag));
            alarmManager.cancel(PendingIntent.getBroadcast(applicationContext, 0,
                    new Intent("com.lorvivel.android.ACTION_DATA_COLLECTION_ACTIVATION_NEEDED"), pendingIntentFlag));
            alarmManager.cancel(PendingIntent.getService(applicationContext, 0,
                    new Intent(applicationContext, SyncSecondaryCollectionsIntentService.class), pendingIntentFlag));
            alarmManager.cancel(PendingIntent.getService(applicationContext, 0, new Intent(applicationContext, SyncRawDataService.class), pendingIntentFlag));
            alarmManager.cancel(PendingIntent.getService(applicationContext, 0,
                    new Intent(applicationContext, ScanVisibleAccessPointIntentService.class), pendingIntentFlag));
        }

        TokenUpdater tokenUpdater = TokenManagerHolder.get(context.getApplicationContext());
        tokenUpdater.tokenManager.clear();
        Uri uri = ContentUriBuilder.build(context);
        // The database file is deleted only when the provider reports that it has closed the
        // database.
        if (context.getContentResolver().call(uri, "CLOSE_DB", null, null).getBoolean("CLOSE_DB")) {
            // delete DB from local disk (instead of delete the tables content)
            context.deleteDatabase("lorvivel_db.db");
        }
        // The listener receives arg1 = 1 whatever the success value is. Only a not-authorized or
        // cancelled forgetMe reports 0.
        RevokeResultCallback serverCallback = new RevokeResultCallback() {
            @Override
            public void onResult(boolean success) {
                if (listener != null) {
                    Message msg = new Message();
                    msg.arg1 = 1;
                    listener.handleMessage(msg);
                }
            }
        };
        RevokeTask revokeTask = new RevokeTask(getContext());
        String appUid = getAppUid();
        Context taskContext = revokeTask.context;
        revokeTask.request = new RevokeRequest(new RequestConfig(taskContext, appUid,
                EnvironmentHolder.getEnvironment(taskContext), 3, new RevokeCallback(revokeTask, serverCallback)), sessionToken);
        revokeTask.execute();
    }

    /**
     * Feedback call to CL
     *
     * @param context   calling context.
     * @param eventName event name.
     */
    public static void sendFeedbackOnEvent(final Context context, String eventName) {

        if (context == null) {
            Objects.requireNonNull(context);
            return;
        } else if (TextUtils.isEmpty(eventName)) {
            return;
        }
        PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
        if (!preferenceStore.isAuthorized()) {
            return;
        }
        RequestConfig config = new RequestConfig(context, EnvironmentHolder.getEnvironment(context),
                1, null, new ResultListener() {

                   @Override
                   public void onResultError(String reason, Object extra) {
                       Logger.log(context, Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.CALLBACK, "LorvivelApiClient", "sendFeedbackOnEvent()", "FAILED: " + reason);
                   }

                   @Override
                   public void onResultSuccess(BaseResponseData responseData, Object tag) {
                       Logger.log(context, Logger.Level.INFO, Logger.Category.DEFAULT, Logger.Type.CALLBACK, "LorvivelApiClient", "sendFeedbackOnEvent()", "SUCCESS");
                   }
               }
        );
        new FeedbackTask(config, eventName).execute();
    }

    /**
     * A one-shot receiver that unregisters itself after the first broadcast. A missing extra is
     * read as true.
     */
    private void setBroadcastForPicker(final PickerCallback callback) {
        BroadcastReceiver pickerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean hasPicker = intent.getBooleanExtra("com.lorvivel.android.SDK_PICKER_RESULT", true);
                callback.onResult(hasPicker);
                context.unregisterReceiver(this);
            }
        };
        IntentFilter intentFilter = new IntentFilter("com.lorvivel.android.ACTION_PICKERS");
        mContext.registerReceiver(pickerReceiver, intentFilter);
    }

    /**
     * Sets user float attribute
     *
     * @param context       calling context.
     * @param propertyName  user attribute name.
     * @param propertyValue user attribute value.
     */
    public static void setUserAttribute(final Context context, final String propertyName, final float propertyValue) throws InvalidUserAttributeException {
        // setValue can throw InvalidUserAttributeException before anything is sent.
        FloatAttribute attr = new FloatAttribute();
        attr.setValue(propertyName, propertyValue);
        UserAttributeSetter.set(context, attr);
    }

    /**
     * Sets user int attribute
     *
     * @param context       calling context.
     * @param propertyName  user attribute name.
     * @param propertyValue user attribute value.
     */
    public static void setUserAttribute(final Context context, final String propertyName, final int propertyValue) throws InvalidUserAttributeException {
        IntegerAttribute attr = new IntegerAttribute();
        attr.setValue(propertyName, propertyValue);
        UserAttributeSetter.set(context, attr);
    }

    /**
     * Sets user String attribute
     *
     * @param context       calling context.
     * @param propertyName  user attribute name.
     * @param propertyValue user attribute value.
     */
    public static void setUserAttribute(final Context context, final String propertyName, final String propertyValue) throws InvalidUserAttributeException {
        StringAttribute attr = new StringAttribute();
        attr.setValue(propertyName, propertyValue);
        UserAttributeSetter.set(context, attr);
    }

    /**
     * Sets user Date attribute
     *
     * @param context       calling context.
     * @param propertyName  user attribute name.
     * @param propertyValue user attribute value.
     */
    public static void setUserAttribute(final Context context, final String propertyName, final Date propertyValue) throws InvalidUserAttributeException {
        DateAttribute attr = new DateAttribute();
        attr.setValue(propertyName, propertyValue);
        UserAttributeSetter.set(context, attr);
    }

    /**
     * Sets user Boolean attribute
     *
     * @param context       calling context.
     * @param propertyName  user attribute name.
     * @param propertyValue user attribute value.
     */
    public static void setUserAttribute(final Context context, final String propertyName, final boolean propertyValue) throws InvalidUserAttributeException {
        BooleanAttribute attr = new BooleanAttribute();
        attr.setValue(propertyName, propertyValue);
        UserAttributeSetter.set(context, attr);
    }

    /**
     * Sets user float array attribute
     *
     * @param context       calling context.
     * @param propertyName  user attribute name.
     * @param propertyValue user attribute value.
     */
    public static void setUserAttribute(final Context context, final String propertyName, final float[] propertyValue) throws InvalidUserAttributeException {
        FloatArrayAttribute attr = new FloatArrayAttribute();
        attr.setValue(propertyName, propertyValue);
        UserAttributeSetter.set(context, attr);
    }

    /**
     * Sets user Integer array attribute
     *
     * @param context       calling context.
     * @param propertyName  user attribute name.
     * @param propertyValue user attribute value.
     */
    public static void setUserAttribute(final Context context, final String propertyName, final int[] propertyValue) throws InvalidUserAttributeException {
        IntegerArrayAttribute attr = new IntegerArrayAttribute();
        attr.setValue(propertyName, propertyValue);
        UserAttributeSetter.set(context, attr);
    }

    /**
     * Sets user String array attribute
     *
     * @param context       calling context.
     * @param propertyName  user attribute name.
     * @param propertyValue user attribute value.
     */
    public static void setUserAttribute(final Context context, final String propertyName, final String[] propertyValue) throws InvalidUserAttributeException {
        StringArrayAttribute attr = new StringArrayAttribute();
        attr.setValue(propertyName, propertyValue);
        UserAttributeSetter.set(context, attr);
    }

    /**
     * Sets user Date array attribute
     *
     * @param context       calling context.
     * @param propertyName  user attribute name.
     * @param propertyValue user attribute value.
     */
    public static void setUserAttribute(final Context context, final String propertyName, final Date[] propertyValue) throws InvalidUserAttributeException {
        // Null or empty arrays are rejected before any attribute is built.
        if (propertyValue == null || propertyValue.length == 0) {
            throw new InvalidUserAttributeException("Value can't be null or empty, property: \"" + propertyName + "\"");
        }
        String[] strArray = new String[propertyValue.length];
        SimpleDateFormat formatter = new SimpleDateFormat();
        for (int i = 0; i < strArray.length; i++) {
            strArray[i] = formatter.format(propertyValue[i].getTime());
            strArray[i] = propertyValue[i].toString();
        }
        DateArrayAttribute attr = new DateArrayAttribute();
        attr.setValue(propertyName, propertyValue);
        UserAttributeSetter.set(context, attr);
    }

    /**
     * Sets user Boolean array attribute
     *
     * @param context       calling context.
     * @param propertyName  user attribute name.
     * @param propertyValue user attribute value.
     */
    public static void setUserAttribute(final Context context, final String propertyName, final boolean[] propertyValue) throws InvalidUserAttributeException {
        BooleanArrayAttribute attr = new BooleanArrayAttribute();
        attr.setValue(propertyName, propertyValue);
        UserAttributeSetter.set(context, attr);
    }

    /**
     * Runs on the TaskRunner, off the caller's thread. Rejections are checked in this order: not
     * authorized (24), duplicate identifier when subscribing (40), blacklisted event (11), webhook
     * method without a webhookId (18). After that the request is sent, and a RemoteException while
     * sending reports code 4.
     */
    private void subscribeAux(
            final String eventName,
            final String eventIdentifier,
            final com.lorvivel.sdk.service.SubscriptionRequestCallbacks callbacks,
            final String webhookId,
            final SubscriptionMethod method,
            final boolean isSubscribe
    ) {
        TaskRunner.getInstance().execute(mContext, "subscribeAux", new Runnable() {
            @Override
            public void run() {
                final PreferenceStore preferenceStore = PreferenceStore.getInstance(mContext);
                if (!preferenceStore.isAuthorized()) {
                    // Like the other failures in this method, this one is posted to the main
                    // looper.
                    if (callbacks != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callbacks.onFailure(eventName, new Bundle(), 24);
                            }
                        });
                    }
                    return;
                }
                // Duplicates are checked only when subscribing. The check compares the stored
                // identifiers for this event and app uid against eventIdentifier using equals on
                // the stored value, so a null eventIdentifier never counts as a duplicate.
                if (isSubscribe) {
                    SubscriptionDatabase interactor = SubscriptionDatabase.getInstance();
                    List<String> identifiers = interactor.getIdentifiers(mContext, eventName, getAppUid());
                    if (identifiers.size() > 0) {
                        for (String identifierFor : identifiers) {
                            if (identifierFor.equals(eventIdentifier)) {
                                if (callbacks != null) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callbacks.onFailure(eventName, new Bundle(), 40);
                                        }
                                    });
                                }
                                return;
                            }
                        }
                    }
                }
                PreferenceStore preferenceStore1 = PreferenceStore.getInstance(mContext);
                // The blacklist entry is looked up from the key prefix plus the event name. A
                // missing entry counts as not blacklisted.
                if (StringUtils.getBoolean("KEY_SUBSCRIPTION_BLACK_LIST_", eventName, preferenceStore1.preferences, false)) {
                    if (callbacks != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callbacks.onFailure(eventName, new Bundle(), 11);
                            }
                        });
                    }
                    return;
                }
                // Only the ALL and WEBHOOK methods need a webhookId. PUSH with an empty webhookId
                // goes ahead.
                if (TextUtils.isEmpty(webhookId) &&
                        (SubscriptionMethod.ALL.equals(method) || SubscriptionMethod.WEBHOOK.equals(method))) {
                    final Bundle resultData = new Bundle();
                    resultData.putString("result", "Invalid method - " + method.name() + ", webhookId not defined");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                         @Override
                         public void run() {
                             if (callbacks != null) {
                                 callbacks.onFailure(eventName, resultData, 18);
                             }
                         }
                     });
                    return;
                }
                SubscriptionRequest.Builder builder;
                // When no identifier is given, the event name is used as the identifier as well.
                if (!TextUtils.isEmpty(eventIdentifier)) {
                    builder = new SubscriptionRequest.Builder(eventIdentifier, eventName,
                            isSubscribe ? "com.lorvivel.android.ACTION_REGISTER_EVENT" :
                                    "com.lorvivel.android.ACTION_UNREGISTER_EVENT",
                            "Sample usage description for " + eventName, method, webhookId, getAppUid());

                } else {
                    builder = new SubscriptionRequest.Builder(eventName, eventName,
                            isSubscribe ? "com.lorvivel.android.ACTION_REGISTER_EVENT" :
                                    "com.lorvivel.android.ACTION_UNREGISTER_EVENT",
                            "Sample usage description for " + eventName, method, webhookId, getAppUid());

                }
                SubscriptionRequest request = builder.build();
                try {
                    SdkState.getInstance();

                    SubscriptionRequester service = new SubscriptionRequester(getContext());
                    service.execute(request, createRequestCallbackStub(callbacks));
                } catch (RemoteException e) {
                    e.printStackTrace();
                    if (callbacks != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callbacks.onFailure(eventName,
                                        new Bundle(), 4);
                            }
                        });
                    }
                }
            }
        });


    }

    /**
     * Picks WEBHOOK when a webhookId is present and PUSH otherwise.
     */
    private void subscribeAux(String event, String identifier,
                              com.lorvivel.sdk.service.SubscriptionRequestCallbacks callbacks, String webhookId, boolean isSubscribe) {
        subscribeAux(event, identifier, callbacks, webhookId, !TextUtils.isEmpty(webhookId) ? SubscriptionMethod.WEBHOOK : SubscriptionMethod.PUSH, isSubscribe);
    }

    /**
     * Runs only while "KRTEA" is absent, an access token exists and the user is authorized. The
     * token is refreshed only when the token manager reports it as invalid.
     */
    private void updateTokenIfNeeded(final Context context) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
        if (!preferenceStore.preferences.contains("KRTEA") &&
                (!TextUtils.isEmpty(preferenceStore.getAccessToken()) &&
                        PreferenceStore.getInstance(context).isAuthorized())) {
            TokenUpdater tokenUpdater = TokenManagerHolder.get(context.getApplicationContext());
            if (!tokenUpdater.tokenManager.isValid()) {
                tokenUpdater.tokenManager.refresh();
            }
        }
    }

    /**
     * Checks run in a fixed order: callback present, then device, SDK level, app uid, no existing
     * token, external id, and finally auth not already in progress. A null callback returns false
     * and reports nothing. The in-progress flag is set only after every check has passed, so a
     * rejected call never blocks a later one.
     */
    private boolean validateAuthentication(BaseAuthenticateCallBack callback, String externalId) {
        if (callback == null) {
            // without a callback from caller - do not start the auth process.
            return false;
        } else if (!validateDevice(mContext.getApplicationContext())) {
            callback.onFailure(26);
            return false;
        }

        if (!isValidSDKLevel()) {
            callback.onFailure(32);
            return false;
        } else if (TextUtils.isEmpty(getAppUid())) {
            callback.onFailure(36);
            return false;
        } else if (!TextUtils.isEmpty(PreferenceStore.getInstance(getContext()).getTokenForUid(getAppUid()))) {
            mAuthManager.onStateChanged(AuthenticationState.Authenticated);
            callback.onFailure(37);
            return false;
        }
        ExternalIDValidator validator = new ExternalIDValidator();
        boolean externalIdValid = validator.isValid(externalId);
        // An empty external id is accepted. Only a non-empty id has to pass the validator.
        if (!TextUtils.isEmpty(externalId) && !externalIdValid) {
            SDKUtils.errorCodeToString(27);
            callback.onFailure(27);
            return false;
        }
        if (isAuthInProgress) {
            callback.onFailure(19);
            return false;
        }
        isAuthInProgress = true;
        return true;
    }

    /**
     * Emulators pass without a feature check. A real device needs both the Bluetooth and the
     * location system features.
     */
    private static boolean validateDevice(Context context) {
        if (isEmulator()) {
            return true;
        }
        PackageManager pm = context.getPackageManager();
        boolean hasBluetooth = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
        boolean hasGps = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION);
        return hasBluetooth & hasGps;
    }

    /**
     * Returns false when validation fails or the push token is empty. Otherwise it returns true
     * once the background work has started.
     */
    public boolean authenticate(final AnonymousAuthenticationRequest authenticationRequest, final AnonymousAuthenticateCallBack anonymousAuthenticateCallBack) {
        final String externalId = authenticationRequest.getExternalId();
        if (!validateAuthentication(anonymousAuthenticateCallBack, externalId)) {
            return false;
        }
        PreferenceStore preferenceStore = PreferenceStore.getInstance(getContext().getApplicationContext());
        // commit writes synchronously, so the flag is on disk before the background thread starts.
        preferenceStore.preferences.edit().putBoolean("INIT_NATIVE_LIBS", true).commit();
        final String pushToken = authenticationRequest.getInstanceIdToken();
        if (TextUtils.isEmpty(pushToken)) {
            isAuthInProgress = false;
            anonymousAuthenticateCallBack.onFailure(15);
            return false;
        }
        // 1 = push token
        AppCredentialStore credentialStore = new AppCredentialStore();
        // The push token is stored before any database or network work begins.
        credentialStore.store(mContext, pushToken, 1);

        // Database setup, the content provider call and the route lookup all run on a new thread,
        // so the caller gets true back before any of them finishes. The outcome arrives only
        // through the callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DatabaseInitializer.initialize(getContext());
                Context dbContext = getContext();
                Bundle result = dbContext.getContentResolver().call(ContentUriBuilder.build(dbContext), "INIT_DB", null, null);
                if (result != null) {
                    result.getBoolean("INIT_DB", false);
                }
                // always resolve the environment again
                EnvironmentHolder.resolver = null;
                Context context = getContext();
                if (EnvironmentHolder.resolver == null) {
                    EnvironmentHolder.resolver = EnvironmentResolver.resolve(context);
                }
                // When a route lookup is required, processAuth runs only from onRouteReceived. A
                // failed lookup reports code 29 and sends no auth request.
                if (EnvironmentHolder.resolver.routeRequired) {
                    EnvironmentResolver environmentResolver = new EnvironmentResolver(getContext());
                    final String appUid = getAppUid();
                    RouteCallback callback = new RouteCallback() {
                        @Override
                        public void onRouteFailed(int reason, String url) {
                            anonymousAuthenticateCallBack.onFailure(29);
                            isAuthInProgress = false;
                        }

                        @Override
                        public void onRouteReceived(RouteResponse route) {
                            processAuth(authenticationRequest, pushToken, anonymousAuthenticateCallBack, externalId);
                        }
                    };
                    LorvivelEnvironmentType environmentType = EnvironmentResolver.resolve(environmentResolver.context).environmentType;
                    String url = (LorvivelEnvironmentType.PRODUCTION == environmentType ? "https://discover.sdk.example?uid="
                            : "https://discover-staging.sdk.example?uid=") + appUid;
                    environmentResolver.routeCallback = callback;
                    HttpRequest request = new HttpRequest();
                    request.url = url;
                    request.method = 0;
                    request.environmentType = environmentResolver.environmentType;
                    request.routeRequired = environmentResolver.routeRequired;
                    // The url is always non-empty here and the method is 0, so neither of the two
                    // checks below can throw for this request.
                    if (TextUtils.isEmpty(url)) {
                        throw new IllegalArgumentException("Missing url");
                    }
                    if (request.method == -1) {
                        throw new IllegalArgumentException("Invalid HTTP method(POST, GET, etc...");
                    }
                    HttpExecutor.execute(environmentResolver.context, request);
                } else {
                    processAuth(authenticationRequest, pushToken, anonymousAuthenticateCallBack, externalId);
                }
            }
        }).start();

        return true;
    }

    public void enableLorvivelHandlePermissions(boolean enableWarnings) {
        final PreferenceStore preferenceStore = PreferenceStore.getInstance(mContext);
        preferenceStore.preferences.edit().putBoolean("LORVIVEL_HANDLES_STATE_ALERT", enableWarnings).apply();
        SdkState.getInstance();
        getMethodName();
    }

    public void enableLorvivelHandleSensorsState(boolean enableWarnings) {
        final PreferenceStore preferenceStore = PreferenceStore.getInstance(mContext);
        preferenceStore.preferences.edit().putBoolean("sensor_state_alert", enableWarnings).apply();
        SdkState.getInstance();
        getMethodName();
    }

    public void forgetMe(final Handler.Callback listener) {
        forgetMe(null, false, listener);
    }

    /**
     * If the user is not authorized, the listener receives arg1 = 0 right away, so it must not be
     * null in that case. If a dialog is requested but no activity is given, the method returns
     * without calling the listener. Otherwise a completed revoke later reports arg1 = 1 through
     * the revoke callback.
     */
    public void forgetMe(final Activity activity, final boolean displayPermissionsAlert, final Handler.Callback listener) {
        final PreferenceStore preferenceStore = PreferenceStore.getInstance(mContext);

        if (!preferenceStore.isAuthorized()) {
            getMethodName();
            Message msg = new Message();
            msg.arg1 = 0;
            listener.handleMessage(msg);
            return;
        }
        if (displayPermissionsAlert && activity == null) {
            return;
        }
        SdkState.getInstance();
        getMethodName();

        if (!displayPermissionsAlert) {
            this.revokePermissions(listener);

            try {
                Class.forName("com.talsanix.core.Placer");
            } catch (ClassNotFoundException e) {
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(true);
            builder.setTitle(mContext.getString(R.string.lorvivel_sdk_forget_me_title));
            builder.setMessage(mContext.getString(R.string.lorvivel_sdk_forget_me_text));
            builder.setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                SdkState.getInstance();

                                // Confirming the dialog also stops CommandService and resets the
                                // auth state. The path without a dialog does neither of these.
                                LorvivelApiClient.this.revokePermissions(listener);
                                // Stop service
                                Intent stopIntent = new Intent(mContext, CommandService.class);
                                mContext.stopService(stopIntent);
                                if (mAuthManager != null) {
                                    mAuthManager.onStateChanged(AuthenticationState.NotAuthenticated);
                                }
                        }

                    });
            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling the dialog triggers the cancel listener below. Pressing "no" and
                    // dismissing with back both report arg1 = 0.
                    dialog.cancel();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (listener != null) {
                        Message msg = new Message();
                        msg.arg1 = 0;
                        listener.handleMessage(msg);
                    }
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public AuthenticationState getAnonymousAuthenticationState() {
        return mAuthManager.state;
    }

    @Override
    public String getAppSecret() {
        return super.getAppSecret();
    }

    @Override
    public String getAppUid() {
        return super.getAppUid();
    }

    @Override
    public Context getContext() {
        return super.getContext();
    }

    /**
     * Failure checks run in order: not authorized (24), no connectivity (3), no valid token (41).
     * A sync is triggered before the request is sent.
     */
    public void getDailySummary(long timeStamp, DailySummaryCallbacks callback) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(mContext);
        if (!preferenceStore.isAuthorized()) {
            Bundle resultData = new Bundle();
            callback.onFailure(resultData, 24);
            getMethodName();
            return;
        }
        SdkState.getInstance();
        getMethodName();
        DailySummaryTask task = new DailySummaryTask(getContext());
        String appUid = getAppUid();
        if (!AppInfoUtil.isConnected(task.context)) {
            callback.onFailure(new Bundle(), 3);
        } else if (!task.hasValidToken()) {
            callback.onFailure(new Bundle(), 41);
        } else {
            SyncTrigger.sync(task.context, true, SyncSource.ApiServices, null);
            Context taskContext = task.context;
            task.request = new DailySummaryRequest(new RequestConfig(taskContext, appUid,
                    EnvironmentHolder.getEnvironment(taskContext), 0, new DailySummaryCallbackAdapter(task, callback)),
                    DateFormatUtils.format(timeStamp, "yyyy-MM-dd"));
            task.execute();
        }
    }

    /**
     * Returns null when not authorized and an empty list when the query fails. If a row fails to
     * read, the rows read so far are returned. The cursor is closed on every path that opened one.
     */
    public ArrayList<Capability> getKnownCapabilities() {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(mContext);
        Cursor cursor = null;
        if (!preferenceStore.isAuthorized()) {
            getMethodName();
            return null;
        }
        SdkState.getInstance();
        getMethodName();
        DbProviderHelper.getInstance();
        Context context = mContext;
        ArrayList<Capability> capabilities = new ArrayList<>();
        if (TextUtils.isEmpty("capabilities")) {
            Logger.log(context, Logger.Level.ERROR, Logger.Category.DATABASE, Logger.Type.DEFAULT, "DBProviderHelper",
                    "query()", "Params or table name cannot be empty, query is ignored");
        } else {
            Uri uri = ContentUriBuilder.buildTableUri(context, "capabilities", null, null, null);
            try {
                cursor = context.getContentResolver().query(uri, null, null, null, null);
            } catch (IllegalArgumentException e) {
                Logger.log(context, Logger.Level.ERROR, Logger.Category.DATABASE, "DBProviderHelper", "query", e);
            }
        }
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    capabilities.add(new Capability(cursor.getString(cursor.getColumnIndex("lorvivel_id")),
                            cursor.getString(cursor.getColumnIndex("name")),
                            cursor.getString(cursor.getColumnIndex("column_display_name")),
                            cursor.getString(cursor.getColumnIndex("column_description")),
                            cursor.getString(cursor.getColumnIndex("image_ur"))));
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return capabilities;
    }

    public String getSdkVersion() {
        SdkState.getInstance();
        return "5.6.27";
    }

    /**
     * Start and end are each formatted as a "yyyy-MM-dd" day, so any time of day within them is
     * dropped.
     */
    public void getSleepProfile(final long startDate, final long endDate, final SleepProfileCallbacks callback) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(mContext);
        if (!preferenceStore.isAuthorized()) {
            Bundle resultData = new Bundle();
            callback.onFailure(resultData, 24);
            getMethodName();
            return;
        }
        SdkState.getInstance();
        getMethodName();
        SleepProfileTask task = new SleepProfileTask(getContext());
        String appUid = getAppUid();
        if (!AppInfoUtil.isConnected(task.context)) {
            callback.onFailure(new Bundle(), 3);
        } else if (!task.hasValidToken()) {
            callback.onFailure(new Bundle(), 41);
        } else {
            SyncTrigger.sync(task.context, true, SyncSource.ApiServices, null);
            Context taskContext = task.context;
            task.request = new SleepProfileRequest(new RequestConfig(taskContext, appUid,
                    EnvironmentHolder.getEnvironment(taskContext), 0, new SleepProfileCallbackAdapter(task, callback)),
                    DateFormatUtils.format(startDate, "yyyy-MM-dd"), DateFormatUtils.format(endDate, "yyyy-MM-dd"));
            task.execute();
        }
    }

    /**
     * Success and failure from the task arrive through the binder stub on the main looper. An
     * exception while starting the task reports code 4, also on the main looper.
     */
    public void getSubscriptions(final GetSubscriptionsCallbacks callbacks) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(mContext);
        if (!preferenceStore.isAuthorized()) {
            getMethodName();
            callbacks.onFailure(new Bundle(), 24);
            return;
        }
        try {
            SdkState.getInstance();
            getMethodName();
            SubscriptionsTask task = new SubscriptionsTask(getContext());
            task.execute(createGetSubscriptionsCallbackStub(callbacks), getAppUid());
        } catch (Exception e) {
            e.printStackTrace();
            if (callbacks != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onFailure(new Bundle(), 4);
                    }
                });
            }
        }
    }

    /**
     * Returns null when not authorized or when no app uid is set.
     */
    public String getUserAccessToken() {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(mContext);
        if (!preferenceStore.isAuthorized()) {
            getMethodName();
            return null;
        }
        if (!TextUtils.isEmpty(getAppUid())) {
            return PreferenceStore.getInstance(mContext).getTokenForUid(getAppUid());
        }
        return null;
    }

    /**
     * Uses the same failure order as getDailySummary, but triggers no sync before the request.
     */
    public void getUserDetails(UserDetailsCallbacks callback) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(mContext);
        if (!preferenceStore.isAuthorized()) {
            getMethodName();
            Bundle resultData = new Bundle();
            callback.onFailure(resultData, 24);
            return;
        }
        SdkState.getInstance();
        getMethodName();
        UserDetailsTask task = new UserDetailsTask(getContext());
        String appUid = getAppUid();
        if (!AppInfoUtil.isConnected(task.context)) {
            callback.onFailure(new Bundle(), 3);
        } else if (!task.hasValidToken()) {
            callback.onFailure(new Bundle(), 41);
        } else {
            Context taskContext = task.context;
            task.request = new UserDetailsRequest(new RequestConfig(taskContext, appUid,
                    EnvironmentHolder.getEnvironment(taskContext), 0, new UserDetailsCallbackAdapter(task, callback)));
            task.execute();
        }
    }

    /**
     * Non-positive timestamps are rejected with code 38. The value is divided by 1000 using
     * integer division, so 1234567 becomes 1234.
     */
    public void getUserSituation(SituationCallbacks callback, long timeStamp) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(mContext);
        if (!preferenceStore.isAuthorized()) {
            Bundle resultData = new Bundle();
            callback.onFailure(resultData, 24);
            getMethodName();
            return;
        } else if (timeStamp <= 0) {
            Bundle resultData = new Bundle();
            callback.onFailure(resultData, 38);
            return;
        }
        SdkState.getInstance();
        getMethodName();
        SituationTask task = new SituationTask(getContext());
        TimeRange timeRange = new TimeRange(timeStamp / 1000, true);
        String appUid = getAppUid();
        if (!AppInfoUtil.isConnected(task.context)) {
            callback.onFailure(new Bundle(), 3);
        } else if (!task.hasValidToken()) {
            callback.onFailure(new Bundle(), 41);
        } else {
            SyncTrigger.sync(task.context, true, SyncSource.ApiServices, null);
            Context taskContext = task.context;
            task.request = new SituationRequest(new RequestConfig(taskContext, appUid,
                    EnvironmentHolder.getEnvironment(taskContext), 0, new SituationCallbackAdapter(task, callback)), timeRange);
            task.execute();
        }
    }

    public boolean isAuthInProgress() {
        return isAuthInProgress;
    }

    public boolean isDeviceSupported() {
        if (validateDevice(mContext.getApplicationContext())) {
            return isValidSDKLevel();
        }
        return false;
    }

    public boolean isLoggedIn() {
        return PreferenceStore.getInstance(getContext()).isAuthorized();
    }

    /**
     * There is a single listener slot, so registering a listener replaces the previous one.
     */
    public void registerAuthStateListener(AnonymousAuthenticationStateListener anonymousAuthenticationStateListener) {
        mAuthManager.listener = anonymousAuthenticationStateListener;
    }

    /**
     * With an empty registrationId, the id is only stored and nothing else happens. A resultCode
     * of 0 is ConnectionResult.SUCCESS. The id is sent only when it differs, ignoring case, from
     * the last synced id, and it is marked as synced right after register is called.
     */
    @Deprecated
    public void registerFirebaseToken(final Activity activity, String registrationId) {
        AppCredentialStore credentialStore = new AppCredentialStore();
        credentialStore.store(activity.getApplicationContext(), registrationId, 1);
        GcmRegistrationUtils gcmRegistrationUtils = new GcmRegistrationUtils();
        gcmRegistrationUtils.registrationId = registrationId;
        // First check if pushToken is not empty
        if (!TextUtils.isEmpty(registrationId)) {
            // Check if Google Play Services is installed
            boolean hasPlayServices = false;
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
            // Everything OK - can use registration id
            if (resultCode == ConnectionResult.SUCCESS) {
                hasPlayServices = true;
            } else if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        52).show();
            }
            if (hasPlayServices) {
                if (TextUtils.isEmpty(gcmRegistrationUtils.registrationId)) {
                    gcmRegistrationUtils.registrationId = gcmRegistrationUtils.getRegistrationId(activity);
                }
                if (TextUtils.isEmpty(gcmRegistrationUtils.registrationId)) {
                    new GcmRegistrationTask(gcmRegistrationUtils, "", activity.getApplicationContext()).execute(null, null, null);
                } else {
                    final String propertySubmitToServer = "PROPERTY_LAST_REGISTRATION_ID_SYNCED_WITH_SERVER";
                    final SharedPreferences sharedPreferences = activity.getSharedPreferences("GCM_PREFS", Context.MODE_PRIVATE);
                    final String lastRegistrationIdSubmittedToServer = sharedPreferences.getString(propertySubmitToServer, null);
                    if (TextUtils.isEmpty(lastRegistrationIdSubmittedToServer) ||
                            !gcmRegistrationUtils.registrationId.equalsIgnoreCase(lastRegistrationIdSubmittedToServer)) {
                        //Send new push reg id to the backend

                        // call to register
                        gcmRegistrationUtils.register(activity, gcmRegistrationUtils.registrationId);
                        // save as submitted
                        gcmRegistrationUtils.markSynced(activity);
                    }
                }
            }
        }
    }

    /**
     * With an empty registrationId, the id is only stored. This method never writes the
     * last-synced key itself. When the id differs from that key, ignoring case, it saves the id
     * together with the current app version and broadcasts the update.
     */
    public void registerFirebaseToken(String registrationId) {
        AppCredentialStore credentialStore = new AppCredentialStore();
        credentialStore.store(getContext(), registrationId, 1);
        Context context = mContext.getApplicationContext();
        // First check if pushToken is not empty
        if (!TextUtils.isEmpty(registrationId)) {
            String token = "";

            if (!TextUtils.isEmpty(registrationId)) {
                token = registrationId;
            } else {
                final SharedPreferences prefs = context.getSharedPreferences(
                        "GCM_PREFS", Context.MODE_PRIVATE);
                String storedRegistrationId = prefs.getString("PROPERTY_REG_ID", "");
                // Check if app was updated; if so, it must clear the registration ID
                // since the existing regID is not guaranteed to work with the new
                // app version.
                if (storedRegistrationId.isEmpty()
                        || prefs.getInt("PROPERTY_APP_VERSION", Integer.MIN_VALUE) != GcmRegistrationUtils.getAppVersion(context)) {
                    token = "";
                } else {
                    token = storedRegistrationId;
                }
            }
            final SharedPreferences sharedPreferences = context.getSharedPreferences("GCM_PREFS", Context.MODE_PRIVATE);
            final String lastRegistrationIdSubmittedToServer = sharedPreferences.getString("PROPERTY_LAST_REGISTRATION_ID_SYNCED_WITH_SERVER", null);
            if (TextUtils.isEmpty(lastRegistrationIdSubmittedToServer) ||
                    !token.equalsIgnoreCase(lastRegistrationIdSubmittedToServer)) {
                //Send new push reg id to the backend

                final String propertyRegId = "PROPERTY_REG_ID";
                final SharedPreferences prefs = context.getSharedPreferences("GCM_PREFS", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(propertyRegId, token);
                int appVersion = GcmRegistrationUtils.getAppVersion(context);
                final String propertyAppVersion = "PROPERTY_APP_VERSION";
                editor.putInt(propertyAppVersion, appVersion);
                editor.commit();

                Intent intent = new Intent("com.lorvivel.android.ACTION_GCM_REGISTRATION_ID_UPDATED");
                intent.putExtra("com.lorvivel.android.EXTRA_REGISTRATION_ID", token);
                intent.setComponent(new ComponentName(context, LorvivelReceiver.class));
                intent.putExtra("com.lorvivel.android.AUTHORIZED_APP", context.getPackageName());
                context.sendBroadcast(intent);
            }
        }
    }

    public void removeSubscription(String eventName, String identifier, SubscriptionMethod method, com.lorvivel.sdk.service.SubscriptionRequestCallbacks callbacks) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(mContext);
        if (!preferenceStore.isAuthorized()) {
            callbacks.onFailure(eventName, new Bundle(), 24);
            getMethodName();
            return;
        }
        subscribeAux(eventName, identifier, callbacks, null, method, false);
    }

    public void removeSubscription(String url, String identifier, com.lorvivel.sdk.service.SubscriptionRequestCallbacks callbacks) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(mContext);
        if (!preferenceStore.isAuthorized()) {
            getMethodName();
            callbacks.onFailure(url, new Bundle(), 24);
            return;
        }
        subscribeAux(url, identifier, callbacks, null, false);
    }

    /**
     * intentFilter is passed on as the identifier, and state is ignored.
     */
    public void removeSubscription(String eventName, String intentFilter, boolean state, com.lorvivel.sdk.service.SubscriptionRequestCallbacks callbacks) {
        removeSubscription(eventName, intentFilter, callbacks);
    }

    public void sendFeedbackOnEvent(String eventName, boolean isAddEvent) {
        if (TextUtils.isEmpty(eventName)) {
            getMethodName();
            return;
        } else if (!PreferenceStore.getInstance(mContext).isAuthorized()) {
            getMethodName();
            return;
        }
        SdkState.getInstance();
        getMethodName();

        Context context = mContext;
        RequestConfig config = new RequestConfig(context, EnvironmentHolder.getEnvironment(context),
                1, null, new ResultListener() {
            @Override
            public void onResultError(String errorDescription, Object extra) {
                Context context = mContext;
                Logger.Level level = Logger.Level.ERROR;
                Logger.Category category = Logger.Category.DEFAULT;
                Logger.Type type = Logger.Type.CALLBACK;
                Logger.log(context, level, category, type, "LorvivelApiClient", "sendFeedbackOnEvent()", "FAILED: " + errorDescription);
            }

            @Override
            public void onResultSuccess(BaseResponseData responseData, Object extra) {
                Context context = mContext;
                Logger.Level level = Logger.Level.INFO;
                Logger.Category category = Logger.Category.DEFAULT;
                Logger.Type type = Logger.Type.CALLBACK;
                Logger.log(context, level, category, type, "LorvivelApiClient", "sendFeedbackOnEvent()", "SUCCESS");
            }
        });
        new FeedbackTask(config, eventName, isAddEvent).execute();
    }

    public void setAccessTokenReceiver(Context context, Class<?> clazz) {
        final PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
        String value = context.getPackageName() + '@' + clazz.getName();
        String encrypted = preferenceStore.encryptor.encrypt(value);
        preferenceStore.preferences.edit().putString("KATR", encrypted).apply();
    }

    /**
     * The secret is stored even when it is empty.
     */
    @Override
    public void setAppSecret(String user_app_secret) {
        AppCredentialStore credentialStore = new AppCredentialStore();
        credentialStore.store(mContext, user_app_secret, 3);
        super.setAppSecret(user_app_secret);
    }

    /**
     * An empty uid is ignored and the previous uid is kept. A non-empty uid is stored and triggers
     * the token check before the base class takes it.
     */
    @Override
    public void setAppUid(String user_app_uid) {
        if (!TextUtils.isEmpty(user_app_uid)) {
            AppCredentialStore credentialStore = new AppCredentialStore();
            credentialStore.store(getContext(), user_app_uid, 2);
            updateTokenIfNeeded(mContext);
            super.setAppUid(user_app_uid);
        }
    }

    /**
     * Requires a logged-in user. Unlike authenticate, an empty id is not let through here; it must
     * pass the validator. The update itself runs through CommandService.
     */
    public boolean setExternalId(String externalId) {
        if (!isLoggedIn()) {
            return false;
        }
        ExternalIDValidator externalIDValidator = new ExternalIDValidator();
        boolean isValid = externalIDValidator.isValid(externalId);
        if (!isValid) {
            SDKUtils.errorCodeToString(27);
            return false;
        }
        Intent updateIntent = new Intent(mContext, CommandService.class);
        updateIntent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 63);
        updateIntent.putExtra("EXTRA_EXTERNAL_ID", externalId);
        CommandExecutor.execute(mContext.getApplicationContext(), updateIntent);
        return true;
    }

    /**
     * Start and end both take the current time in seconds, so the window is zero length. They can
     * differ by one second if the clock ticks between the two reads.
     */
    public void simulateAnEvent(String eventName, SimulateEventCallBack simulateEventCallBack) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(mContext);
        if (!preferenceStore.isAuthorized()) {
            getMethodName();
            simulateEventCallBack.onFailure(eventName, "User must be logged in before trying to simulate an event");
            return;
        }
        long startTime = LorvivelTimeStampUtil.getInstance().getTime(mContext) / 1000L;
        long endTime = LorvivelTimeStampUtil.getInstance().getTime(mContext) / 1000L;

        SimulateEventTask simulationEventTask = new SimulateEventTask(startTime, endTime, eventName, simulateEventCallBack);
        simulationEventTask.execute(mContext, new JSONObject());
    }

    public void simulateAnEvent(String eventName, JSONObject params, SimulateEventCallBack simulateEventCallBack) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(mContext);
        if (!preferenceStore.isAuthorized()) {
            getMethodName();
            simulateEventCallBack.onFailure(eventName, "User must be logged in before trying to simulate an event");
            return;
        }
        long startTime = LorvivelTimeStampUtil.getInstance().getTime(mContext) / 1000L;
        long endTime = LorvivelTimeStampUtil.getInstance().getTime(mContext) / 1000L;

        SimulateEventTask simulationEventTask = new SimulateEventTask(startTime, endTime, eventName, simulateEventCallBack);
        simulationEventTask.execute(mContext, params);
    }

    /**
     * The preference is always saved, but the foreground change is applied now only when the user
     * is authorized.
     */
    public void startLorvivelForeground(boolean enable) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(mContext);
        if (preferenceStore.isAuthorized()) {
            AppInfoUtil.setForeground(enable, mContext);
        }
        PreferenceStore.getInstance(getContext()).preferences.edit().putBoolean("lorvivel_as_foreground", enable).apply();
    }

    /**
     * Reports code 24 when not authorized, while the webhook overload below reports 7 for the same
     * case.
     */
    public void subscribeToEvent(
            String eventName,
            String eventIdentifier,
            SubscriptionMethod subscriptionMethod,
            com.lorvivel.sdk.service.SubscriptionRequestCallbacks callbacks
    ) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(mContext);
        if (!preferenceStore.isAuthorized()) {
            Bundle resultData = new Bundle();
            resultData.putString("result", "User isn't logged in, " + getMethodName() + " can't be initiated.");
            callbacks.onFailure(eventName, resultData, 24);
            getMethodName();
            return;
        }
        subscribeAux(eventName, eventIdentifier, callbacks, null, subscriptionMethod, true);
    }

    public void subscribeToEvent(
            String eventName,
            String eventIdentifier,
            SubscriptionMethod subscriptionMethod,
            String webhookId,
            com.lorvivel.sdk.service.SubscriptionRequestCallbacks callbacks
    ) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(mContext);
        if (!preferenceStore.isAuthorized()) {
            Bundle resultData = new Bundle();
            resultData.putString("result", "User isn't logged in, " + getMethodName() + " can't be initiated.");
            callbacks.onFailure(eventName, resultData, 7);
            getMethodName();
            return;
        }
        subscribeAux(eventName, eventIdentifier, callbacks, webhookId, subscriptionMethod, true);
    }

    /**
     * Subscribes with the PUSH method and no webhook.
     */
    public void subscribeToEvent(String eventName, String lorvivelEventId, com.lorvivel.sdk.service.SubscriptionRequestCallbacks callbacks) {
        subscribeToEvent(eventName, lorvivelEventId, SubscriptionMethod.PUSH, null, callbacks);
    }

    /**
     * Subscribes with the WEBHOOK method. An empty webhookId later fails with code 18 in
     * subscribeAux.
     */
    public void subscribeToEvent(String eventName, String lorvivelEventId, String webhookId, com.lorvivel.sdk.service.SubscriptionRequestCallbacks callbacks) {
        subscribeToEvent(eventName, lorvivelEventId, SubscriptionMethod.WEBHOOK, webhookId, callbacks);
    }

    /**
     * hasSubUid is ignored.
     */
    @Deprecated
    public void subscribeToEvent(String eventName, String lorvivelEventId, boolean hasSubUid, com.lorvivel.sdk.service.SubscriptionRequestCallbacks callbacks) {
        subscribeToEvent(eventName, lorvivelEventId, callbacks);
    }

    public void unregisterAuthStateListener() {
        mAuthManager.listener = null;
    }
}
