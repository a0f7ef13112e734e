/*
 * Setup wizard page where the user picks the measurement system, glucose unit and carbohydrate
 * unit from three groups of ChoiceButtons. attach() sets the buttons from the stored preferences.
 * commit() maps the activated buttons back to entries of string-array resources, saves them, and
 * converts stored weight, height and glucose targets only for the settings that actually changed.
 * onCreateView() must find every button before it calls attach(), because the overridden attach()
 * touches all of them.
 */
package com.garrotix.activities.setup;

import app.ui2.UiHelper;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrotix.R;
import com.garrotix.activities.prefs.BasePreferenceFragment;
import com.garrotix.fragments.ChoiceButton;

import app.insulin.PreferenceHelper;

public class WizardUnitsFragment extends SetupWizardActivity.WizardPage {

    /**
     * Reuses the fragment the pager already holds under its "android:switcher:<pager id>:<page>"
     * tag, so the caller works on the live buttons. When no fragment has that tag, a new instance
     * is returned whose views have not been created yet.
     */
    public static WizardUnitsFragment getPageFragment(SetupWizardActivity activity, int pageNumber) {
        WizardUnitsFragment fragment = (WizardUnitsFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pageNumber);
        if (fragment == null) {
            fragment = new WizardUnitsFragment();
        }
        return fragment;
    }

    @Override
    public final String getPageName() {
        return "Wizard_Units";
    }

    /*
     * UNITS
     */
    public ChoiceButton usButton;
    public ChoiceButton metricButton;

    /*
     * GLUCOSE UNITS
     */
    public ChoiceButton mgDlButton;
    public ChoiceButton mmolLButton;

    /*
     * CARBS UNITS
     */
    public ChoiceButton gramsButton;
    public ChoiceButton exch10Button;
    public ChoiceButton buButton;
    public ChoiceButton exch15Button;

    /**
     * Positions in R.array.units_values rather than stored values: an activated usButton selects
     * entry 1, and any other state selects entry 0.
     */
    private static final int UNITS_US = 1;
    private static final int UNITS_METRIC = 0;

    /**
     * Positions in R.array.carbohydrates_unit_values, chosen by commit().
     */
    private static final int CARBS_UNITS_GRAMS = 0;
    private static final int CARBS_UNITS_BU = 1;
    private static final int CARBS_UNITS_EXCH10 = 2;
    private static final int CARBS_UNITS_EXCH15 = 3;

    @Override
    public final boolean commit() {
        // An unattached page reports false and writes none of the three preferences.
        if(!attached) {
            return false;
        }

        // Remember the stored units so conversions run only when they actually change
        boolean wasUnitsMetric = PreferenceHelper.isUnitsMetric();
        boolean wasGlucoseUnitMgDl = PreferenceHelper.isGlucoseUnitMgDl();
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("pref_units", getActivity().getResources().getStringArray(R.array.units_values)[usButton.isActivated() ? UNITS_US : UNITS_METRIC]);
        // An activated mgDlButton picks entry 0; any other state, including neither button
        // activated, picks entry 1.
        editor.putString("pref_glucose_unit", getActivity().getResources().getStringArray(R.array.glucose_unit_values)[!mgDlButton.isActivated() ? 1 : 0]);
        // Checked in the order BU, EXCH10, EXCH15, and grams (entry 0) is stored when none of
        // these is activated. Example: exch15Button alone activated gives index 3.
        editor.putString("pref_carbohydrates_unit", getActivity().getResources().getStringArray(R.array.carbohydrates_unit_values)[buButton.isActivated() ? CARBS_UNITS_BU : exch10Button.isActivated() ? CARBS_UNITS_EXCH10 : exch15Button.isActivated() ? CARBS_UNITS_EXCH15 : CARBS_UNITS_GRAMS]);
        // commit() writes synchronously, so the comparisons below run after the new values are
        // stored.
        editor.commit();

        // Example: wasUnitsMetric is true and the user chose US, so isUnitsMetric() now returns
        // false and the stored weight and height are converted once. Committing the same choice
        // again converts nothing.
        if (wasUnitsMetric != PreferenceHelper.isUnitsMetric()) {
            BasePreferenceFragment.convertWeight(getActivity(), prefs);
            BasePreferenceFragment.convertHeight(getActivity(), prefs);
            BasePreferenceFragment.setPreferenceUpdated(getContext(), "pref_units");
        }

        // All eight glucose thresholds are converted in one pass, and only when the glucose unit
        // flipped.
        if (wasGlucoseUnitMgDl != PreferenceHelper.isGlucoseUnitMgDl()) {
            BasePreferenceFragment.convertTarget("pref_glucose_too_hi", prefs);
            BasePreferenceFragment.convertTarget("pref_glucose_hi", prefs);
            BasePreferenceFragment.convertTarget("pref_glucose_target", prefs);
            BasePreferenceFragment.convertTarget("pref_glucose_low", prefs);
            BasePreferenceFragment.convertTarget("pref_glucose_too_low", prefs);
            BasePreferenceFragment.convertTarget("pref_glucose_low_after_meal", prefs);
            BasePreferenceFragment.convertTarget("pref_glucose_hi_after_meal", prefs);
            BasePreferenceFragment.convertTarget("pref_glucose_too_hi_after_meal", prefs);
            BasePreferenceFragment.setPreferenceUpdated(getContext(), "pref_glucose_unit");
        }

        return true;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.setup_wizard_units, container, false);

        View scroll = view.findViewById(R.id.scroll);
        UiHelper.setHorizontalPadding(getActivity(), scroll);

        usButton = view.findViewById(R.id.units_us);
        metricButton = view.findViewById(R.id.units_metric);
        // Every member of a group receives the same array instance.
        ChoiceButton[] unitsButtons = {metricButton, usButton};
        metricButton.setRadioGroup(unitsButtons);
        usButton.setRadioGroup(unitsButtons);

        mgDlButton = view.findViewById(R.id.glucose_unit_mgdl);
        mmolLButton = view.findViewById(R.id.glucose_unit_mmol);
        ChoiceButton[] glucoseUnitButtons = {mgDlButton, mmolLButton};
        mgDlButton.setRadioGroup(glucoseUnitButtons);
        mmolLButton.setRadioGroup(glucoseUnitButtons);

        gramsButton = view.findViewById(R.id.carbs_unit_grams);
        exch10Button = view.findViewById(R.id.carbs_unit_exch10);
        buButton = view.findViewById(R.id.carbs_unit_bu);
        exch15Button = view.findViewById(R.id.carbs_unit_exch15);
        ChoiceButton[] carbsUnitButtons = {gramsButton, exch10Button, buButton, exch15Button};
        gramsButton.setRadioGroup(carbsUnitButtons);
        exch10Button.setRadioGroup(carbsUnitButtons);
        buButton.setRadioGroup(carbsUnitButtons);
        exch15Button.setRadioGroup(carbsUnitButtons);

        // Called last because the overridden attach() sets the activation of every button found
        // above.
        attach((SetupWizardActivity) getActivity());

        return view;
    }

    @Override
    public final void attach(SetupWizardActivity activity) {
        super.attach(activity);
        // In each two-button group, exactly one button is activated, based on the stored
        // preference.
        usButton.setActivated(!PreferenceHelper.isUnitsMetric());
        metricButton.setActivated(PreferenceHelper.isUnitsMetric());
        mgDlButton.setActivated(PreferenceHelper.isGlucoseUnitMgDl());
        mmolLButton.setActivated(!PreferenceHelper.isGlucoseUnitMgDl());
        // Compared against the upper-case names GRAMS, EXCH10, BU and EXCH15. If the stored unit
        // matches none of them, no carbs button is activated and a later commit() stores grams.
        gramsButton.setActivated(PreferenceHelper.getCarbohydratesUnit().equals("GRAMS"));
        exch10Button.setActivated(PreferenceHelper.getCarbohydratesUnit().equals("EXCH10"));
        buButton.setActivated(PreferenceHelper.getCarbohydratesUnit().equals("BU"));
        exch15Button.setActivated(PreferenceHelper.getCarbohydratesUnit().equals("EXCH15"));
    }
}
