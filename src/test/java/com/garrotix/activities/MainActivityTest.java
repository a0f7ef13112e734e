package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import java.io.File;

import com.garrotix.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.EntryStore;
import app.database.LogEntry;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;

/**
 * The dashboard, opened by the launcher once set up, shows what was logged over three days.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensDashboardWithLastValuesAndAverages() throws Exception {
        StartApp.prepareDevice();
        Context app = RuntimeEnvironment.getApplication();
        PreferenceHelper.appContext = null;
        EntryStore.instance = null;
        StatsEngine.instance = null;
        new File(Environment.getDataDirectory(), "data/" + app.getPackageName() + "/statistics.dat").delete();
        PreferenceHelper.initialize(app, true);
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DISCLAIMER_ACCEPTED", true)
                .putBoolean("PREFS_WIZARD_COMPLETED", true).putInt("PREVIOUS_VERSION", version).commit();
        EntryStore store = EntryStore.getInstance(app);
        long now = System.currentTimeMillis();
        for (int day = 0; day < 3; day++) {
            LogEntry entry = new LogEntry(now - day * DateUtils.DAY_IN_MILLIS - DateUtils.HOUR_IN_MILLIS);
            entry.glucose = 6 + day;
            entry.bolus = 4 + day;
            entry.insulinDose = 30;
            store.saveEntry(entry);
        }

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        StartApp.settle(splash);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        StartApp.settle(main);

        assertEquals("6 mmol/L", main.bloodSugarRow.firstValueView.getText().toString());
        assertEquals("4 " + main.getString(com.garrotix.R.string.units_iu), main.insulinRow.firstValueView.getText().toString());
        assertTrue(main.carbsRow.firstValueView.getText().toString().startsWith("30"));
        assertEquals("7", main.primaryGauge.primaryText);
        assertEquals(3, main.reminderList.getAdapter().getCount());
        main.menuItemThree.performClick();
        assertEquals(LogbookActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
