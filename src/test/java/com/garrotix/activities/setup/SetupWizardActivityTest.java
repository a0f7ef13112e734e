package com.garrotix.activities.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.insulin.PreferenceHelper;

import com.garrotix.R;
import com.garrotix.StartApp;
import com.garrotix.activities.MainActivity;
import com.garrotix.activities.SplashActivity;
import com.garrotix.activities.StartupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A new user's first run: launcher, disclaimer, then the wizard's pages with entered values.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardActivityTest {

    /** A new Application for each test: the helper is set up again on this one's preferences. */
    @Before
    public void resetPreferenceHelper() {
        PreferenceHelper.appContext = null;
    }

    @Test
    public void wizardStoresEnteredValuesAndOpensDashboard() throws Exception {
        StartApp.prepareDevice();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        StartApp.settle(splash);
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        startup.findViewById(R.id.btnStartupSkipApp).performClick(); // "Accept and set up"
        SetupWizardActivity wizard = Robolectric.buildActivity(SetupWizardActivity.class,
                shadowOf(startup).getNextStartedActivity()).setup().get();
        StartApp.settle(wizard);

        next(wizard); // past the login page: no account, the wizard goes on locally
        WizardUnitsFragment units = (WizardUnitsFragment) wizard.currentPage;
        units.mgDlButton.performClick();
        next(wizard);
        PersonalInfoFragment personal = (PersonalInfoFragment) wizard.currentPage;
        personal.firstNameInput.setText("Ana");
        personal.weightInput.setText("70");
        personal.heightInput.setText("175");
        next(wizard);
        TherapyFragment therapy = (TherapyFragment) wizard.currentPage;
        therapy.dose05Button.performClick();
        next(wizard);
        MedicationPage medication = (MedicationPage) wizard.currentPage;
        medication.medication1Choice.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        next(wizard);
        RangesFragment ranges = (RangesFragment) wizard.currentPage;
        ranges.tooHighInput.setText("250");
        ranges.highInput.setText("180");
        ranges.targetInput.setText("110");
        ranges.lowInput.setText("70");
        ranges.tooLowInput.setText("55");
        next(wizard);
        assertTrue(wizard.currentPage instanceof SummaryFragment);
        next(wizard); // Finish

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(wizard);
        assertEquals("mg/dL", prefs.getString("pref_glucose_unit", ""));
        assertEquals("Ana", prefs.getString("pref_first_name", ""));
        assertEquals("70", prefs.getString("pref_weight", ""));
        assertEquals("MDI", prefs.getString("pref_therapy", ""));
        assertEquals("DOSE_PRECISION_0_5", prefs.getString("pref_dose_precision", ""));
        assertEquals("1", prefs.getString("pref_medication_1", ""));
        assertEquals("110", prefs.getString("pref_glucose_target", ""));
        assertTrue(prefs.getBoolean("PREFS_WIZARD_COMPLETED", false));
        assertEquals(MainActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unitsPageLeftUnchangedKeepsGlucoseUnitAndTargets() throws Exception {
        StartApp.prepareDevice();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("pref_glucose_unit", "mg/dL").putString("pref_glucose_target", "110").commit();
        SetupWizardActivity wizard = Robolectric.buildActivity(SetupWizardActivity.class).setup().get();
        StartApp.settle(wizard);

        next(wizard);
        assertTrue(wizard.currentPage instanceof WizardUnitsFragment);
        next(wizard);

        assertEquals("mg/dL", prefs.getString("pref_glucose_unit", ""));
        assertEquals("110", prefs.getString("pref_glucose_target", ""));
    }

    @Test
    public void finishWithoutRatiosAsksBeforeFinishing() throws Exception {
        StartApp.prepareDevice();
        SetupWizardActivity wizard = Robolectric.buildActivity(SetupWizardActivity.class,
                new Intent().putExtra("initial_setup", true)).setup().get();
        StartApp.settle(wizard);

        shadowOf(wizard).clickMenuItem(R.id.action_finish);

        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(wizard.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(wizard).getBoolean("PREFS_WIZARD_COMPLETED", false));
    }

    private static void next(SetupWizardActivity wizard) {
        wizard.nextButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
