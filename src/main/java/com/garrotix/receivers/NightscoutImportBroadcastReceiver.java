/*
 * Keeps a repeating alarm that broadcasts to this receiver every five minutes, and on each
 * broadcast starts a Nightscout import through AutoImportService. scheduleImport cancels any
 * existing alarm before setting a new one, so repeated calls replace the alarm instead of stacking
 * alarms. onReceive cancels the same alarm when the Nightscout preference is off and skips the run
 * when there is no network.
 */
package com.garrotix.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;


import app.insulin.PreferenceHelper;

/**
 * Schedules the periodic Nightscout import alarm and starts the import when it fires
 */
public class NightscoutImportBroadcastReceiver extends BroadcastReceiver {

    public static void scheduleImport(Context context) {
        int interval = 300000; //5 minutes

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Cancelling works only on a PendingIntent that matches the scheduled one: same request
        // code 1112 and same target component, as also built in onReceive.
        PendingIntent pending = PendingIntent.getBroadcast(context, 1112, new Intent(context, NightscoutImportBroadcastReceiver.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if(manager != null) {
            manager.cancel( pending );
        }

        long future = System.currentTimeMillis() + 1000;
        manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        pending = PendingIntent.getBroadcast(context, 1112, new Intent(context, NightscoutImportBroadcastReceiver.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if(manager != null) {
            // First broadcast one second after scheduling, then every 300000 ms; called at time t,
            // it fires at t+1 s, t+5 min 1 s, and so on, waking the device if asleep.
            manager.setRepeating(AlarmManager.RTC_WAKEUP, future, interval, pending);
        }
    }


    @Override
    public final void onReceive(Context context, Intent intent) {
        // Preferences must be initialized before the enabled flag and network state below are
        // read.
        PreferenceHelper.initialize(context, true);

        //stop the alarm when the import is disabled
        if (!PreferenceHelper.isNightscoutEnabled()) {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Rebuilds the PendingIntent exactly as scheduleImport does so this cancel hits the
            // alarm it set.
            PendingIntent pending = PendingIntent.getBroadcast(context, 1112, new Intent(context, NightscoutImportBroadcastReceiver.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (manager != null) {
                manager.cancel(pending);
            }
            return;
        } else if (!PreferenceHelper.isNetworkConnected(context)) {
            //network unavailable
            return;
        }

        // Hands the import to the service so it runs off the receiver's short-lived onReceive
        // call.
        AutoImportService.startWithAction(context, "com.garrotix.ACTION_IMPORT_NIGHTSCOUT");

    }



}
