/*
 * Handles reminder alarms from start to end. scheduleAlarm and snoozeAlarm use AlarmManager to
 * register a broadcast back to this receiver, keyed by the reminder id, and cancelAlarm removes
 * it. When an alarm arrives, onReceive holds a wake lock and vibrates and plays the default alarm
 * sound as the reminder's flags ask, unless the delivery is stale. It then schedules the next
 * trigger, opens RemindersNotifyActivity and posts a notification. The playing ringtone sits in a
 * static field guarded by a static lock, so a timer thread or any later instance can stop it
 * through stopAlarmSound.
 */
package com.garrotix.utils;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.garrotix.AppSettings;
import com.garrotix.R;
import com.garrotix.data.Reminder;
import com.garrotix.activities.LogEntryActivity;
import com.garrotix.activities.MainActivity;
import com.garrotix.activities.RemindersNotifyActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class RemindersBroadcastReceiver extends BroadcastReceiver {

    /**
     * Guards alarmRingtone; being static, it is shared by every receiver instance and by the sound
     * timer thread.
     */
    static final Object lock = new Object();
    /**
     * Non-null only while a ringtone is playing; at most one alarm sound exists at a time.
     */
    static Ringtone alarmRingtone = null;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Loaded first because the sound duration and time format below are read from these
        // settings.
        AppSettings.load(context);

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MY DIABETES");

        try {
            // A partial wake lock keeps the CPU running while the broadcast is handled; the
            // finally block releases it on every path, including the early return for outdated
            // alarms.
            wakeLock.acquire();

            Bundle extras = intent.getExtras();

            String rSchedule = extras.getString("schedule", "");
            int reminderType = extras.getInt("REMINDER_TYPE", 0);
            boolean snoozeActive = extras.getBoolean("SNOOZE_ACTIVE", false);

            Reminder r = Reminder.parse(rSchedule);

            // Bundle.getLong returns 0 when trigger_time is absent, as it is for snooze intents.
            long alarmTriggerTime = extras.getLong("trigger_time");

            // if gap is more than 1min neither alert nor show notification
            long gap = System.currentTimeMillis() - alarmTriggerTime;
            // A delivery more than 60000 ms late is outdated. Snooze alarms get a huge gap from a
            // trigger time of 0, so the flag exempts them.
            boolean outdated = gap > 1 * 60 * 1000 && snoozeActive == false;

            // Example: an alarm delivered 90000 ms after its trigger time has a gap above 60000,
            // so it is outdated. It gets no vibration, sound, activity or notification, but it is
            // still rescheduled below.
            if (r.vibrate && !outdated) {
                // vibrate
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(2000);
            }

            synchronized (lock) {
                // sound
                if (r.sound && alarmRingtone == null && !outdated) {
                    alarmRingtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                    if (alarmRingtone != null) {
                        alarmRingtone.play();

                        // A daemon timer thread sleeps for the configured duration in seconds (30
                        // gives 30000 ms) and then stops the sound; an interrupt only ends the
                        // wait early.
                        Timer timer = new Timer("AlarmSoundTimer", true);
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(AppSettings.getAlarmSoundDuration() * 1000);
                                } catch (InterruptedException e) {
                                }
                                stopAlarmSound();
                            }
                        }, 0);
                    }
                }
            }

            // new alarm trigger time
            scheduleAlarm(context, r.serialize());

            if (outdated)
                return;

            StringBuilder title = new StringBuilder();
            SimpleDateFormat format = new SimpleDateFormat(AppSettings.getTimeFormat(context));
            title.append(format.format(new Date())).append(" ").append(context.getString(R.string.app_name));
            // Type 1 adds a (+2h) suffix to the title.
            if (reminderType == 1)
                title.append(" (+2h)");

            // The activity gets the raw schedule string and type; the same intent is also handed
            // to the notification below.
            final Intent notifyIntent = new Intent(context, RemindersNotifyActivity.class);
            notifyIntent.putExtra("REMINDER_DATA", rSchedule);
            notifyIntent.putExtra("REMINDER_TYPE", reminderType);
            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(notifyIntent);

            showNotification(context, r, notifyIntent, title.toString(), r.title);

        } finally {
            wakeLock.release();
        }
    }

    /**
     * Uses the same target and request code as scheduleAlarm; PendingIntent matching ignores
     * extras, so this finds and cancels the reminder's pending alarm.
     */
    public void cancelAlarm(Context context, String rSchedule) {
        Reminder r = Reminder.parse(rSchedule);
        if (r == null)
            return;

        Intent intent = new Intent(context, RemindersBroadcastReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, r.getId(), intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    /**
     * Skips disabled reminders and those whose next trigger time is 0. The reminder id as request
     * code, together with FLAG_UPDATE_CURRENT, keeps one pending alarm per reminder and replaces
     * older extras and times. trigger_time lets onReceive measure how late a delivery is.
     */
    public void scheduleAlarm(Context context, String rSchedule) {
        Reminder r = Reminder.parse(rSchedule);
        if (r == null)
            return;

        if (!r.enabled)
            return;

        long when = r.getNextTriggerTime();
        if (when == 0)
            return;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, RemindersBroadcastReceiver.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("schedule", rSchedule);
        intent.putExtra("trigger_time", when);
        intent.putExtra("REMINDER_TYPE", r.type);

        PendingIntent sender = PendingIntent.getBroadcast(context, r.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, when, sender);
    }

    /**
     * Fires once after the given minutes, so 10 means 600000 ms from now. It shares the target and
     * request code of scheduleAlarm, so it replaces the reminder's regular pending alarm;
     * onReceive schedules the regular one again when the snooze fires. No trigger_time is stored,
     * hence the SNOOZE_ACTIVE exemption.
     */
    public void snoozeAlarm(Context context, String rSchedule, int minutes) {
        Reminder r = Reminder.parse(rSchedule);
        if (r == null)
            return;

        if (!r.enabled)
            return;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, RemindersBroadcastReceiver.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("schedule", rSchedule);
        intent.putExtra("REMINDER_TYPE", 0);
        intent.putExtra("SNOOZE_ACTIVE", true);

        PendingIntent sender = PendingIntent.getBroadcast(context, r.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        long when = System.currentTimeMillis() + minutes * 60 * 1000;
        alarmManager.set(AlarmManager.RTC_WAKEUP, when, sender);
    }

    /**
     * Callable from any instance or from the timer thread; the null check makes a second stop do
     * nothing and frees the slot for the next alarm.
     */
    public void stopAlarmSound() {
        synchronized (lock) {
            if (alarmRingtone != null) {
                alarmRingtone.stop();
                alarmRingtone = null;
            }
        }
    }

    /**
     * Builds the reminder's notification: phone actions for log entry and snooze, wearable actions
     * for edit and snooze, and notifyIntent through a back stack.
     */
    void showNotification(Context context, Reminder r, final Intent notifyIntent, String title, String text) {
        final Intent snoozeIntent = new Intent(context, RemindersNotifyActivity.class);
        snoozeIntent.putExtra("REMINDER_TYPE", r.type);
        snoozeIntent.putExtra("REMINDER_DATA", r.serialize());
        snoozeIntent.putExtra("Operation", 1);
        snoozeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request codes id+1, id+2 and id+3, plus id for the stack intent, keep one reminder's
        // PendingIntents distinct so FLAG_UPDATE_CURRENT does not merge them; Operation 1 marks
        // snooze and 2 marks edit for RemindersNotifyActivity.
        PendingIntent snoozePendingIntent = PendingIntent.getActivity(context, 1 + r.getId(), snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The phone action opens LogEntryActivity directly, while the wearable edit action goes
        // through RemindersNotifyActivity with Operation 2.
        final Intent appIntent = new Intent(context, LogEntryActivity.class);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent appPendingIntent = PendingIntent.getActivity(context, 2 + r.getId(), appIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Intent editIntent = new Intent(context, RemindersNotifyActivity.class);
        editIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        editIntent.putExtra("REMINDER_TYPE", r.type);
        editIntent.putExtra("REMINDER_DATA", r.serialize());
        editIntent.putExtra("Operation", 2);
        PendingIntent editPendingIntent = PendingIntent.getActivity(context, 3 + r.getId(), editIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.c textStyle = new NotificationCompat.c();
        textStyle.a(text);

        // wear actions
        NotificationCompat.Action editAction = new NotificationCompat.Action.Builder(R.drawable.ic_action_edit_white, context.getString(R.string.screen_log_entry_name), editPendingIntent).build();
        NotificationCompat.Action snoozeAction = new NotificationCompat.Action.Builder(R.drawable.ic_action_time_white, context.getString(R.string.alarm_snooze), snoozePendingIntent).build();

        // Create the notification.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context) //
                .a(R.drawable.notification) //
                .b(1) //
                .addAction(R.drawable.ic_action_edit_white, context.getString(R.string.screen_log_entry_name), appPendingIntent) //
                .addAction(R.drawable.ic_action_time_white, context.getString(R.string.alarm_snooze), snoozePendingIntent) //
                .a(title) //
                .b(text) //
                .setStyle(textStyle) //
                .extend(new NotificationCompat.WearableExtender().addAction(editAction).addAction(snoozeAction));

        // Set up an intent so that tapping the notification returns to this app:
        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // The back stack starts from MainActivity's declared parents, and its PendingIntent uses
        // the reminder id as its request code.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.a(notifyIntent);
        notificationBuilder.a(stackBuilder.getPendingIntent(r.getId(), PendingIntent.FLAG_UPDATE_CURRENT));

        // Get a NotificationManager to publish the notification.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the reminder id, so a later alarm for the same reminder replaces
        // its earlier notification.
        notificationManager.notify(r.getId(), notificationBuilder.b());
    }
}
