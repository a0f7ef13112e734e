package com.garrotix.receivers;

import provider.BaseFontProvider;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.insulin.PreferenceHelper;

/**
 * BroadcastReceiver for scheduled execution of the Fendaria import
 */
public class FendariaBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive( final Context context, Intent intent )
    {
        PreferenceHelper.initialize( context, true );
        // Fendaria being off cancels the repeating alarm; no network only skips this run. The alarm
        // comes back only through rescheduleFendariaAlarm.
        if( PreferenceHelper.isUseFendaria() )
        {
            if( PreferenceHelper.isNetworkConnected( context ) )
            {
                BaseFontProvider.startAction( context, "com.garrotix.ACTION_IMPORT_FENDARIA" );
            }
        }
        else
        {
            AlarmManager alarmManager = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );
            // Request code 1113 and the intent shape must be identical in all three places, or
            // cancel and replace will not match.
            PendingIntent alarmIntent = PendingIntent.getBroadcast( context, 1113, new Intent( context, FendariaBroadcastReceiver.class ).addFlags( Intent.FLAG_ACTIVITY_NEW_TASK ),PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );

            if( alarmManager != null )
            {
                // Cancel old alarm
                alarmManager.cancel( alarmIntent );
            }
        }
    }

    /**
     * Always drops the previous alarm, then sets a new one only if Fendaria is used.
     */
    public static void rescheduleFendariaAlarm( final Context context )
    {
        // cancel previous alarm
        AlarmManager alarmManager = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );
        PendingIntent alarmIntent = PendingIntent.getBroadcast( context, 1113, new Intent( context, FendariaBroadcastReceiver.class ).addFlags( Intent.FLAG_ACTIVITY_NEW_TASK ), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
        if( alarmManager != null )
        {
            // Cancel old alarm
            alarmManager.cancel( alarmIntent );
        }

        // Exit if not using fendaria
        if( !PreferenceHelper.isUseFendaria() )
        {
            return;
        }

        final long currentTime = System.currentTimeMillis();
        AlarmManager am1 = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );
        Intent intent = new Intent( context, FendariaBroadcastReceiver.class );
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        PendingIntent newAlarmIntent = PendingIntent.getBroadcast( context, 1113, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
        if( am1 != null )
        {
            // First run one second from now, then every hour (3,600,000 ms). RTC_WAKEUP wakes the
            // device for it.
            am1.setRepeating( AlarmManager.RTC_WAKEUP, currentTime + 1000, 60 * 60 * 1000, newAlarmIntent );
        }
    }

}
