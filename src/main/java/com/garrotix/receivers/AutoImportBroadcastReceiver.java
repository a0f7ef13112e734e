/*
 * Sets up a repeating wakeup alarm that broadcasts back to this receiver. On each broadcast it
 * either starts a Nightscout import or cancels its own alarm, depending on two preference checks.
 * Scheduling always cancels any existing alarm first. Scheduling and cancelling build the same
 * PendingIntent, so the alarm manager treats them as the same alarm.
 */
package com.garrotix.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.insulin.PreferenceHelper;

public class AutoImportBroadcastReceiver extends BroadcastReceiver {

    public static void scheduleAutoImport(Context context) {
        cancelAutoImport(context);

        // first run one second from now, then once a minute
        long initialInterval = System.currentTimeMillis();

        AlarmManager scheduler = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = createPendingIntent(context);

        if (scheduler != null) {
            scheduler.setRepeating(AlarmManager.RTC_WAKEUP, initialInterval + 1000, 60000, alarmIntent);
        }
    }

    public static void cancelAutoImport(Context context) {
        AlarmManager scheduler = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = createPendingIntent(context);
        if (scheduler != null) {
            scheduler.cancel(alarmIntent);
        }
    }

    /**
     * The same target class and request code 1112 make each call return a matching PendingIntent,
     * which is how cancel finds the alarm set by scheduleAutoImport; FLAG_UPDATE_CURRENT reuses an
     * existing one.
     */
    private static PendingIntent createPendingIntent(Context context) {
        Intent intent = new Intent(context, AutoImportBroadcastReceiver.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getBroadcast(context, 1112, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        PreferenceHelper.initialize(context, false);
        // The import starts only when both checks pass; any other combination cancels the alarm,
        // so it stops firing every minute.
        if (PreferenceHelper.isNightscoutEnabled()) {
            if (PreferenceHelper.isFeatureFlagEnabled()) {
                // start services:
                AutoImportService.startWithAction(context, "com.garrotix.ACTION_IMPORT_NIGHTSCOUT");
            } else {
                // disable alarm
                cancelAutoImport(context);
            }
        } else {
            // disable alarm
            cancelAutoImport(context);
        }
    }
}
