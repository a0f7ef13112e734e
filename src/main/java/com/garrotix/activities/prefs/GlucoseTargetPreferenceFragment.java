/*
 * Glucose threshold settings: too high, high, low, too low and target, plus after-meal variants.
 * Each change to one of the accepted keys, and each summary reload, calls the inherited
 * updateGlucoseTargets for that key with false as its second argument.
 */
package com.garrotix.activities.prefs;

import app.ui2.UiHelper;

import android.os.Bundle;

import androidx.preference.Preference;

import com.garrotix.R;

public class GlucoseTargetPreferenceFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.glucose_target_preferences, rootKey);

        UiHelper.applyLanguage(getActivity(), this.getClass().getName());
        UiHelper.applyLanguage(getActivity(), this.getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void reloadSummaries() {
        // Covers the same eight keys that onPreferenceChange accepts, so add a new threshold key
        // to both.
        this.updateGlucoseTargets("pref_glucose_too_hi", false);
        this.updateGlucoseTargets("pref_glucose_hi", false);
        this.updateGlucoseTargets("pref_glucose_low", false);
        this.updateGlucoseTargets("pref_glucose_too_low", false);
        this.updateGlucoseTargets("pref_glucose_target", false);
        this.updateGlucoseTargets("pref_glucose_too_hi_after_meal", false);
        this.updateGlucoseTargets("pref_glucose_hi_after_meal", false);
        this.updateGlucoseTargets("pref_glucose_low_after_meal", false);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object objValue) {
        // Other keys get no summary update but still return true, so the framework persists them.
        if(preference.getKey().equals("pref_glucose_hi")
                || preference.getKey().equals("pref_glucose_low")
                || preference.getKey().equals("pref_glucose_target")
                || preference.getKey().equals("pref_glucose_too_low")
                || preference.getKey().equals("pref_glucose_too_hi")
                || preference.getKey().equals("pref_glucose_hi_after_meal")
                || preference.getKey().equals("pref_glucose_low_after_meal")
                || preference.getKey().equals("pref_glucose_too_hi_after_meal")) {

            this.updateGlucoseTargets(preference.getKey(), false);
        }

        return true;
    }

    @Override
    public int getTitleResId() {
        return R.string.prefsTitleGlucoseTarget;
    }

}
