/*
 * Applies the user's basal insulin setting each time its alarm fires, then re-arms the alarm for
 * the next basal slot. onReceive reads pump state from the default preferences and either logs a
 * one-off temporary rate or applies the selected profile. It then refreshes widgets, broadcasts
 * the change and queues a sync, and its finally block calls scheduleNextBasal. scheduleNextBasal
 * and cancelBasalAlarm both build their token through createBasalIntent, so the alarm one sets is
 * the alarm the other cancels.
 */
package com.garrotix.receivers;

import app.database.EntryStore;
import app.database.LogEntry;

import app.insulin.BasalProfile;
import app.insulin.BasalRateUtils;
import app.insulin.PreferenceHelper;
import app.insulin.ProfileSeries;

import app.sync.ReportUtils;

import app.ui2.AppUtils;
import app.ui2.UiHelper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garrotix.R;
import com.garrotix.widget.WidgetIntentReceiver;

import java.util.ArrayList;
import java.util.Calendar;

public class BasalBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Set in scheduleNextBasal's finally block, so it becomes true after any attempt, including
     * one that returned early or threw.
     */
    public static boolean basalScheduled;

    @Override
    public final void onReceive( final Context context, Intent intent )
    {
        PreferenceHelper.initialize( context, true );

        // These early returns sit before the try block, so a non-pump user or a suspended basal
        // gets no next alarm from this call.
        if( !PreferenceHelper.isTherapyPump() )
        {
            return;
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );

        int profileIndex = prefs.getInt( "PumpActionsBasalProfile", 0 );
        // A missing key counts as suspended, so nothing runs until the preference has been written
        // as false.
        boolean suspended = prefs.getBoolean( "PumpActionsBasalSuspended", true );
        boolean temp = prefs.getBoolean( "PumpActionsBasalTemp", false );

        if( suspended )
        {
            return;
        }

        try
        {
            EntryStore repo = EntryStore.getInstance( context );
            repo.syncEnabled = PreferenceHelper.isFeatureFlagEnabled();

            ArrayList profiles = BasalRateUtils.profiles;
            // The stored index is used unchecked against the profile list; an index outside it
            // throws, is logged below, and still reaches the rescheduling in finally.
            BasalProfile profile = ( BasalProfile ) profiles.get( profileIndex );
            float basalInsulinRate = 0;

            long timeNow = System.currentTimeMillis();
            if( temp )
            {
                // Store Temp Basal Rate event
                basalInsulinRate = BasalRateUtils.getValueAt( timeNow, ( ( ProfileSeries ) profiles.get( profileIndex ) ).getKey() );
                LogEntry logEntry = new LogEntry(PreferenceHelper.getCurrentUserId(),
                        -1,
                        timeNow,
                        0,
                        0,
                        basalInsulinRate,
                        0,
                        PreferenceHelper.getMedication1Id(),
                        PreferenceHelper.getMedication1Id(),
                        PreferenceHelper.getWeightKg(),
                        BasalRateUtils.getValueAt( timeNow, "pref_carbohydrates_ratios" ),
                        BasalRateUtils.getValueAt( timeNow, "pref_insulin_sensitivities" ),
                        PreferenceHelper.getMealTimeCategory( timeNow, false ),
                        null,
                        null) ;
                logEntry.isTest = true;
                logEntry.flagBits = 1;
                repo.saveEntry( logEntry );

                // disable temp basal rate
                final SharedPreferences.Editor editor = prefs.edit();
                // Clearing the flag makes the temporary rate one-shot, so the next alarm falls
                // back to applying the selected profile instead of logging the same temporary
                // entry again.
                editor.putBoolean( "PumpActionsBasalTemp", false );
                editor.apply();
            }
            else
            {
                // Apply selected profile
                basalInsulinRate = profile.applyToEntries( context, timeNow, repo );
                // A result of -1 is folded into 0 so it falls under the positive-rate check below
                // and shows no toast.
                if( basalInsulinRate == -1 )
                {
                    basalInsulinRate = 0;
                }
            }

            if( basalInsulinRate > 0 )
            {
                // Show Toast message
                UiHelper.showToastOnMain(context, "Basal rate is changed: " + AppUtils.formatFloat( basalInsulinRate, true, 3 ) + " " + context.getString( R.string.label_units ) + "/" + context.getString( R.string.hour_short ));
            }

            // update widget
            WidgetIntentReceiver.updateWidgets( context, null );
            // Broadcast without extras for any other component listening for basal changes.
            final Intent updateIntent = new Intent( "com.garrotix.BASAL_CHANGED" );
            context.sendBroadcast( updateIntent );

            // Sync if needed
            if( PreferenceHelper.isFeatureFlagEnabled() )
            {
                ReportUtils.enqueueSyncWork(context, "com.garrotix.UPDATE_BASAL", false, false, false, false, false, false, false);
            }
        }
        catch( Exception ex )
        {
            Log.e( "BasalBroadcastReceiver", Log.getStackTraceString( ex ) );
            Log.getStackTraceString( ex );
        }
        finally
        {
            // Runs whether the body succeeded or threw, so a failing profile does not end the
            // alarm chain.
            scheduleNextBasal( context );
        }
    }

    /**
     * Finds the next slot boundary in the basal rate profile and sets a wake-up alarm for it. It
     * returns without scheduling when the user is not on a pump, when basal is suspended or when
     * the profile is empty.
     */
    public static void scheduleNextBasal( final Context context )
    {
        try
        {

            // Exit if user is NOT using a pump
            if( !PreferenceHelper.isTherapyPump() )
            {
                return;
            }

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );

            // Exit if basal is suspended
            boolean suspended = prefs.getBoolean( "PumpActionsBasalSuspended", true );
            if( suspended )
            {
                return;
            }

            // Exit if there is no profile
            if( BasalRateUtils.isProfileEmpty( "pref_basal_rates" ) )
            {
                return;
            }

            // Schedule for the next exact time
            long basalTime = System.currentTimeMillis();
            Calendar nextAlarmCal = Calendar.getInstance();
            nextAlarmCal.setTimeInMillis( basalTime );
            AppUtils.setStartOfDay( nextAlarmCal );
            // The returned index picks an offset from the start of day in slotOffsets, and index 0
            // moves the day forward by one. Example: index 2 with slotOffsets[2] of 21600000 ms
            // sets 06:00 today, while index 0 with slotOffsets[0] of 0 gives midnight tomorrow.
            int basalIndex = BasalRateUtils.indexForTime( basalTime, "pref_basal_rates" );

            if( basalIndex == 0 )
            {
                nextAlarmCal.add( Calendar.DAY_OF_MONTH, 1 );
            }
            // The offset is cast to int, which holds any value within one day (86,400,000 ms).
            nextAlarmCal.add( Calendar.MILLISECOND, ( int ) BasalRateUtils.slotOffsets[ basalIndex ] );

            nextAlarmCal.getTime().toLocaleString();
            long nextScheduledTime = nextAlarmCal.getTimeInMillis();

            // Schedule new Alarm
            AlarmManager am = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );
            PendingIntent alarmIntent = createBasalIntent( context );
            // On Android 12 and later no alarm is set when exact alarms are not permitted, so the
            // chain stops until this method is called again.
            if( AppUtils.isSdkAtLeast( Build.VERSION_CODES.S ) )
            {
                if( am.canScheduleExactAlarms() )
                {
                    am.setExact( AlarmManager.RTC_WAKEUP, nextScheduledTime, alarmIntent );
                }
            }
            else if( AppUtils.isSdkAtLeast( Build.VERSION_CODES.KITKAT ) )
            {
                am.setExact( AlarmManager.RTC_WAKEUP, nextScheduledTime, alarmIntent );
            }
            else
            {
                // Before KitKat, set was delivered at the exact time, so it gives the same timing
                // as setExact.
                am.set( AlarmManager.RTC_WAKEUP, nextScheduledTime, alarmIntent );
            }
        }
        finally
        {
            basalScheduled = true;
        }
    }

    /**
     * Request code 1111 with FLAG_UPDATE_CURRENT returns the same token on every call, which is
     * what lets cancelBasalAlarm remove an alarm set earlier.
     */
    public static PendingIntent createBasalIntent( Context context )
    {
        Intent intent = new Intent( context, BasalBroadcastReceiver.class );
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        // With the flag PendingIntent.FLAG_UPDATE_CURRENT, same intent pending from earlier call will have extra data updated.
        return PendingIntent.getBroadcast( context, 1111, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
    }

    public static void cancelBasalAlarm(final Context context )
    {
        AlarmManager alarmManager = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );
        PendingIntent alarmIntent = createBasalIntent( context );
        alarmManager.cancel( alarmIntent );
        // Cancelling the PendingIntent as well as the alarm invalidates the token itself, so it
        // can no longer be sent.
        alarmIntent.cancel();
    }
}
