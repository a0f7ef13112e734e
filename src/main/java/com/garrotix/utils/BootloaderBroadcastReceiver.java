/*
 * Re-registers the alarm for every reminder stored under the REMINDERS preference, then shows a
 * long toast. When the stored list is empty, nothing is scheduled or shown.
 */
package com.garrotix.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.garrotix.data.Reminder;

import java.util.List;

public class BootloaderBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        String schedule = PreferenceManager.getDefaultSharedPreferences(context).getString("REMINDERS", "");
        List<Reminder> reminders = Reminder.parseList(schedule);

        if (reminders.size() == 0)
            return;

        // Set the alarm here.
        RemindersBroadcastReceiver alarm = new RemindersBroadcastReceiver();
        // scheduleAlarm quietly skips disabled reminders and those with no next trigger, so the
        // toast can appear even when no alarm was set.
        for (Reminder r : reminders)
            alarm.scheduleAlarm(context, r.serialize());

        Toast.makeText(context, "My Diabetes reminders are set!", Toast.LENGTH_LONG).show();
    }
}
