package com.lorvivel.wtf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.service.StopCustomStepDetectorServiceWithWakeLock;
import com.lorvivel.android.utils.AppInfoUtil;
import com.lorvivel.android.service.DeviceIdleService;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.data.foreground.ForegroundService;
import com.lorvivel.resources.authentication.AnonymousAuthenticationStateListener;

/**
 * The SDK's background data collection: switched on at authentication and off at sign-out, started
 * and stopped with the app. What it collects comes from the device's sensors, which this build
 * does not read.
 */
public final class BackgroundCollector {

    private static final BackgroundCollector INSTANCE = new BackgroundCollector();

    /** Reports the crashes the SDK's crash handler sees. */
    public ErrorReporter errorReporter;

    /** Ends the jobs whose work the SDK's services carry out; made when the collector first starts. */
    public ScheduledJobManager jobManager;

    private BackgroundCollector() {
    }

    public static BackgroundCollector getInstance() {
        return INSTANCE;
    }

    /**
     * Schedules the collector's job with that id, 802160640 (the custom step detector's stop), to
     * run in fifteen minutes; scheduling it again replaces the pending one.
     */
    public void scheduleJob(Context context, int jobId, PersistableBundle extras) {
        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(context, StopCustomStepDetectorServiceWithWakeLock.class))
                .setMinimumLatency(Consts.fifteenMinutesDelay);
        if (extras != null) {
            builder.setExtras(extras);
        }
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(builder.build());
    }

    /** Switches collection on or off (read back by PreferenceStore.isDataCollectionActive). */
    public static void setCollectionEnabled(Context context, boolean enabled) {
        AppInfoUtil.setDataCollectionActive(enabled, context);
    }

    /** Starts collecting when collection is switched on. */
    public void start(Context context) {
        jobManager = ScheduledJobManager.getInstance(context);
        if (PreferenceStore.getInstance(context).isDataCollectionActive()) {
            Logger.log(context, Logger.Level.INFO, Logger.Category.DATA, Logger.Type.DEFAULT, "BackgroundCollector", "start()", null);
        }
    }

    public void stop(Context context) {
        Logger.log(context, Logger.Level.INFO, Logger.Category.DATA, Logger.Type.DEFAULT, "BackgroundCollector", "stop()", null);
    }

    /** An app (by its id) finished authentication: collection starts. */
    public void onAuthenticationComplete(Context context, String appId) {
        start(context);
    }

    /** The user's tokens arrived: collection is switched on and starts. */
    public void onAuthenticated(Context context, AnonymousAuthenticationStateListener listener) {
        setCollectionEnabled(context, true);
        start(context);
    }

    /** Collects once now, when collection is switched on. */
    public void collect(Context context) {
        start(context);
    }

    /** The SDK's service that watches the network connection (not part of this build). */
    public Intent getInternetConnectivityServiceIntent(Context context) {
        return new Intent().setClassName(context, "com.lorvivel.android.service.InternetConnectivityService");
    }

    /** The foreground service, to run while the SDK's foreground setting is on. */
    public Intent getForegroundServiceIntent(Context context) {
        return new Intent(context, ForegroundService.class).setAction("com.lorvivel.START_FOREGROUND")
                .putExtra("activate_foreground", PreferenceStore.getInstance(context).isForegroundEnabled());
    }

    public Intent getDeviceIdleServiceIntent(Context context) {
        return new Intent(context, DeviceIdleService.class);
    }
}
