/*
 * Shows the treatment settings and keeps their summaries current, and rewrites related settings
 * when the therapy or pump brand changes. A therapy change picks a dose precision. Pumps get one
 * set by brand, pills get DOSE_PRECISION_1 with dual-wave and active-insulin calculation turned
 * off, and any other therapy gets DOSE_PRECISION_1. These writes use commit so the precision
 * summary, refreshed right after, reads the new value. reloadSummaries refreshes every summary on
 * the screen.
 */
package com.garrotix.activities.prefs;

import app.ui2.UiHelper;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;

import com.garrotix.R;

import app.insulin.PreferenceHelper;

public class TreatmentPreferenceFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {

    @Override
    public int getTitleResId() {
        return R.string.treatment;
    }

    @Override
    public void onCreatePreferences(Bundle icicle, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_treatment, rootKey);
        UiHelper.applyLanguage(getActivity(), getClass().getName());
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        // The therapy summary is updated before the PreferenceHelper checks choose which precision
        // to store.
        if (preference.getKey().equals("pref_therapy")) {
            updateTherapy();

            if (PreferenceHelper.isTherapyPump()) {
                updatePrecisionByBrand(); // switching to proper bolus precision
            } else if (PreferenceHelper.isTherapyPills()) {
                // For pill therapy, the dual-wave and active-insulin flags are cleared in the same
                // commit as the precision.
                SharedPreferences.Editor prefEdit = sharedPreferences.edit();
                prefEdit.putString("pref_dose_precision", "DOSE_PRECISION_1");
                prefEdit.putBoolean("pref_calc_dualwave", false);
                prefEdit.putBoolean("pref_calc_active_insulin", false);
                prefEdit.commit();
                updatePrecision();
            } else {
                SharedPreferences.Editor prefEdit = sharedPreferences.edit();
                prefEdit.putString("pref_dose_precision", "DOSE_PRECISION_1");
                prefEdit.commit();
                updatePrecision();
            }
        }

        if (preference.getKey().equals("pref_pump_brand")) {
            // A brand change first refreshes the brand summary, then resets the dose precision to
            // the one for the new brand.
            updateBrand();
            updatePrecisionByBrand();
        }

        if (preference.getKey().equals("pref_dose_precision")) {
            updatePrecision();
        }

        if (preference.getKey().equals("pref_calc_active_insulin")) {
            updateCalcActiveInsulin();
        }

        if (preference.getKey().equals("pref_insulin_activity_duration")) {
            updateActiveInsulinDuration();
        }

        if (preference.getKey().equals("pref_include_sensor_data")) {
            updateIncludeSensorData();
        }

        // The six meal start and end time keys share one summary updater that takes the key.
        if (preference.getKey().equals("pref_breakfast_time") || preference.getKey().equals("pref_lunch_time") || preference.getKey().equals("pref_dinner_time")
                || preference.getKey().equals("pref_breakfast_end_time") || preference.getKey().equals("pref_lunch_end_time") || preference.getKey().equals("pref_dinner_end_time")) {

            updateTimeSummary(preference.getKey());
        }

        if (preference.getKey().equals("pref_carbohydrates_ratios")) {
            updateCoverageData();
        }

        if (preference.getKey().equals("pref_insulin_sensitivities")) {
            updateSensitivityData();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void reloadSummaries() {
        updateTherapy();
        updateBrand();
        updatePrecision();
        updateCalcActiveInsulin();
        updateActiveInsulinDuration();
        updateIncludeSensorData();
        updateTimeSummary("pref_breakfast_time");
        updateTimeSummary("pref_lunch_time");
        updateTimeSummary("pref_dinner_time");
        updateTimeSummary("pref_breakfast_end_time");
        updateTimeSummary("pref_lunch_end_time");
        updateTimeSummary("pref_dinner_end_time");
        updateCoverageData();
        updateSensitivityData();
    }

    @SuppressLint("CommitPrefEdits")
    public void updatePrecisionByBrand() {
        String brand = sharedPreferences.getString("pref_pump_brand", "OTHER");

        SharedPreferences.Editor prefEdit = sharedPreferences.edit();

        // Only "PUMP_8" gets DOSE_PRECISION_2. Every other brand, including the "OTHER" default
        // read when nothing is stored, gets DOSE_PRECISION_0_01.
        if (brand.equals("PUMP_8")) {
            prefEdit.putString("pref_dose_precision", "DOSE_PRECISION_2");
        } else {
            prefEdit.putString("pref_dose_precision", "DOSE_PRECISION_0_01");
        }

        // commit writes synchronously, so updatePrecision below sees the value just stored.
        prefEdit.commit();
        updatePrecision();
    }
}
