/*
 * Hosts one preferences screen per launch: the "screen_name" intent extra picks a
 * BasePreferenceFragment subclass, which is placed in the container view and supplies the toolbar
 * title. The toolbar's navigation button and the home menu item both close the activity, and the
 * wizard menu item opens the setup wizard. Start and stop are reported to the application's
 * activity tracker, and fragments can switch night mode through this activity.
 */
package com.garrotix.activities.prefs;

import androidx.core.content.ContextCompat;

import androidx.core.graphics.drawable.DrawableCompat;

import app.ui2.UiHelper;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garrotix.MainApplication;
import com.garrotix.R;
import com.garrotix.activities.setup.SetupWizardActivity;

public class PreferencesScreenActivity extends AppCompatActivity {

    /**
     * Maps a screen key to a new fragment instance. Any key not listed returns null, and a null
     * key throws NullPointerException because Java's string switch dereferences it. onCreate uses
     * the result without a check, so launchers must pass one of these eight keys.
     */
    public BasePreferenceFragment getFragment(String screenName) {
        return switch (screenName) {
            case "units_screen" -> new UnitsAndFormattingPreferenceFragment();
            case "medications_screen" -> new MedicationsPreferenceFragment();
            case "categories_screen" -> new CategoriesPreferenceFragment();
            case "reminders_screen" -> new RemindersPreferenceFragment();
            case "target_screen" -> new GlucoseTargetPreferenceFragment();
            case "personal_screen" -> new PersonalPreferenceFragment();
            case "ui_screen" -> new UIPreferenceFragment();
            case "treatment_screen" -> new TreatmentPreferenceFragment();
            default -> null;
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences_screen);

        // Pads the layout around the system bars, using the action bar height for the toolbar.
        UiHelper.applyEdgeToEdgeInsets(this, R.id.toolbar, UiHelper.getActionBarHeight(this));

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mToolbar.setNavigationOnClickListener(v -> finish());
        // The icon is tinted with the primary colour and then set back so the toolbar shows the
        // tinted drawable.
        Drawable navigationIcon = mToolbar.getNavigationIcon();
        DrawableCompat.setTint(navigationIcon, ContextCompat.getColor(this, R.color.colorPrimary));
        mToolbar.setNavigationIcon(navigationIcon);

        String screenName = getIntent().getStringExtra("screen_name");
        BasePreferenceFragment fragment = getFragment(screenName);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace removes any fragment already in the container, so only one screen fragment is
        // shown.
        fragmentTransaction.replace(R.id.container, fragment, null);
        fragmentTransaction.commit();

        // The title comes from the fragment object built above, so it is available even before the
        // commit runs.
        getSupportActionBar().setTitle(getString(fragment.getTitleResId()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_preferences, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_wizard:
                Intent wizardIntent = new Intent(PreferencesScreenActivity.this, SetupWizardActivity.class);
                startActivity(wizardIntent);
                return true;
            case android.R.id.home:
                finish();
                return true;
        }

        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with activityStarted in onStart so the tracker sees each visible period of this
        // screen begin and end.
        MainApplication.activityTracker.activityPaused();
    }

    @Override
    public void onStart() {
        super.onStart();
        MainApplication.activityTracker.activityStarted();
    }

    public void setDayNightMode(int mode) {
        // The local mode restyles this activity, and the default mode applies to activities
        // created afterwards.
        getDelegate().setLocalNightMode(mode);
        AppCompatDelegate.setDefaultNightMode(mode);
    }
}
