/*
 * Shows the glucose target screen and keeps the summaries of its eight threshold keys, plain and
 * after-meal, current through the inherited updateGlucoseTargets.
 */
package com.garrotix.activities.prefs;

import android.os.Bundle;
import android.preference.Preference;

import com.garrotix.R;
import com.garrotix.activities.Preferences;
import com.lorvivel.wtf.ViewUtils;

public class GlucoseTargetFragment extends Preferences.PreferencesBaseFragment
		implements Preference.OnPreferenceChangeListener {

	@Override
	public String getTitleCategoryKey() {
		return "pref_category_glucose_target";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.glucose_target_preferences);
		hideTitleCategoryOnDualPane();

		ViewUtils.logScreen(getClass().getName(), getActivity());
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Refreshes all eight thresholds, each with the flag false.
	 */
	@Override
	public void reloadSummaries() {
		updateGlucoseTargets("pref_glucose_too_hi", false);
		updateGlucoseTargets("pref_glucose_hi", false);
		updateGlucoseTargets("pref_glucose_low", false);
		updateGlucoseTargets("pref_glucose_too_low", false);
		updateGlucoseTargets("pref_glucose_target", false);
		updateGlucoseTargets("pref_glucose_too_hi_after_meal", false);
		updateGlucoseTargets("pref_glucose_hi_after_meal", false);
		updateGlucoseTargets("pref_glucose_low_after_meal", false);
	}

	/**
	 * Only the eight threshold keys refresh a summary, and only for the key that changed; any
	 * other key is accepted without one. Returning true keeps the new value in every case.
	 */
	@Override
	public boolean onPreferenceChange(Preference pref, Object arg1) {
		if (pref.getKey().equals("pref_glucose_hi") || pref.getKey().equals("pref_glucose_low")
				|| pref.getKey().equals("pref_glucose_target") || pref.getKey().equals("pref_glucose_too_low")
				|| pref.getKey().equals("pref_glucose_too_hi") || pref.getKey().equals("pref_glucose_hi_after_meal")
				|| pref.getKey().equals("pref_glucose_low_after_meal") || pref.getKey().equals("pref_glucose_too_hi_after_meal")) {
			updateGlucoseTargets(pref.getKey(), false);
		}
		
		return true;
	}

}
