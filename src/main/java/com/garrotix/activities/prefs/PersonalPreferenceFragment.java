/*
 * Personal profile settings: first and last name, birthday, sex, activity factor, weight and
 * height. Each change to one of these keys calls the matching inherited update method to refresh
 * that preference's summary. reloadSummaries calls all seven update methods.
 */
package com.garrotix.activities.prefs;

import app.ui2.UiHelper;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.preference.Preference;

import com.garrotix.R;

public class PersonalPreferenceFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.personal_preferences, rootKey);

        // app language
        UiHelper.applyLanguage(getActivity(), this.getClass().getName());
    }

    @Override
    public int getTitleResId() {
        return R.string.prefsTitleTextPersonal;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object objValue) {
        // The keys are checked with independent ifs, and unmatched keys still return true, so the
        // framework persists every value.
        if(preference.getKey().equals("pref_first_name")) {
            this.updateFirstName();
        }
        if(preference.getKey().equals("pref_last_name")) {
            this.updateLastName();
        }
        if(preference.getKey().equals("pref_birthday")) {
            this.updateBirthday();
        }
        if(preference.getKey().equals("pref_sex")) {
            this.updateSex();
        }
        if(preference.getKey().equals("pref_activity_factor")) {
            this.updateActivityFactor();
        }
        if(preference.getKey().equals("pref_weight")) {
            // Weight and height pass false to their update methods, both here and in
            // reloadSummaries.
            this.updateWeight(false);
        }
        if(preference.getKey().equals("pref_height")) {
            this.updateHeight(false);
        }

        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void reloadSummaries() {
        this.updateFirstName();
        this.updateLastName();
        this.updateWeight(false);
        this.updateHeight(false);
        this.updateBirthday();
        this.updateSex();
        this.updateActivityFactor();
    }
}
