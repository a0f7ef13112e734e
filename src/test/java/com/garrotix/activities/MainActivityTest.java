package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import com.garrotix.R;
import com.garrotix.StartApp;
import com.garrotix.activities.prefs.PreferencesScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.EntryStore;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;

/**
 * The dashboard, opened by the launcher once set up, shows what was logged over three days; its
 * menu opens the eight settings screens, and a target changed there is the calculator's.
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
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_insulin_sensitivities", "2").commit();
        StartApp.setUp(3);
        // A reading of another profile on this device stays out of this user's list.
        ContentValues other = new ContentValues();
        other.put("user_id", PreferenceHelper.getCurrentUserId() + 1);
        other.put("entry_datetime", System.currentTimeMillis() - 10 * DateUtils.DAY_IN_MILLIS);
        other.put("glucose", 9f);
        other.put("is_sensor", 0);
        EntryStore.getInstance(app).database.insert("entries_table", null, other);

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

        RecyclerView headers = ((PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentById(R.id.main_menu_items)).getListView();
        Set<String> screens = new HashSet<>();
        for (int i = 0; i < headers.getAdapter().getItemCount(); i++) {
            View header = headers.findViewHolderForAdapterPosition(i).itemView;
            header.performClick();
            Intent open = shadowOf(main).getNextStartedActivity();
            PreferencesScreenActivity screen = Robolectric.buildActivity(PreferencesScreenActivity.class, open).setup().get();
            assertEquals(((TextView) header.findViewById(android.R.id.title)).getText().toString(), screen.getSupportActionBar().getTitle().toString());
            screens.add(open.getStringExtra("screen_name"));
            if (open.getStringExtra("screen_name").equals("target_screen")) {
                ((EditTextPreference) ((PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.container)).findPreference("pref_glucose_target")).setText("8");
            }
            // The menu scrolls on to the next header, as a finger would.
            headers.scrollBy(0, header.getHeight());
        }
        assertEquals(8, screens.size());
        // The calculator tile: (10 - 8) / 2 = 1 U correction.
        main.remindersCard.performClick();
        CalculatorActivity calculator = Robolectric.buildActivity(CalculatorActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        StartApp.settle(calculator);
        calculator.glucoseEdit.setText("10");
        assertEquals(1f, calculator.calculationData[13], 0.001f);
    }
}
