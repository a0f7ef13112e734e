/*
 * Runs the reminder alarm cycle: scheduleAlarm and snoozeAlarm register AlarmManager broadcasts
 * carrying the serialized schedule, a trigger time and a reminder type, and onReceive handles each
 * delivery. On delivery it vibrates or plays the default alarm sound as the schedule asks, then
 * arms the next occurrence, and opens the notify activity if the delivery is on time. The ringtone
 * lives in static fields guarded by soundLock, so stopSound can end it from any instance.
 */
package com.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;

import com.garrotix.AppSettings;
import com.garrotix.data.ReminderSchedule;
import com.garrotix.activities.RemindersNotifyActivity;

import java.util.Timer;
import java.util.TimerTask;

public class RemindersBroadcastReceiver extends BroadcastReceiver {
    /**
     * Static so a sound started by one broadcast can be stopped through any instance; null means
     * nothing is playing.
     */
    static final Object soundLock = new Object();
    static Ringtone ringtone = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        AppSettings.init(context);

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU awake while this method runs and is released in the
        // finally block even if parsing or starting the activity throws.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "MY DIABETES");
        try {
            wakeLock.acquire();

            Bundle bundle = intent.getExtras();
            String schedData = bundle.getString("schedule", "");
            int type = bundle.getInt("REMINDER_TYPE", 0);

            ReminderSchedule sched = ReminderSchedule.parse(schedData);

            if (sched.vibrate) {
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(2000);
            }

            synchronized (soundLock) {
                // The null check allows one sound at a time; an alarm firing while another still
                // sounds plays none of its own.
                if (sched.playSound == true && ringtone == null) {
                    ringtone = RingtoneManager.getRingtone(context,
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                    if (ringtone != null) {
                        ringtone.play();

                        // stops the sound after the configured number of seconds
                        TimerTask stopTask = new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(AppSettings.getAlarmSoundSeconds() * 1000);
                                } catch (InterruptedException ignored) {
                                }
                                stopSound();
                            }
                        };


                        // The daemon timer runs the task at once and the task does the waiting
                        // itself, so a setting of 30 sleeps 30000 ms before stopping the sound.
                        Timer timer = new Timer("AlarmSoundTimer", true);
                        long delay = 0L;
                        timer.schedule(stopTask, delay);
                    }
                }
            }


            long nextTrigger = bundle.getLong("trigger_time");
            // The next occurrence is armed on every delivery, before the popup check, so the chain
            // continues even when the popup is skipped.
            scheduleAlarm(context, sched.serialize());

            // the popup is only shown if the alarm fires within a minute of its trigger time
            long delta = System.currentTimeMillis() - nextTrigger;
            // Example: an alarm due at T but delivered at T plus 90000 ms gives delta 90000, so no
            // popup is shown.
            if (delta <= 60000L) {
                Intent popupIntent = new Intent(context, RemindersNotifyActivity.class);
                popupIntent.putExtra("REMINDER_DATA", schedData);
                popupIntent.putExtra("REMINDER_TYPE", type);

                popupIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(popupIntent);
            }
        } finally {
            wakeLock.release();
        }

    }

    public void cancelAlarm(Context context, String schedData) {
        ReminderSchedule sched = ReminderSchedule.parse(schedData);
        if (sched != null) {
            Intent intent = new Intent(context, RemindersBroadcastReceiver.class);
            // Extras are ignored when pending intents are matched, so this bare intent with the
            // same request code matches the one set by scheduleAlarm or snoozeAlarm.
            PendingIntent sender = PendingIntent.getBroadcast(context, sched.getRequestCode(), intent, 0);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(sender);
        }
    }

    public void scheduleAlarm(Context context, String schedData) {
        ReminderSchedule sched = ReminderSchedule.parse(schedData);
        if (sched != null && sched.enabled == true) {
            long nextTrigger = sched.getNextTriggerTime();
            // Zero means there is no further trigger, so nothing is armed.
            if (nextTrigger != 0) {
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                Intent intent = new Intent(context, RemindersBroadcastReceiver.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("schedule", schedData);
                intent.putExtra("trigger_time", nextTrigger);
                intent.putExtra("REMINDER_TYPE", sched.type);

                // The request code gives each schedule one pending intent; FLAG_UPDATE_CURRENT
                // refreshes its extras, and set replaces that schedule's earlier alarm.
                PendingIntent sender = PendingIntent.getBroadcast(context, sched.getRequestCode(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                am.set(AlarmManager.RTC_WAKEUP, nextTrigger, sender);
            }
        }
    }

    public void snoozeAlarm(Context context, String schedData, int minutes) {
        ReminderSchedule sched = ReminderSchedule.parse(schedData);
        if (sched != null && sched.enabled == true) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(context, RemindersBroadcastReceiver.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("schedule", schedData);
            // Snoozed deliveries carry type 0 rather than the schedule's own type.
            intent.putExtra("REMINDER_TYPE", 0);
            // Example: 10 minutes gives a trigger 600000 ms from now, stored as trigger_time too,
            // so an on-time delivery passes the popup check.
            long triggerTime = System.currentTimeMillis() + minutes * 60000;
            intent.putExtra("trigger_time", triggerTime);

            PendingIntent sender = PendingIntent.getBroadcast(context, sched.getRequestCode(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            am.set(AlarmManager.RTC_WAKEUP, triggerTime, sender);
        }
    }

    /**
     * Stops and clears the shared ringtone so a later alarm can play; does nothing when no sound
     * is playing.
     */
    public void stopSound() {
        synchronized (soundLock) {
            if (ringtone != null) {
                ringtone.stop();
                ringtone = null;
            }
        }

    }
}
