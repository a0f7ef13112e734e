package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.RadioButton;

import com.garrotix.R;
import com.garrotix.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import app.database.EntryStore;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;

/**
 * The dashboard's pump basal action: a temporary rate stores its entry and sets the alarm for its
 * end.
 */
@RunWith(RobolectricTestRunner.class)
public class BasalDialogTest {

    @Test
    public void temporaryRateIsStoredAndItsEndArmed() throws Exception {
        StartApp.prepareDevice();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The app's statics belong to this test's application: settings and diary start anew.
        PreferenceHelper.appContext = null;
        EntryStore.instance = null;
        StatsEngine.instance = null;
        // What WorkManager's start-up provider does on a device.
        try {
            WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
        } catch (IllegalStateException alreadyStarted) {
            // An earlier test of this run started it.
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_therapy", "PUMP")
                .putString("pref_basal_rates", "0.8")
                .putBoolean("DISCLAIMER_ACCEPTED", true).putBoolean("PREFS_WIZARD_COMPLETED", true)
                .putInt("PREVIOUS_VERSION", RuntimeEnvironment.getApplication().getPackageManager()
                        .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionCode)
                .commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        StartApp.settle(splash);
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        StartApp.settle(dashboard);
        long start = System.currentTimeMillis();

        dashboard.pumpActionButton.performClick();
        AlertDialog basal = ShadowAlertDialog.getLatestAlertDialog();
        basal.findViewById(R.id.dialog_basal_temp).performClick();
        ((RadioButton) basal.findViewById(R.id.dialog_basal_temp_type_rate)).setChecked(true);
        ((EditText) basal.findViewById(R.id.dialog_basal_temp_rate_edit)).setText("1.2");
        basal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Cursor rows = EntryStore.getInstance(dashboard).queryEntriesBetween(start, Long.MAX_VALUE);
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals(1.2f, EntryStore.entryFromCursor(rows).basal, 0.001f);
        boolean armed = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(dashboard.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            armed |= Math.abs(alarm.getTriggerAtMs() - (start + 30 * 60000)) < 60000;
        }
        assertTrue(armed);
    }
}
