/*
 * Shows the interface settings, inflating the full layout when the bolus advisor is enabled and a
 * logger-only layout otherwise. Each change refreshes the matching summary. A language change also
 * applies the locale and may recreate the activity, and the dark-mode checkbox switches night mode
 * through the hosting activity.
 */
package com.garrotix.activities.prefs;

import app.ui2.UiHelper;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.garrotix.R;

import app.insulin.PreferenceHelper;

public class UIPreferenceFragment extends BasePreferenceFragment {

    @Override
    public int getTitleResId() {
        return R.string.prefs_ui;
    }

    @Override
    public void onCreatePreferences(Bundle icicle, String rootKey) {
        setPreferencesFromResource(PreferenceHelper.isBolusAdvisorEnabled() ? R.xml.prefs_ui : R.xml.prefs_ui_logger, rootKey);
        UiHelper.applyLanguage(getActivity(), getClass().getName());
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        if (preference.getKey().equals("pref_start_screen")) {
            updateStartScreenSummary();
        }

        if (preference.getKey().equals("pref_language")) {
            // The language returned by the summary update is applied as the app locale before the
            // activity is recreated if the language changed.
            String language = updateLanguageSummary();
            UiHelper.setAppLocale(getActivity(), language);
            UiHelper.recreateIfLanguageChanged(getActivity(), getClass().getName());
        }

        if (preference.getKey().equals("pref_font_size")) {
            updateFontSizeSummary();
        }

        // The cast requires this fragment to be hosted by PreferencesScreenActivity. The checkbox
        // state maps to MODE_NIGHT_YES or MODE_NIGHT_NO.
        if (preference.getKey().equals("pref_activate_dark_mode")) {
            ((PreferencesScreenActivity) getActivity()).setDayNightMode(((CheckBoxPreference) preference).isChecked() ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void reloadSummaries() {
        updateStartScreenSummary();
        updateLanguageSummary();
        updateFontSizeSummary();
    }
}
