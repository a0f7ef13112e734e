/*
 * Shows the personal data screen and keeps its summaries current through update methods inherited
 * from the base fragment: first and last name, weight, height, birthday, sex and activity factor.
 */
package com.garrotix.activities.prefs;

import android.os.Bundle;
import android.preference.Preference;

import com.garrotix.R;
import com.garrotix.activities.Preferences;
import com.lorvivel.wtf.ViewUtils;

public class PersonalFragment extends Preferences.PreferencesBaseFragment
		implements Preference.OnPreferenceChangeListener {

	@Override
	public String getTitleCategoryKey() {
		return "pref_category_personal";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.personal_preferences);
		hideTitleCategoryOnDualPane();

		ViewUtils.logScreen(getClass().getName(), getActivity());
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Refreshes all seven summaries, with the flag false for weight and height.
	 */
	@Override
	public void reloadSummaries() {
		updateFirstName();
		updateLastName();
		updateWeight(false);
		updateHeight(false);
		updateBirthday();
		updateSex();
		updateActivityFactor();
	}

	/**
	 * The first-name test is a separate if, and the rest form one else-if chain; because the keys
	 * differ, at most one update runs. Unknown keys get no refresh, and true is always returned,
	 * so the value is kept.
	 */
	@Override
	public boolean onPreferenceChange(Preference pref, Object arg1) {
		if (pref.getKey().equals("pref_first_name")) {
			updateFirstName();
		}
		if (pref.getKey().equals("pref_last_name")) {
			updateLastName();
		}
		else if (pref.getKey().equals("pref_birthday")) {
			updateBirthday();
		}
		else if (pref.getKey().equals("pref_sex")) {
			updateSex();
		}
		else if (pref.getKey().equals("pref_activity_factor")) {
			updateActivityFactor();
		}
		else if (pref.getKey().equals("pref_weight")) {
			updateWeight(false);
		}
		else if (pref.getKey().equals("pref_height")) {
			updateHeight(false);
		}
		return true;
	}

}
