/*
 * Re-arms the app's scheduled work when this receiver fires. It loads preferences first, because
 * each scheduler below reads them through PreferenceHelper, then restores saved reminders, the
 * usage reminder, the next basal alarm, the import alarms and the CGM no-data check, and ends with
 * a toast.
 */
package com.garrotix.receivers;

import app.ui2.AppUtils;

import provider.BaseFontProvider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.insulin.PreferenceHelper;

public class BootloaderBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive( Context context, Intent intent )
    {
        PreferenceHelper.initialize( context, true );
        AppUtils.scheduleSavedReminders(context);
        RemindersBroadcastReceiver.scheduleUsageReminder( context );
        BasalBroadcastReceiver.scheduleNextBasal( context );
        // Starts one import immediately, apart from the repeating alarms set by the calls that
        // follow.
        BaseFontProvider.startAction(context, "com.garrotix.ACTION_IMPORT_NIGHTSCOUT" );
        BaseFontProvider.reschedule(context);
        GoogleFitImportBroadcastReceiver.rescheduleGoogleFitAlarm(context); // Fitness
        FendariaBroadcastReceiver.rescheduleFendariaAlarm(context);
        FitbitBroadcastReceiver.rescheduleFitbitAlarm(context);
        CGMNoRecentDataBroadcastReceiver.scheduleNoRecentDataAlarm(context);
        Toast.makeText(context, "Diabetes:M is initialized!", Toast.LENGTH_LONG ).show();
    }
}
