package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.garrotix.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import app.insulin.PreferenceHelper;
import app.database.EntryStore;
import androidx.work.Configuration;
import androidx.work.WorkManager;

/**
 * The public SAVE_LOG_ENTRY action: another app, asking for the result, opens the entry screen
 * filled from its extras (glucose in mmol/L, shown in the user's mg/dL) and gets the saved entry
 * back.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveLogEntryActionTest {

    @Test
    public void saveActionFillsTheEntryAndReturnsIt() throws Exception {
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
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("DISCLAIMER_ACCEPTED", true)
                .putBoolean("PREFS_WIZARD_COMPLETED", true)
                .putInt("PREVIOUS_VERSION", 250)
                .putString("pref_glucose_unit", "mg/dL")
                .commit();
        Intent save = new Intent("com.garrotix.action.SAVE_LOG_ENTRY")
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("GLUCOSE", 7.0f)
                .putExtra("CARBS", 30f)
                .putExtra("NOTES", "from the pump app");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, save);
        shadowOf(splash.get()).setCallingActivity(new ComponentName("org.example.pump", "org.example.pump.Main"));
        splash.setup();
        StartApp.settle(splash.get());
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(LogEntryActivity.class.getName(), next.getComponent().getClassName());

        LogEntryActivity screen = Robolectric.buildActivity(LogEntryActivity.class, next).setup().get();
        StartApp.settle(screen);
        assertEquals(126f, Float.parseFloat(screen.glucoseEdit.getText().toString()), 0.5f);
        assertEquals("30", screen.carbsEdit.getText().toString());
        assertEquals("from the pump app", screen.notesEdit.getText().toString());

        shadowOf(screen).clickMenuItem(2131297260);
        StartApp.settle(screen);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("from the pump app", shadowOf(screen).getResultIntent().getCharSequenceExtra("notes").toString());
    }
}
