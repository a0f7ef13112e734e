/*
 * Watches for a stalled CGM feed: a repeating alarm every ten minutes runs onReceive, which posts
 * a notification when the last stored glucose reading is over 15 minutes old, at most once per 30
 * minutes. hasSupportedCgm decides whether the check applies; when it does not, onReceive and
 * scheduleNoRecentDataAlarm leave no alarm behind. The reading time and last-notification time
 * both live in the CGM_PREFS file. Schedule and cancel share createNoRecentDataIntent, so they
 * address the same alarm.
 */
package com.garrotix.receivers;

import app.ble.BleServiceStarter;

import app.prefs.TaggedHolder;

import app.insulin.PreferenceHelper;

import app.prefs.PrefsHelper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.garrotix.comm.dto.ble.BLEDevice;

import java.util.Set;

public class CGMNoRecentDataBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive( final Context context, Intent intent )
    {
        // Initialize
        PreferenceHelper.initialize( context, true );
        // If the device was removed or the option turned off since scheduling, the next firing
        // cancels its own alarm.
        if( !hasSupportedCgm(context) )
        {
            cancelNoRecentDataAlarm( context );
            return;
        }

        final SharedPreferences prefs = context.getSharedPreferences( "CGM_PREFS", Context.MODE_PRIVATE );
        final long currentTime = System.currentTimeMillis();

        // Check if 15 minutes have passed since last BLE reading was retrieved
        final long lastReadingTime = prefs.getLong( "CGM_PREF_LAST_GLUCOSE_TIME", 0 );

        // 15 minutes is 900,000 ms. A missing reading time defaults to 0, so with no reading ever
        // stored the check passes. Example: last reading at 10:00 and check at 10:20 gives 20
        // minutes, so a notification is considered.
        if( currentTime - lastReadingTime > ( 1000L * 60 * 15 ) )
        {
            // Check if we haven't recently shown a notification yet
            long lastAlarmTime = prefs.getLong( "LAST_NO_RECENT_DATA_ALARM_TIME", 0 );
            // The comparison is strict over 1,800,000 ms: after a notification at 10:20, the runs
            // at 10:30, 10:40 and 10:50 stay silent and 11:00 may notify again while readings are
            // still missing.
            if( lastAlarmTime < ( currentTime - ( 1000 * 60 * 30 ) ) )
            {

                MessagingService.showPushNotification( context.getApplicationContext(),
                        context.getString(2131886571),
                        context.getString(2131886572),
                        null,
                        null,
                        true );

                TaggedHolder editor = PrefsHelper.edit( context, "CGM_PREFS" );
                // Written only after the notification is shown, so the 30-minute window counts
                // from the last notification actually posted.
                editor.putLongPref( currentTime, "LAST_NO_RECENT_DATA_ALARM_TIME" );
                editor.commitEdits();
            }
        }

    }

    public static PendingIntent createNoRecentDataIntent( final Context context )
    {
        Intent intent = new Intent( context, CGMNoRecentDataBroadcastReceiver.class );
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        // With the flag PendingIntent.FLAG_UPDATE_CURRENT, same intent pending from earlier call will have extra data updated.
        return PendingIntent.getBroadcast( context, 1118, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
    }

    /**
     * Returns true when the no-recent-data alarm is enabled (default true) and any saved device's
     * lower-cased name starts with "veldaria" or "blu".
     */
    public static boolean hasSupportedCgm( final Context context )
    {
        boolean hasSupportedCgm = false;
        final SharedPreferences prefs = context.getSharedPreferences( "CGM_PREFS", Context.MODE_PRIVATE );

        final boolean enabled = prefs.getBoolean( "CGM_PREF_ENABLE_" + "NO_RECENT_DATA_ALARM", true );
        if( enabled )
        {

            // The first matching device ends the search; with the option off or no saved devices
            // the method returns false.
            for( final BLEDevice blm : BleServiceStarter.getSavedDevices(context) )
            {
                final String name = blm.getName().toLowerCase();
                if( name.startsWith("veldaria") || name.startsWith("blu") )
                {
                    return true;
                }
            }
        }

        return hasSupportedCgm;
    }

    public static void scheduleNoRecentDataAlarm( final Context context )
    {
        // cancel previous alarm
        cancelNoRecentDataAlarm( context );

        if( !hasSupportedCgm( context ) )
        {
            return;
        }

        final long currentTime = System.currentTimeMillis();
        AlarmManager alarmManager = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );
        PendingIntent alarmIntent = createNoRecentDataIntent( context );
        if( alarmManager != null )
        {
            // RTC rather than RTC_WAKEUP, so a sleeping device gets the check when it next wakes;
            // the first run is ten minutes out, then every 600,000 ms.
            alarmManager.setRepeating( AlarmManager.RTC, currentTime + ( 10 * 60000 ), 10 * 60000, alarmIntent );
        }
    }

    public static void cancelNoRecentDataAlarm( final Context context )
    {
        AlarmManager alarmManager = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );
        PendingIntent alarmIntent = createNoRecentDataIntent( context );

        if( alarmManager != null )
        {
            // Cancel old alarm
            alarmManager.cancel( alarmIntent );
        }
    }

}
