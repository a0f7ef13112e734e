package com.garrotix.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.garrotix.StartApp;
import com.garrotix.activities.RemindersNotifyActivity;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.diary.list.Reminder;
import app.insulin.PreferenceHelper;
import app.database.EntryStore;

/**
 * A reminder's alarm goes off: the notification and the pop-up show, snooze rings it again later,
 * dismiss clears it.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersBroadcastReceiverTest {

    @Test
    public void firedReminderShowsAndSnoozesThenDismisses() throws Exception {
        StartApp.prepareDevice();
        // The app's statics belong to this test's application: settings and diary start anew.
        PreferenceHelper.appContext = null;
        EntryStore.instance = null;
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Application app = RuntimeEnvironment.getApplication();
        PreferenceHelper.initialize(app, true);
        Reminder reminder = new Reminder(4242, "Check glucose");
        reminder.sound = false;
        // Repeating at this time of day: the next alarm is due tomorrow.
        reminder.time = new Date(System.currentTimeMillis() - 1000);
        RemindersBroadcastReceiver.scheduleAlarm(app, reminder.serialize());

        // The alarm goes off: its own intent reaches the receiver.
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        fired.putExtra("trigger_time", System.currentTimeMillis());
        app.sendBroadcast(fired);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification(4242));
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(RemindersNotifyActivity.class.getName(), popup.getComponent().getClassName());

        // Snooze, the pop-up's first button (5 minutes): it rings again within ten minutes.
        RemindersNotifyActivity screen = Robolectric.buildActivity(RemindersNotifyActivity.class, popup).setup().get();
        ViewGroup buttons = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt(2).performClick();
        assertTrue(ringsSoon(alarms));
        assertNull(shadowOf(notifications).getNotification(4242));

        // Dismiss from the notification: the snoozed alarm is cancelled.
        Intent dismiss = new Intent(app, RemindersNotifyActivity.class).putExtra("com.garrotix.REMINDER_DATA", reminder.serialize()).putExtra("Operation", 2);
        Robolectric.buildActivity(RemindersNotifyActivity.class, dismiss).setup();
        assertFalse(ringsSoon(alarms));
    }

    @Test
    public void removingSnoozedAlarmKeepsLongerIdsThatEndWithIt() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SNOOZED_ALARMS", "12,112,").commit();
        RemindersBroadcastReceiver.removeSnoozedAlarm(app, 12);
        assertEquals("112,", PreferenceManager.getDefaultSharedPreferences(app).getString("SNOOZED_ALARMS", null));
    }

    private static boolean ringsSoon(AlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() < System.currentTimeMillis() + 10 * 60000) {
                return true;
            }
        }
        return false;
    }
}
