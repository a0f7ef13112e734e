/*
 * Runs the Google Fit import on a repeating alarm. rescheduleGoogleFitAlarm cancels any earlier
 * alarm and, when pref_use_google_fit is on, sets one that fires a second later and then every 15
 * minutes. onReceive starts the import while connected and cancels the alarm once the preference
 * is off. Both use request code 1117 with the same intent and flags, so the PendingIntent built in
 * either method matches the other's alarm.
 */
package com.garrotix.receivers;

import provider.BaseFontProvider;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.insulin.PreferenceHelper;

/**
 * BroadcastReceiver for scheduled execution of the Google Fit import
 */
public class GoogleFitImportBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive( final Context context, Intent intent )
    {
        PreferenceHelper.initialize( context, true );

        // Once the preference is off the schedule ends here; only rescheduleGoogleFitAlarm sets it
        // up again.
        if( !PreferenceHelper.prefs.getBoolean( "pref_use_google_fit", false ) )
        {
            AlarmManager alarmManager = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );
            PendingIntent alarmIntent = PendingIntent.getBroadcast( context, 1117, new Intent( context, GoogleFitImportBroadcastReceiver.class ).addFlags( Intent.FLAG_ACTIVITY_NEW_TASK ), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
            if( alarmManager != null )
            {
                // Cancel old alarm
                alarmManager.cancel( alarmIntent );
            }

            return;
        }

        // No network skips just this run; the repeating alarm stays in place for the next attempt.
        if( PreferenceHelper.isNetworkConnected( context ) )
        {
            BaseFontProvider.startAction(context, "com.garrotix.ACTION_IMPORT_GOOGLE_FIT" );
    }
    }

    public static void rescheduleGoogleFitAlarm( final Context context )
    {
        // cancel previous alarm
        AlarmManager alarmManager = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );
        PendingIntent alarmIntent = PendingIntent.getBroadcast( context, 1117, new Intent( context, GoogleFitImportBroadcastReceiver.class ).addFlags( Intent.FLAG_ACTIVITY_NEW_TASK ), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
        if( alarmManager != null )
        {
            // Cancel old alarm
            alarmManager.cancel( alarmIntent );
        }

        // Exit if not using Google Fit
        if( !PreferenceHelper.prefs.getBoolean( "pref_use_google_fit", false ) )
        {
            return;
        }

        final long currentTime = System.currentTimeMillis();
        AlarmManager am1 = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );
        Intent intent = new Intent( context, GoogleFitImportBroadcastReceiver.class );
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        PendingIntent newAlarmIntent = PendingIntent.getBroadcast( context, 1117, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
        if( am1 != null )
        {
            // RTC rather than RTC_WAKEUP, so runs missed while the device sleeps are delivered
            // when it next wakes.
            am1.setRepeating( AlarmManager.RTC, currentTime + 1000, 15 * 60 * 1000, newAlarmIntent );
        }
    }

}
