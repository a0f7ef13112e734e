/*
 * Static wrappers around platform calls added in Android O or later, grouped in one class. They
 * cover receiver registration with flags, notification channels under two fixed channel ids,
 * storage and battery constraints for JobInfo, and startForegroundService. Each method forwards
 * its arguments unchanged, apart from the fixed permission, channel ids and flag values written
 * into some of them.
 */
package app.ble;


import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class CompatApi {
    public static void registerReceiverPermission(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        // Only senders holding that permission can deliver to the receiver; the null scheduler
        // runs it on the main thread.
        context.registerReceiver(receiver, filter, "com.google.android.finsky.permission.PLAY_BILLING_LIBRARY_BROADCAST", null, flags);
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // Flag 4 is Context.RECEIVER_NOT_EXPORTED.
        context.registerReceiver(receiver, filter, 4);
    }

    public static void registerReceiverWithFlags(Context context, BroadcastReceiver listCallback, IntentFilter intentFilter, int flags) {
        context.registerReceiver(listCallback, intentFilter, flags);
    }

    public static NotificationChannel getAvailabilityChannel(NotificationManager manager) {
        // Returns null when no channel with that id has been created.
        return manager.getNotificationChannel("com.google.android.gms.availability");
    }

    public static void setRequiresStorageNotLow(JobInfo.Builder builder, boolean flag) {
        builder.setRequiresStorageNotLow(flag);
    }

    public static NotificationChannel createOfflineChannel(int importance) {
        return new NotificationChannel("offline_notification_channel", "AdMob Offline Notifications", importance);
    }

    public static NotificationChannel getOfflineChannel(NotificationManager manager) {
        return manager.getNotificationChannel("offline_notification_channel");
    }

    public static NotificationChannel createAvailabilityChannel(String name) {
        // Importance 4 is NotificationManager.IMPORTANCE_HIGH.
        return new NotificationChannel("com.google.android.gms.availability", name, 4);
    }

    public static void disableBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void doNothing() {
    }

    /**
     * Passing true makes the job wait until the battery is not low.
     */
    public static void setRequiresBatteryNotLow(JobInfo.Builder builder, boolean isLow) {
        builder.setRequiresBatteryNotLow(isLow);
    }

    /**
     * The started service must call startForeground soon after it starts.
     */
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
