/*
 * Shows the interface settings and refreshes each summary when its key changes. A language change
 * also applies the chosen language and reloads the screen, clearing the shared
 * Preferences.uiResumed flag, which onResume sets back to true.
 */
package com.garrotix.activities.prefs;

import android.os.Bundle;
import android.preference.Preference;

import com.garrotix.R;
import com.garrotix.activities.Preferences;
import com.lorvivel.wtf.AppHelper;

public class UIFragment extends Preferences.PreferencesBaseFragment implements Preference.OnPreferenceChangeListener {

    @Override
    public String getTitleCategoryKey() {
        return "pref_category_ui";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.ui_preferences);
        hideTitleCategoryOnDualPane();
        AppHelper.initScreen(this.getClass().getName(), getActivity());
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.getKey().equals("pref_start_screen")) {
            updateStartScreenSummary();
        }
        if (preference.getKey().equals("pref_language")) {
            // The language returned by the summary update is the one passed to setLanguage.
            // uiResumed is cleared before the screen reload and set true again by onResume.
            String language = updateLanguageSummary();

            Preferences.uiResumed = false;

            // set app language
            AppHelper.setLanguage(getActivity(), language);

            AppHelper.reloadScreen(getClass().getName(), getActivity());
        }

        if (preference.getKey().equals("pref_font_size")) {
            updateFontSizeSummary();
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!Preferences.uiResumed) {
            Preferences.uiResumed = true;
        }
    }

    @Override
    public void reloadSummaries() {
        updateStartScreenSummary();
        updateLanguageSummary();
        updateFontSizeSummary();
    }
}
