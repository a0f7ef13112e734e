/*
 * Re-arms every stored reminder by reading the serialized schedule list saved under the REMINDERS
 * preference and passing each schedule to the reminders receiver's scheduleAlarm. A toast confirms
 * the result only when at least one schedule was parsed.
 */
package com.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.garrotix.data.ReminderSchedule;

import java.util.List;

public class BootloaderBroadcastReceiver extends BroadcastReceiver {
    public BootloaderBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String data = prefs.getString("REMINDERS", "");
        List<ReminderSchedule> schedules = ReminderSchedule.parseAll(data);
        // With no parsed schedules nothing is armed and no toast is shown.
        if (schedules.size() != 0) {
            RemindersBroadcastReceiver remind = new RemindersBroadcastReceiver();

            for(ReminderSchedule sched: schedules) {
                // scheduleAlarm takes serialized text and parses it again itself.
                remind.scheduleAlarm(context, sched.serialize());
            }
            Toast.makeText(context, "My Diabetes reminders are set!", Toast.LENGTH_LONG).show();
        }
    }
}
