/*
 * Shows the treatment settings and keeps dependent dose settings in step when one of them changes.
 * onPreferenceChange sends each changed key to the matching update method from the base class. A
 * therapy or pump brand change also rewrites the stored dose precision with commit before its
 * summary is refreshed. reloadSummaries refreshes every summary in a fixed list.
 */
package com.garrotix.activities.prefs;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;

import com.garrotix.R;
import com.garrotix.activities.Preferences;
import app.insulin.PreferenceHelper;
import com.lorvivel.wtf.AppHelper;

public class TreatmentFragment extends Preferences.PreferencesBaseFragment implements Preference.OnPreferenceChangeListener {

    @Override
    public String getTitleCategoryKey() {
        return "pref_category_treatment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.treatment_preferences);
        hideTitleCategoryOnDualPane();
        AppHelper.initScreen(this.getClass().getName(), getActivity());
    }

    @Override
    @SuppressLint("CommitPrefEdits")
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // A therapy change resets dose precision: pump therapy takes it from the brand, any other
        // therapy uses DOSE_PRECISION_1. Pills therapy also turns off dual-wave and active-insulin
        // calculation.
        if (preference.getKey().equals("pref_therapy")) {
            // The therapy summary is updated first, then the branches read the therapy through
            // PreferenceHelper. In each branch, updatePrecision runs only after the commit, so the
            // precision summary shows the value just written.
            updateTherapy();
            if (PreferenceHelper.isTherapyPump()) {
                updatePrecisionByBrand();
            } else {
                if (PreferenceHelper.isTherapyPills()) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("pref_dose_precision", "DOSE_PRECISION_1");
                    editor.putBoolean("pref_calc_dualwave", false);
                    editor.putBoolean("pref_calc_active_insulin", false);
                    editor.commit();
                    updatePrecision();
                } else {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("pref_dose_precision", "DOSE_PRECISION_1");
                    editor.commit();
                    updatePrecision();
                }
            }
        }
        // A brand change always reruns updatePrecisionByBrand, which does not check the therapy,
        // so choosing a brand overwrites any precision picked earlier.
        if (preference.getKey().equals("pref_pump_brand")) {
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
        // All six meal start and end keys share one handler that takes the key; a new meal time
        // key must be added both here and in reloadSummaries.
        if (preference.getKey().equals("pref_breakfast_time") || preference.getKey().equals("pref_lunch_time") || preference.getKey().equals("pref_dinner_time") ||
                preference.getKey().equals("pref_breakfast_end_time") || preference.getKey().equals("pref_lunch_end_time") || preference.getKey().equals("pref_dinner_end_time")) {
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

    /**
     * The brand defaults to "OTHER". "PUMP_8" gives DOSE_PRECISION_2, and any other value,
     * including the default, gives DOSE_PRECISION_0_01. The value is committed before
     * updatePrecision refreshes the summary.
     */
    @SuppressLint("CommitPrefEdits")
    void updatePrecisionByBrand() {
        String brand = sharedPreferences.getString("pref_pump_brand", "OTHER");

        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (brand.equals("PUMP_8")) {
            editor.putString("pref_dose_precision", "DOSE_PRECISION_2");
        } else {
            editor.putString("pref_dose_precision", "DOSE_PRECISION_0_01");
        }
        editor.commit();

        updatePrecision();
    }
}
