package com.garrotix.receivers;

import static app.glucose.ble.DeviceTestSetup.boundService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.garrotix.StartApp;
import com.garrotix.activities.CGMActivity;
import com.garrotix.comm.dto.ble.BLEDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.ble.BleServiceStarter;
import app.insulin.PreferenceHelper;

/**
 * The no-data alarm: turned on in the CGM settings with a bridge paired, it checks every 10
 * minutes and notifies once no reading came for 15 minutes.
 */
@RunWith(RobolectricTestRunner.class)
public class CGMNoRecentDataBroadcastReceiverTest {

    @Test
    public void alarmNotifiesAfterFifteenMinutesWithoutReading() throws Exception {
        StartApp.prepareDevice();
        Context app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // a signed-in user keeps the paired devices
        app.getSharedPreferences("CONNECTION_PREFERENCES", 0).edit().putInt("PREF_CURRENT_USER_ID", 1).commit();
        // the preferences helper keeps the context of the test class run before
        PreferenceHelper.appContext = null;
        PreferenceHelper.initialize(app, true);
        BleServiceStarter.saveDevice(app, new BLEDevice(1, "BLU01234", "00:11:22:33:44:77", 2));
        app.getSharedPreferences("CGM_PREFS", 0).edit().putBoolean("CGM_PREF_ENABLE_NO_RECENT_DATA_ALARM", false).commit();

        boundService(app);
        CGMActivity activity = Robolectric.buildActivity(CGMActivity.class).setup().get();
        activity.noRecentDataAlarmButton.performClick();

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarms).getScheduledAlarms()) {
            Intent saved = scheduled.operation == null ? null : shadowOf(scheduled.operation).getSavedIntent();
            if (saved != null && new ComponentName(app, CGMNoRecentDataBroadcastReceiver.class).equals(saved.getComponent())) {
                alarm = scheduled;
            }
        }
        assertNotNull(alarm);
        assertEquals(10 * 60000L, alarm.interval);

        long now = System.currentTimeMillis();
        app.getSharedPreferences("CGM_PREFS", 0).edit().putLong("CGM_PREF_LAST_GLUCOSE_TIME", now - 20 * 60000L).commit();
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new CGMNoRecentDataBroadcastReceiver().onReceive(app, fired);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(3131));
    }
}
