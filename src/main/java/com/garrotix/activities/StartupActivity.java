/*
 * Welcome screen shown at startup, built in onCreate. It first resets the dark-mode preference,
 * then builds the layout with a language picker, version and description texts, and setup and skip
 * buttons. It then writes default preferences: sex, meal times, glucose thresholds and language.
 * When the SIM or network country has a format entry, the defaults are overridden with that
 * country's glucose unit, mg/dL thresholds and date format. The defaults editor is committed in a
 * finally block, so it is saved on both early returns as well as at the end. onResume shows the
 * root layout and re-checks the language, and onPause turns off the transition animation.
 */
package com.garrotix.activities;

import androidx.core.content.ContextCompat;

import app.database.CountryFormats;
import app.listeners.LanguageChoiceClickListener;
import app.listeners.StartupButtonClickListener;
import app.prefs.TaggedHolder;
import app.prefs.PrefsHelper;
import app.ui2.AppUtils;
import app.ui2.UiHelper;
import app.ui2.WindowInsetsMarginListener;

import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.garrotix.R;
import com.garrotix.fragments.ChoiceButton;

import com.garrotix.activities.BaseActivity;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import app.insulin.PreferenceHelper;

public class StartupActivity extends BaseActivity {

    @Override
    public final void onBackPressed() {
        // Sets the shared AppUtils.enabledFlag and finishes, instead of running the default back
        // handling.
        AppUtils.enabledFlag = true;
        finish();
    }
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, so the layout and the strings read below are loaded after
        // the language has been applied.
        UiHelper.applyLanguage(this, "StartupActivity");
        PreferenceHelper.initialize(this, true);

        // Reset dark mode to the startup default
        TaggedHolder editor = PrefsHelper.edit(this);
        editor.putBooleanPref("pref_activate_dark_mode", this.getResources().getBoolean(R.bool.pref_default_activate_dark_mode_for_startup));
        // This first editor is committed straight away, apart from the defaults editor opened
        // later.
        editor.commitEdits();

        setContentView(R.layout.activity_startup);

        View root_layout = this.findViewById(R.id.root_layout);
        // Requires both a device on API 35 or later and an app that targets 35 or later; otherwise
        // the layout keeps its normal padding and no listener is attached.
        if ( root_layout != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.VANILLA_ICE_CREAM ) {
            // Android 15+ draws edge-to-edge: set the system bar appearance and pad the root layout by the insets
            Window window = getWindow();
            View decorView = getWindow().getDecorView();
            WindowInsetsControllerCompat barsController = WindowCompat.getInsetsController(window, decorView);
            // Passing false asks for light status bar icons, suited to a dark bar background.
            barsController.setAppearanceLightStatusBars(false);
            // The padding from the layout file is captured before the listener is attached and is
            // handed to it as the base values.
            int paddingLeft = root_layout.getPaddingLeft();
            int paddingTop = root_layout.getPaddingTop();
            int paddingRight = root_layout.getPaddingRight();
            int paddingBottom = root_layout.getPaddingBottom();
            WindowInsetsMarginListener insetsListener = new WindowInsetsMarginListener(paddingLeft, paddingTop, paddingRight, paddingBottom);
            ViewCompat.setOnApplyWindowInsetsListener(root_layout, insetsListener);
        }

        this.setTitle(this.getResources().getString(R.string.app_name));

        View contentLayout = this.findViewById(R.id.content);
        UiHelper.setHorizontalPadding(this, contentLayout);

        ScrollView svWelcome = (ScrollView) this.findViewById(R.id.svWelcome);

        ChoiceButton languageChoiceButton = this.findViewById(R.id.language_choice_button);
        languageChoiceButton.setVisibility(View.VISIBLE);
        languageChoiceButton.setLeftImageBackground(ContextCompat.getDrawable(this, R.drawable.ic_info_64));

        String selectedLanguage = PreferenceHelper.getLanguage2();
        // labelsByKey maps a language code to its display name; a code with no entry yields null
        // for the button text.
        String selectedLanguageName = (String) PreferenceHelper.labelsByKey.get(selectedLanguage);
        languageChoiceButton.setText(selectedLanguageName);

        String[] supportedLanguages = getResources().getStringArray(R.array.supported_languages);
        String[] supportedLanguageNames = getResources().getStringArray(R.array.supported_language_name);
        // The listener receives the button together with both resource arrays, so it can show the
        // choices and update the button's text.
        languageChoiceButton.setOnClickListener(
                new LanguageChoiceClickListener(
                        this,
                        languageChoiceButton,
                        supportedLanguages,
                        supportedLanguageNames
                )
        );

        TextView tvWelcomeVersion = (TextView) this.findViewById(R.id.tvWelcomeVersion);
        // The version line is wrapped in small tags before being converted to styled text.
        tvWelcomeVersion.setText(UiHelper.toSpanned("<small>" + getString(R.string.desc_version, AppUtils.getAppVersionName(this)) + "</small>"));
        TextView tvWelcomeDescription = (TextView) this.findViewById(R.id.tvWelcomeDescription);
        tvWelcomeDescription.setText(UiHelper.toSpanned(getString(R.string.desc_here_at)));
        TextView tvServicesDescription = (TextView) this.findViewById(R.id.tvServicesDescription);
        tvServicesDescription.setText(UiHelper.toSpanned(UiHelper.toHtmlMarkup(getString(R.string.desc_services))));
        TextView tvDatabaseDescription = (TextView) this.findViewById(R.id.tvDatabaseDescription);
        tvDatabaseDescription.setText(UiHelper.toSpanned(getString(R.string.desc_database)));

        View.OnClickListener listener;

        View btnSetup = findViewById(R.id.btnStartupSetupApp);
        // The integer selects the action of the shared listener class: 0 for setup here and 1 for
        // skip below.
        listener = new StartupButtonClickListener(this, 0);
        btnSetup.setOnClickListener(listener);

        View btnSkipSetup = findViewById(R.id.btnStartupSkipApp);
        listener = new StartupButtonClickListener(this, 1);
        btnSkipSetup.setOnClickListener(listener);

        // Do this last, after everything has been created
        UiHelper.applyTextScale(contentLayout, PreferenceHelper.getFontScale());

        // A fresh editor for the defaults, which is committed only in the finally block at the end
        // of onCreate.
        editor = PrefsHelper.edit(this);

        // Defaults
        editor.putStringIfEnabled("pref_sex", getResources().getStringArray(R.array.Sex)[2], true);

        // Times are stored as milliseconds on 1 Jan 1970 in UTC, so only the time of day counts:
        // 8:00 is 8 × 3,600,000 = 28,800,000 ms.
        Calendar cal = Calendar.getInstance( TimeZone.getTimeZone("UTC") );
        cal.setTimeInMillis(0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 8);
        editor.putLongPref(cal.getTimeInMillis(), "pref_breakfast_time");
        // add moves the time on by one hour, so breakfast ends at 9:00 = 32,400,000 ms.
        cal.add(Calendar.HOUR_OF_DAY, 1);
        editor.putLongPref(cal.getTimeInMillis(), "pref_breakfast_end_time");
        // set jumps to an absolute hour whatever the previous add did: 12:00 = 43,200,000 ms, and
        // the lunch end is 13:00.
        cal.set(Calendar.HOUR_OF_DAY, 12);
        editor.putLongPref(cal.getTimeInMillis(), "pref_lunch_time");
        cal.add(Calendar.HOUR_OF_DAY, 1);
        editor.putLongPref(cal.getTimeInMillis(), "pref_lunch_end_time");
        // 18:00 = 64,800,000 ms, and the dinner end becomes 19:00.
        cal.set(Calendar.HOUR_OF_DAY, 18);
        editor.putLongPref(cal.getTimeInMillis(), "pref_dinner_time");
        cal.add(Calendar.HOUR_OF_DAY, 1);
        editor.putLongPref(cal.getTimeInMillis(), "pref_dinner_end_time");

        // Default glucose ranges
        editor.putStringIfEnabled("pref_glucose_too_hi", "11.0", true);
        // These smaller-scale values stay in place unless the country block below names a glucose
        // unit and rewrites them.
        editor.putStringIfEnabled("pref_glucose_hi", "8.0", true);
        editor.putStringIfEnabled("pref_glucose_low", "4.6", true);
        editor.putStringIfEnabled("pref_glucose_too_low", "3.0", true);
        editor.putStringIfEnabled("pref_glucose_target", "5.6", true);
        editor.putStringIfEnabled("pref_glucose_too_hi_after_meal", "15", true);
        editor.putStringIfEnabled("pref_glucose_hi_after_meal", "10", true);
        editor.putStringIfEnabled("pref_glucose_low_after_meal", "6", true);

        // Language
        editor.putStringIfEnabled("pref_language", Locale.getDefault().getLanguage(), true);

        // Each return inside the try still runs the finally commit, so every default written above
        // is saved even when no country is found.
        try {
            // Country
            String country = PreferenceHelper.getSimOrNetworkCountry(this);
            // No detectable country keeps all defaults as written.
            if ( country == null ) {
                return;
            }
            // Entry 0 is stored as the glucose unit and entry 1 as the date format; an empty entry
            // leaves the matching default untouched.
            String[] countryFormat = (String[]) CountryFormats.getFormats().get(country);
            if ( countryFormat == null ) {
                return;
            }

            // Sets the unit the entry names (mg/dL) and replaces every glucose threshold written
            // earlier with its mg/dL values.
            if ( !countryFormat[0].isEmpty() ) {
                editor.putStringIfEnabled("pref_glucose_unit", countryFormat[0], true);

                editor.putStringIfEnabled("pref_glucose_too_hi", "200", true);
                editor.putStringIfEnabled("pref_glucose_hi", "145", true);
                editor.putStringIfEnabled("pref_glucose_low", "80", true);
                editor.putStringIfEnabled("pref_glucose_too_low", "50", true);
                editor.putStringIfEnabled("pref_glucose_target", "100", true);
                editor.putStringIfEnabled("pref_glucose_too_hi_after_meal", "270", true);
                editor.putStringIfEnabled("pref_glucose_hi_after_meal", "180", true);
                editor.putStringIfEnabled("pref_glucose_low_after_meal", "100", true);
            }

            // Only a non-empty date pattern replaces the existing date format.
            if ( !countryFormat[1].isEmpty() ) {
                editor.putStringIfEnabled("pref_date_format", countryFormat[1], true);
            }

            // Matched case-insensitively, so "us" also selects the US units. The 24-hour flag
            // below is written only when the country lookup succeeded, because both early returns
            // skip it.
            if ( country.equalsIgnoreCase("US") ) {
                editor.putStringIfEnabled("pref_units", this.getString(R.string.Unit_US), true);
            }

            // Device time format
            editor.putBooleanPref("pref_is24time_format", android.text.format.DateFormat.is24HourFormat(this));

        }
        finally {
            // Commits whatever was written before the return or exception, including the partial
            // country overrides.
            editor.commitEdits();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        View rootLayout = this.findViewById(R.id.root_layout);
        // The root layout is forced visible on every resume.
        rootLayout.setVisibility(View.VISIBLE);

        // Recreates the activity if the language changed while it was away, then reinitialises the
        // preference helper as onCreate does.
        UiHelper.recreateIfLanguageChanged(this, "StartupActivity");
        PreferenceHelper.initialize(this, true);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Zero for both animations turns off the transition when the screen is left.
        overridePendingTransition(0, 0);
    }
}
