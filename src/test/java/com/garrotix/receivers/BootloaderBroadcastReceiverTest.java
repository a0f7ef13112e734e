package com.garrotix.receivers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.garrotix.StartApp;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.diary.list.Reminder;
import app.insulin.PreferenceHelper;
import app.ui2.AppUtils;
import app.database.EntryStore;
import androidx.work.Configuration;
import androidx.work.WorkManager;

/**
 * After the device boots, the stored reminders, the daily usage reminder and the pump's basal
 * alarm are set again.
 */
@RunWith(RobolectricTestRunner.class)
public class BootloaderBroadcastReceiverTest {

    @Test
    public void bootSetsEveryStoredAlarmAgain() throws Exception {
        StartApp.prepareDevice();
        // The app's statics belong to this test's application: settings and diary start anew.
        PreferenceHelper.appContext = null;
        EntryStore.instance = null;
        // What WorkManager's start-up provider does on a device.
        try {
            WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
        } catch (IllegalStateException alreadyStarted) {
            // An earlier test of this run started it.
        }
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_therapy", "PUMP")
                .putString("pref_basal_rates", "0.8")
                .putBoolean("PumpActionsBasalSuspended", false)
                .commit();
        PreferenceHelper.initialize(app, true);
        AppUtils.addReminder(app, new Reminder(101, "Morning"));
        Reminder once = new Reminder(202, "Pharmacy");
        once.repeating = false;
        once.time = new Date(System.currentTimeMillis() + 3 * 3600000L);
        AppUtils.addReminder(app, once);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        Set<Integer> armed = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            armed.add(shadowOf(alarm.operation).getRequestCode());
        }
        // The two reminders, the usage reminder (999) and the basal alarm (1111).
        assertTrue(armed.toString(), armed.containsAll(java.util.Arrays.asList(101, 202, 999, 1111)));
    }
}
