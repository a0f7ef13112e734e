package com.garrotix.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.garrotix.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.database.EntryStore;
import app.database.LogEntry;
import app.insulin.BasalRateUtils;
import app.insulin.PreferenceHelper;

/**
 * A pump's basal alarm: set for the next basal change, its intent fires the receiver, which ends
 * the temporary rate with an entry at the profile's rate, tells the app and sets the next alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class BasalBroadcastReceiverTest {

    @Test
    public void basalAlarmStoresEntryAndRearms() throws Exception {
        StartApp.prepareDevice();
        // The app's statics belong to this test's application: settings and diary start anew.
        PreferenceHelper.appContext = null;
        EntryStore.instance = null;
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_therapy", "PUMP")
                .putString("pref_basal_rates", "0.85")
                .putBoolean("PumpActionsBasalSuspended", false)
                .putBoolean("PumpActionsBasalTemp", true)
                .commit();
        PreferenceHelper.initialize(app, true);
        BasalRateUtils.init(app);

        BasalBroadcastReceiver.scheduleNextBasal(app);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);

        long firedAt = System.currentTimeMillis();
        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();

        Cursor rows = EntryStore.getInstance(app).queryEntriesBetween(firedAt, Long.MAX_VALUE);
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        LogEntry entry = EntryStore.entryFromCursor(rows);
        assertEquals(0.85f, entry.basal, 0.001f);
        boolean told = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            told |= "com.garrotix.BASAL_CHANGED".equals(sent.getAction());
        }
        assertTrue(told);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
