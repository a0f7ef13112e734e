/*
 * Schedules reminder alarms and a daily usage reminder with AlarmManager, and turns each delivered
 * broadcast into a sound, an activity launch and a notification. scheduleAlarm parses a serialized
 * reminder, computes its next trigger and registers a broadcast back to this receiver that carries
 * the data and the trigger time. onReceive reads those extras, plays a sound when the alarm is on
 * time, schedules the next occurrence and then posts the notification. Snoozed reminder ids are
 * kept as a comma-terminated list under the "SNOOZED_ALARMS" default preference, which onReceive
 * reads and removeSnoozedAlarm prunes. A single static Ringtone, guarded by ringtoneLock, is
 * shared by onReceive, its stop timer and stopAlarmSound.
 */
package com.garrotix.receivers;

import androidx.core.content.ContextCompat;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.garrotix.R;
import com.garrotix.activities.LogEntryActivity;
import com.garrotix.activities.MainActivity;
import com.garrotix.activities.RemindersNotifyActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import app.database.EntryStore;
import app.insulin.PreferenceHelper;
import app.UsageReminder;

import app.diary.list.Reminder;

import app.ui2.AppUtils;

/**
 * Handles three broadcast kinds, chosen by the "type" extra: "usage_reminder",
 * "push_url_notification", and every other value or no value at all, which is treated as a
 * reminder alarm.
 */
public class RemindersBroadcastReceiver extends BroadcastReceiver {

    /**
     * Guards every read and write of alarmRingtone, because the receiver and the daemon stop timer
     * touch that field from different threads.
     */
    public static final Object ringtoneLock = new Object();

    /**
     * Holds the ringtone that is playing now, or null when none is playing. onReceive starts a
     * sound only while this is null, so two overlapping alarms never play two ringtones at once.
     */
    public static Ringtone alarmRingtone = null;

    /**
     * reminderId must be the request code scheduleAlarm used (item.requestId), or a different
     * PendingIntent is cancelled and the alarm stays registered.
     */
    public static void cancelAlarm(Context context, int reminderId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A PendingIntent lookup ignores extras, so this bare intent with the same component and
        // request code matches the one scheduleAlarm registered, even though that one carried
        // extras.
        Intent intent = new Intent(context, RemindersBroadcastReceiver.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent cancelIntent = PendingIntent.getBroadcast(context, reminderId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(cancelIntent);
        // Cancelling the PendingIntent as well as the alarm means later lookups of this request
        // code find nothing until scheduleAlarm creates it again.
        cancelIntent.cancel();

        // A cancelled reminder must not stay in the snooze list. If it did, a later broadcast for
        // the same id would still count as snooze-triggered.
        removeSnoozedAlarm(context, reminderId);
    }

    public static void stopAlarmSound() {
        // Stop and clear happen together under the lock, so a new alarm cannot slip in between
        // them and then lose its ringtone.
        synchronized (ringtoneLock) {
            if (alarmRingtone != null) {
                alarmRingtone.stop();
                alarmRingtone = null;
            }
        }
    }

    /**
     * Removes one id from the comma-terminated snooze list. Removing an id that is absent, or
     * working on an empty list, leaves the stored value unchanged.
     */
    public static void removeSnoozedAlarm(Context context, long reminderId) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String snoozedAlarmsString = preferences.getString("SNOOZED_ALARMS", "");
        // Putting a comma in front lets the first id match too. For example, the list "3,7,12,"
        // with id 7 becomes ",3,7,12,", then ",3,12," after the replace, then "3,12," after
        // substring(1). An empty list becomes "," and then "" again.
        snoozedAlarmsString = ("," + snoozedAlarmsString).replace("," + reminderId + ",", ",").substring(1);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("SNOOZED_ALARMS", snoozedAlarmsString);
        editor.apply();
    }

    public static void scheduleAlarm(Context context, String data) {
        // Nothing is scheduled when the data doesn't parse or the reminder is disabled.
        Reminder item = Reminder.parse(data);
        if (item == null || !item.enabled)
            return;

        // nextTrigger gives an absolute wall-clock time in milliseconds, which matches the
        // RTC_WAKEUP clock used below. A value of 0 means there is no next occurrence.
        long scheduleTime = item.nextTrigger();
        if (scheduleTime == 0) {
            return; // no trigger time to schedule
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, RemindersBroadcastReceiver.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("schedule", data);
        // onReceive subtracts this trigger time from the time of delivery, which tells it how late
        // the alarm is and decides whether the alarm still sounds.
        intent.putExtra("trigger_time", scheduleTime);
        intent.putExtra("com.garrotix.REMINDER_TYPE", item.followUpPending);
        // Using item.requestId as the request code gives each reminder its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier registration for the same id, so
        // rescheduling overwrites it and does not add a second one.
        PendingIntent pendingReminderIntent = PendingIntent.getBroadcast(context, item.requestId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // On Android 12 and later an exact alarm is set only when the app is allowed to schedule
        // them; otherwise this branch sets no alarm at all.
        if(AppUtils.isSdkAtLeast(Build.VERSION_CODES.S)) {
            if(alarmManager.canScheduleExactAlarms())
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, scheduleTime, pendingReminderIntent);

        } else if(AppUtils.isSdkAtLeast(Build.VERSION_CODES.M)) {
            // From Android 6 up to Android 11, the exact alarm may also fire while the device is
            // in Doze idle.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    scheduleTime, pendingReminderIntent);
        } else if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, scheduleTime, pendingReminderIntent);
        } else {
            // Before Android 4.4, set() is already exact, so no separate exact call is needed.
            alarmManager.set(AlarmManager.RTC_WAKEUP, scheduleTime, pendingReminderIntent);
        }
    }

    /**
     * Registers a repeating daily broadcast with type "usage_reminder" under the fixed request
     * code 999.
     */
    public static void scheduleUsageReminder(Context context) {
        Intent intent = new Intent(context, RemindersBroadcastReceiver.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", "usage_reminder");

        // FLAG_NO_CREATE returns null when no matching PendingIntent exists. A non-null result
        // means the daily alarm is already registered, so calling this again does not reset its
        // start time.
        PendingIntent pendingReminderIntent = PendingIntent.getBroadcast(context, 999, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
        if (pendingReminderIntent != null) // alarm already registered
            return;

        pendingReminderIntent = PendingIntent.getBroadcast(context, 999, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC is not a wakeup clock, so a daily firing that falls while the device sleeps is
        // delivered when the device next wakes.
        alarmManager.setRepeating(AlarmManager.RTC,
                AppUtils.getTriggerStartTime(),
                AlarmManager.INTERVAL_DAY,
                pendingReminderIntent);
    }

    /**
     * Dispatches on the "type" extra. Alarms set by scheduleAlarm carry no "type", so they default
     * to "alert" and reach the reminder branch at the end.
     */
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // Must run first; PreferenceHelper.prefs and ringtoneUris are read below.
        PreferenceHelper.initialize(context, true);

        Bundle bundle = intent.getExtras();
        String type = bundle.getString("type", "alert");

        if (type.equals("usage_reminder")) {
            if (PreferenceHelper.prefs.getBoolean("pref_disable_usage_notifications", false))
                return;

            UsageReminder usageReminder = new UsageReminder(context);
            usageReminder.load(EntryStore.getInstance(context));

            String notificationText = null;
            // A notification is built only when the loaded UsageReminder reports shouldNotify.
            // Otherwise notificationText stays null and nothing is posted.
            if (usageReminder.shouldNotify)
                notificationText = context.getString(R.string.msg_usage_reminder_first_use_2);

            if (notificationText != null) {

                Intent contentIntent = new Intent(context, LogEntryActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                contentIntent.putExtra("ENTRY_ID", (long)-2);
                // 777 here is the same id passed to notify below.
                contentIntent.putExtra("NOTIFICATION_ID", 777);
                // This intent and the dismiss intent share request code 888 but target different
                // activities, so they remain separate PendingIntents.
                final PendingIntent pendingContentIntent = PendingIntent.getActivity(context, 888, contentIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                final Intent dismissIntent = new Intent(context, RemindersNotifyActivity.class);
                dismissIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                dismissIntent.putExtra("Operation", 2);
                PendingIntent pendingDismissIntent = PendingIntent.getActivity(context, 888, dismissIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(notificationText);

                String dismissTitle = context.getString(R.string.alert_dismiss);
                NotificationCompat.Action dismissWearAction = new NotificationCompat.Action.Builder(R.drawable.ic_close, dismissTitle, pendingDismissIntent).build();

                NotificationCompat.Builder usageReminderBuilder = new NotificationCompat.Builder(context, "warnings_channel");
                usageReminderBuilder.setSmallIcon(R.drawable.ic_stat_notify);
                usageReminderBuilder.setColor(ContextCompat.getColor(context, R.color.bar_warning_color));
                usageReminderBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
                // The phone's dismiss action opens LogEntryActivity through pendingContentIntent.
                // The Operation 2 intent is used only by the wearable action added below.
                usageReminderBuilder.addAction(R.drawable.ic_close, context.getString(R.string.alert_dismiss), pendingContentIntent);
                usageReminderBuilder.setContentTitle(context.getString(R.string.npid_usage_reminder_message));
                usageReminderBuilder.setContentText(notificationText);
                usageReminderBuilder.setStyle(bigTextStyle);
                NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
                wearableExtender.addAction(dismissWearAction);
                usageReminderBuilder.extend(wearableExtender);

                Intent stackBuilderIntent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                // The parent stack means pressing Back from the opened MainActivity follows its
                // declared parents and does not leave the app at once.
                stackBuilder.addParentStack(new ComponentName(context, MainActivity.class));
                stackBuilder.addNextIntent(stackBuilderIntent);
                usageReminderBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(777, usageReminderBuilder.build());
            }

        } else if (type.equals("push_url_notification")) {
            // Both values default to empty strings when the extras are missing, and they are
            // passed on unchanged.
            String url = bundle.getString("notificationUrl", "");
            String caption = bundle.getString("notificationScreen", "");

            MessagingService.openNotificationTarget(context, url, caption);

        } else {
            String data = bundle.getString("schedule", "");
            // The reminder type that scheduleAlarm stored from item.followUpPending, or 0 when
            // absent. It is forwarded to RemindersNotifyActivity below.
            int source = bundle.getInt("com.garrotix.REMINDER_TYPE", 0);
            boolean isSnoozed = bundle.getBoolean("com.garrotix.SNOOZE_ACTIVE", false);
            Reminder item = Reminder.parse(data);

            // The same leading-comma match as removeSnoozedAlarm, so id 7 is found in "3,7,12,"
            // but not in "17,".
            boolean isSnoozedTriggered = ("," + PreferenceManager.getDefaultSharedPreferences(context).getString("SNOOZED_ALARMS", "")).contains("," + item.requestId + ",");

            long triggerTime = bundle.getLong("trigger_time");
            // How late this delivery is. For example, a trigger at T received at T+240000 gives
            // 240000, which is within the 300000 ms window, so the sound plays. At T+400000 it
            // does not.
            long alarmTime = System.currentTimeMillis() - triggerTime;
            int alarmMaxLength = 300000; // 5 min after the trigger time

            // Play the sound if not snoozed, or if snoozed and listed in the snoozed alarms
            if (alarmTime <= alarmMaxLength && (!isSnoozed || isSnoozedTriggered)) {
                synchronized (ringtoneLock) {
                    // The null check keeps one ringtone at a time: a second reminder that fires
                    // while a sound is playing is silent.
                    if (item.sound && alarmRingtone == null) {

                        Uri alarmSound = null;
                        try {
                            alarmSound = PreferenceHelper.ringtoneUris[item.soundIndex];
                        } catch (ArrayIndexOutOfBoundsException exc) {
                            // A soundIndex that is negative or past the end of the array falls
                            // back to the first ringtone.
                            alarmSound = PreferenceHelper.ringtoneUris[0];
                        }

                        alarmRingtone = RingtoneManager.getRingtone(context, alarmSound);
                        if (alarmRingtone != null) {
                            alarmRingtone.play();
                            new Timer("AlarmSoundTimer", true).schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    stopAlarmSound();
                                }
                            }, Integer.parseInt(PreferenceHelper.prefs.getString("pref_reminder_sound_duration", "10")) * 1000L);
                        }
                    }
                }
            }

            // Schedule the next occurrence of this alarm before anything else
            scheduleAlarm(context, item.serialize());

            // Outdated alarm: don't display the notification
            if (System.currentTimeMillis() - triggerTime > alarmMaxLength && (!isSnoozed || !isSnoozedTriggered)) {
                removeSnoozedAlarm(context, item.requestId);
                return;
            }

            Intent repeatIntent = new Intent(context, RemindersNotifyActivity.class);
            repeatIntent.putExtra("com.garrotix.REMINDER_DATA", data);
            repeatIntent.putExtra("com.garrotix.REMINDER_TYPE", source);
            repeatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Opens the reminder screen straight away with the original data string and type. The
            // same intent is reused below as the target of the notification tap.
            context.startActivity(repeatIntent);

            String message = item.label;

            final Intent dismissIntent = new Intent(context, RemindersNotifyActivity.class);
            dismissIntent.putExtra("com.garrotix.REMINDER_TYPE", item.followUpPending);
            dismissIntent.putExtra("com.garrotix.REMINDER_DATA", item.serialize());
            dismissIntent.putExtra("Operation", 1);
            dismissIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request codes requestId+1, +2 and +3 keep this reminder's three activity
            // PendingIntents apart, because all of them use FLAG_UPDATE_CURRENT and would
            // otherwise overwrite one another's extras.
            PendingIntent pendingSnoozeIntent = PendingIntent.getActivity(context, item.requestId + 1, dismissIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            Intent contentIntent = new Intent(context, LogEntryActivity.class);
            contentIntent.putExtra("com.garrotix.REMINDER_ID", item.requestId);
            contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            contentIntent.putExtra("ENTRY_ID", (long)-2);
            PendingIntent pendingContentIntent = PendingIntent.getActivity(context, item.requestId + 2, contentIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            Intent snoozeIntent = new Intent(context, RemindersNotifyActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            snoozeIntent.putExtra("com.garrotix.REMINDER_TYPE", item.followUpPending);
            snoozeIntent.putExtra("com.garrotix.REMINDER_DATA", item.serialize());
            snoozeIntent.putExtra("Operation", 2);
            // This Operation 2 intent is used only by the wearable action titled "dismiss". The
            // Operation 1 intent above is used by both snooze actions.
            PendingIntent pendingSnoozeWearIntent = PendingIntent.getActivity(context, item.requestId + 3, snoozeIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText("");

            String dismissTitle = context.getString(R.string.alert_dismiss);
            NotificationCompat.Action dismissWearAction = new NotificationCompat.Action.Builder(R.drawable.ic_close, dismissTitle, pendingSnoozeWearIntent).build();

            String snoozeTitle = context.getString(R.string.notification_snooze);
            NotificationCompat.Action snoozeWearAction = new NotificationCompat.Action.Builder(R.drawable.ic_snooze, snoozeTitle, pendingSnoozeIntent).build();

            NotificationCompat.Builder reminderBuilder = new NotificationCompat.Builder(context, "reminders_channel");
            reminderBuilder.setSmallIcon(R.drawable.ic_stat_notify);
            reminderBuilder.setColor(ContextCompat.getColor(context, R.color.bar_warning_color));
            reminderBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            reminderBuilder.addAction(R.drawable.ic_close, context.getString(R.string.alert_dismiss), pendingContentIntent);
            reminderBuilder.addAction(R.drawable.ic_snooze, context.getString(R.string.notification_snooze), pendingSnoozeIntent);
            reminderBuilder.setContentTitle(message);
            reminderBuilder.setContentText("");
            reminderBuilder.setStyle(bigTextStyle);

            if (item.vibrate)
                reminderBuilder.setVibrate(new long[] { 0, 2000, 500, 2000, 500, 2000 });
            else
                reminderBuilder.setVibrate(new long[] { 0, 0});

            NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
            wearableExtender.addAction(dismissWearAction);
            wearableExtender.addAction(snoozeWearAction);
            reminderBuilder.extend(wearableExtender);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(new ComponentName(context, MainActivity.class));
            stackBuilder.addNextIntent(repeatIntent);
            // The content intent rebuilds the MainActivity parent stack under
            // RemindersNotifyActivity. Its request code is requestId, so repeated alarms for the
            // same reminder replace it.
            reminderBuilder.setContentIntent(stackBuilder.getPendingIntent(item.requestId, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification id is item.requestId, so a later alarm for the same reminder
            // replaces the earlier notification.
            mNotificationManager.notify(item.requestId, reminderBuilder.build());

            // Once the notification is shown, the id leaves the snooze list. A later delivery then
            // counts as snooze-triggered only if the id is added to the list again.
            removeSnoozedAlarm(context, item.requestId);
        }
    }
}
