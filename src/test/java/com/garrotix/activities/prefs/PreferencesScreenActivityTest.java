package com.garrotix.activities.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.insulin.PreferenceHelper;

import com.garrotix.R;
import com.garrotix.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each settings screen opens by its screen name and shows the stored values; a changed value is
 * stored and stamped for sync; a value the screen refuses is not stored.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesScreenActivityTest {

    @Test
    public void screensShowStoredValuesAndStoreChanges() {
        SharedPreferences prefs = storedValues();
        String[][] screens = {
                {"units_screen", "pref_glucose_unit", "mg/dL"},
                {"medications_screen", "pref_medication_1", "My insulin"},
                {"categories_screen", null, null},
                {"reminders_screen", null, null},
                {"target_screen", "pref_glucose_target", "110 mg/dL"},
                {"personal_screen", "pref_weight", "70 kg"},
                {"ui_screen", null, null},
                {"treatment_screen", "pref_therapy", "Injections"},
        };
        BasePreferenceFragment fragment = null;
        for (String[] screen : screens) {
            PreferencesScreenActivity activity = open(screen[0]);
            fragment = (BasePreferenceFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
            assertEquals(screen[0], activity.getString(fragment.getTitleResId()), activity.getSupportActionBar().getTitle());
            if (screen[1] != null) {
                assertEquals(screen[0], screen[2], String.valueOf(fragment.findPreference(screen[1]).getSummary()));
            }
            if (screen[0].equals("target_screen")) {
                ((EditTextPreference) fragment.findPreference("pref_glucose_target")).setText("120");
                assertEquals("120", prefs.getString("pref_glucose_target", ""));
                assertEquals("120 mg/dL", String.valueOf(fragment.findPreference("pref_glucose_target").getSummary()));
                assertTrue(prefs.getLong("pref_timestamp_pref_glucose_target", 0) > 0);
            }
        }
    }

    @Test
    public void customMedicationIsNotStoredBeforeItIsNamed() {
        SharedPreferences prefs = storedValues();
        PreferencesScreenActivity activity = open("medications_screen");
        BasePreferenceFragment fragment = (BasePreferenceFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        ListPreference medication = fragment.findPreference("pref_medication_1");
        prefs.edit().putString("pref_medication_1", "1").commit();

        assertFalse(medication.callChangeListener("0"));
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals("1", prefs.getString("pref_medication_1", ""));
    }

    private static SharedPreferences storedValues() {
        StartApp.prepareDevice();
        // A new Application for each test: the helper is set up again on this one's preferences.
        PreferenceHelper.appContext = null;
        PreferenceHelper.initialize(RuntimeEnvironment.getApplication(), true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit()
                .putString("pref_glucose_unit", "mg/dL")
                .putString("pref_glucose_target", "110")
                .putString("pref_medication_1", "0")
                .putString("pref_medication_1_other_name", "My insulin")
                .putString("pref_weight", "70")
                .putString("pref_therapy", "MDI")
                .commit();
        return prefs;
    }

    private static PreferencesScreenActivity open(String screenName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesScreenActivity.class)
                .putExtra("screen_name", screenName);
        PreferencesScreenActivity activity = Robolectric.buildActivity(PreferencesScreenActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
