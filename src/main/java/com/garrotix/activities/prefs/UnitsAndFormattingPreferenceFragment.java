/*
 * Shows the unit and format settings, refreshing their summaries and converting stored values when
 * the general or glucose unit changes. While resumed, the fragment is UserProfile's static units
 * listener. An onUpdate callback sets syncUpdateTriggered, so the next change is treated as coming
 * from a sync and is converted without an info dialog. currentUnits and currentGlucoseUnit hold
 * the last units seen; each change is compared against them, and they are then replaced.
 */
package com.garrotix.activities.prefs;

import app.ui2.UiHelper;

import android.os.Bundle;

import androidx.preference.Preference;

import com.garrotix.R;
import com.garrotix.comm.dto.UserProfile;

import app.insulin.BasalRateUtils;

public class UnitsAndFormattingPreferenceFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener, UserProfile.IOnUnitsUpdate {

    /**
     * Set by onUpdate and cleared at the end of every onPreferenceChange, so it suppresses the
     * dialog for one change only. volatile makes the write in onUpdate visible to other threads
     * that read it.
     */
    public volatile boolean syncUpdateTriggered = false;

    @Override
    public int getTitleResId() {
        return R.string.units_and_formatting;
    }

    @Override
    public void onCreatePreferences(Bundle icicle, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_units, rootKey);

        UiHelper.applyLanguage(getActivity(), getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is a static field, so only the resumed fragment receives unit updates, and
        // onPause clears it again.
        UserProfile.onUnitsUpdateListener = this;
    }

    @Override
    public void onPause() {
        super.onPause();
        UserProfile.onUnitsUpdateListener = null;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {

        if (preference.getKey().equals("pref_units")) {

            String newUnits = updateUnitsSummary(r);
            updateGlucoseUnitSummary();

            // Example: with current units A, a new value B and no sync pending, this gives true.
            // Picking A again, or a change caused by a sync, gives false, but weight and height
            // are still updated.
            boolean showInfoDialog = !currentUnits.equals(newUnits) && !syncUpdateTriggered;

            updateWeight(showInfoDialog);
            updateHeight(showInfoDialog);

            // Recorded after the updates so the next comparison uses the units now in force.
            currentUnits = newUnits;
        }

        if (preference.getKey().equals("pref_glucose_unit")) {
            String newGlucoseUnit = updateGlucoseUnitSummary();

            boolean showInfoDialog = !currentGlucoseUnit.equals(newGlucoseUnit) && !syncUpdateTriggered;

            // All eight glucose thresholds, general and after-meal, go through the same conversion
            // with the same dialog flag.
            updateGlucoseTargets("pref_glucose_too_hi", showInfoDialog);
            updateGlucoseTargets("pref_glucose_hi", showInfoDialog);
            updateGlucoseTargets("pref_glucose_low", showInfoDialog);
            updateGlucoseTargets("pref_glucose_target", showInfoDialog);
            updateGlucoseTargets("pref_glucose_too_low", showInfoDialog);
            updateGlucoseTargets("pref_glucose_too_hi_after_meal", showInfoDialog);
            updateGlucoseTargets("pref_glucose_hi_after_meal", showInfoDialog);
            updateGlucoseTargets("pref_glucose_low_after_meal", showInfoDialog);

            currentGlucoseUnit = newGlucoseUnit;
        }

        if (preference.getKey().equals("pref_hba1c_unit")) {
            updateHbA1cUnit();
        }

        if (preference.getKey().equals("pref_ketones_unit")) {
            updateKetonesUnit();
        }

        if (preference.getKey().equals("pref_cholesterol_unit")) {
            updateCholesterolUnit();
        }

        if (preference.getKey().equals("pref_carbohydrates_unit")) {
            updateCarbohydrateUnit();
        }

        if (preference.getKey().equals("pref_date_format")) {
            updateDateFormat();
        }

        if (preference.getKey().equals("pref_is24time_format")) {
            updateTimeFormat();
            BasalRateUtils.onTimeFormatChanged(getActivity());
        }

        // Reset after every key, not only unit keys, so a sync flag never outlives the next
        // change.
        syncUpdateTriggered = false;

        return true;
    }

    @Override
    public void onUpdate() {
        syncUpdateTriggered = true;
    }

    @Override
    public void reloadSummaries() {
        updateUnitsSummary(r);
        updateGlucoseUnitSummary();
        updateHbA1cUnit();
        updateCarbohydrateUnit();
        updateKetonesUnit();
        updateCholesterolUnit();
        updateDateFormat();
        updateTimeFormat();
    }
}
