package com.garrotix.receivers;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.garrotix.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.EntryStore;
import app.database.LogEntry;
import app.insulin.PreferenceHelper;

/**
 * The daily usage reminder: its alarm shows the notice on a day with nothing logged, not when the
 * user opted out, and not once the day has an entry.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageReminderTest {

    @Test
    public void usageReminderOnlyOnADayWithNothingLogged() throws Exception {
        StartApp.prepareDevice();
        // The app's statics belong to this test's application: settings and diary start anew.
        PreferenceHelper.appContext = null;
        EntryStore.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        PreferenceHelper.initialize(app, true);
        RemindersBroadcastReceiver.scheduleUsageReminder(app);
        Intent daily = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation).getSavedIntent();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        fire(app, daily);
        assertNotNull(shadowOf(notifications).getNotification(777));
        notifications.cancelAll();

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_disable_usage_notifications", true).commit();
        fire(app, daily);
        assertNull(shadowOf(notifications).getNotification(777));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_disable_usage_notifications", false).commit();
        EntryStore.getInstance(app).saveEntry(new LogEntry(System.currentTimeMillis(), 5.5f, 0f, 0f, 0f, 0, 0, 0f, 0f, 0f, 0, "breakfast"));
        fire(app, daily);
        assertNull(shadowOf(notifications).getNotification(777));
    }

    private static void fire(Application app, Intent alarm) {
        app.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
