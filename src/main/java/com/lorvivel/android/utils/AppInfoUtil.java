package com.lorvivel.android.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.lorvivel.core.data.foreground.ForegroundService;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.wtf.PreferenceStore;

/**
 * What the SDK needs to know about the device and the app: ids, sensors, network and background
 * limits, and the switches kept in the SDK's preferences.
 */
public final class AppInfoUtil {

    private AppInfoUtil() {
    }

    /** The Android id of the device. */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Whether the device has a step counter or step detector sensor. */
    public static boolean hasStepSensor(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sensorManager != null && (sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null
                || sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) != null);
    }

    /** Whether the user restricted the app's background work (API 28 and up). */
    public static boolean isBackgroundLimited(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager != null && activityManager.isBackgroundRestricted();
    }

    /** Whether a network connection is up. */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** Records whether data collection runs; read back by PreferenceStore.isDataCollectionActive. */
    public static void setDataCollectionActive(boolean active, Context context) {
        PreferenceStore.getInstance(context).preferences.edit().putBoolean("DATA_COLLECTION_ACTIVE", active).apply();
    }

    /** Where an engagement comes from: the app's package. */
    public static String getSource(Context context) {
        return context.getPackageName();
    }

    /** Starts the SDK's foreground service, or stops it. */
    public static void setForeground(boolean enable, Context context) {
        Intent intent = new Intent(context, ForegroundService.class);
        intent.setAction("com.lorvivel.START_FOREGROUND");
        intent.putExtra("activate_foreground", enable);
        if (enable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } else {
            context.stopService(intent);
        }
    }

    /** The sync source an intent names in "com.lorvivel.android.EXTRA_SYNC_SOURCE"; ApiServices when none. */
    public static SyncSource getSyncSource(Intent intent) {
        String source = intent.getStringExtra("com.lorvivel.android.EXTRA_SYNC_SOURCE");
        return source != null ? SyncSource.valueOf(source) : SyncSource.ApiServices;
    }

    /** Logs a sync the source asked for. */
    public static void onSync(Context context, SyncSource source) {
        Logger.log(context, Logger.Level.INFO, Logger.Category.SYNC_MANAGER, Logger.Type.SYNC, "AppInfoUtil", "onSync()", source.name());
    }
}
