/*
 * Shows the units and formatting settings and updates dependent values when the unit system or
 * glucose unit changes. While resumed, the fragment is the static
 * UserProfile.onUnitsUpdateListener. Its onUpdate sets syncUpdateTriggered, which turns off the
 * unit-change warning for the next preference change, and onPreferenceChange clears the flag at
 * its end. currentUnits and currentGlucoseUnit hold the last handled values, so only a real change
 * raises the warning.
 */
package com.garrotix.activities.prefs;

import android.os.Bundle;
import android.preference.Preference;

import com.garrotix.R;
import com.garrotix.activities.Preferences;
import com.garrotix.comm.dto.UserProfile;
import com.lorvivel.wtf.TimeFormatHelper;
import com.lorvivel.wtf.AppHelper;

public class UnitsAndFormattingFragment extends Preferences.PreferencesBaseFragment implements Preference.OnPreferenceChangeListener, UserProfile.IOnUnitsUpdate {

    /**
     * Set by onUpdate and cleared at the end of every onPreferenceChange call, so it covers only
     * the next change handled.
     */
    public volatile boolean syncUpdateTriggered = false;

    @Override
    public String getTitleCategoryKey() {
        return "pref_category_units_and_formatting";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.units_formatting_preferences);
        hideTitleCategoryOnDualPane();
        AppHelper.initScreen(this.getClass().getName(), getActivity());
    }

    @Override
    public void onPause() {
        // Clearing the static listener here and setting it in onResume means onUpdate reaches this
        // fragment only while it is resumed.
        super.onPause();

        // clear event
        UserProfile.onUnitsUpdateListener = null;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.getKey().equals("pref_units")) {
            // Example: with currentUnits "A" and a new value "B" outside a sync, warnOnUnitChange
            // is true for the weight and height updates; if the value is unchanged, or a sync set
            // the flag, it is false.
            String units = updateUnitsSummary(unitPreferences);
            updateGlucoseUnitSummary();

            // do not check this while in sync process
            boolean warnOnUnitChange = !currentUnits.equals(units) && (syncUpdateTriggered == false);

            // update weight
            updateWeight(warnOnUnitChange);

            // update height
            updateHeight(warnOnUnitChange);

            // Stored only after weight and height are handled, so the next change is compared
            // against this value.
            currentUnits = units;
        }
        if (preference.getKey().equals("pref_glucose_unit")) {
            String glucoseUnit = updateGlucoseUnitSummary();

            // do not check this while in sync process
            boolean warnOnUnitChange = !currentGlucoseUnit.equals(glucoseUnit) && (syncUpdateTriggered == false);

            // update glucose targets
            updateGlucoseTargets("pref_glucose_too_hi", warnOnUnitChange);
            // All eight glucose targets share the same warning flag computed above.
            updateGlucoseTargets("pref_glucose_hi", warnOnUnitChange);
            updateGlucoseTargets("pref_glucose_low", warnOnUnitChange);
            updateGlucoseTargets("pref_glucose_target", warnOnUnitChange);
            updateGlucoseTargets("pref_glucose_too_low", warnOnUnitChange);

            updateGlucoseTargets("pref_glucose_too_hi_after_meal", warnOnUnitChange);
            updateGlucoseTargets("pref_glucose_hi_after_meal", warnOnUnitChange);
            updateGlucoseTargets("pref_glucose_low_after_meal", warnOnUnitChange);

            currentGlucoseUnit = glucoseUnit;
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
            // The time format is applied to the activity after its summary is updated.
            TimeFormatHelper.applyTimeFormat(getActivity());
        }

        // Cleared for every key, including ones unrelated to units, so a sync flag never carries
        // past one change.
        syncUpdateTriggered = false;
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // set event
        UserProfile.onUnitsUpdateListener = this;
    }

    @Override
    public void onUpdate() {
        syncUpdateTriggered = true;
    }

    /**
     * Refreshes summaries only; currentUnits and currentGlucoseUnit are left unchanged.
     */
    @Override
    public void reloadSummaries() {
        updateUnitsSummary(unitPreferences);
        updateGlucoseUnitSummary();
        updateHbA1cUnit();
        updateCarbohydrateUnit();
        updateKetonesUnit();
        updateCholesterolUnit();
        updateDateFormat();
        updateTimeFormat();
    }
}
