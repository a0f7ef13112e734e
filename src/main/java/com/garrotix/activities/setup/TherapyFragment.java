/*
 * Setup wizard page for choosing the therapy type (none, pump or injections) and, depending on
 * that choice, a pump brand or a dose precision. The three therapy buttons share one group array,
 * and the three dose buttons share another. refreshPanels shows the no-therapy panel or the pump
 * panel to match the active therapy button. attach restores the choices from preferences, and
 * commit maps them back to stored strings, stamping pref_timestamp when the therapy, brand or
 * precision changed.
 */
package com.garrotix.activities.setup;

import app.ui2.AppUtils;
import app.ui2.UiHelper;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.garrotix.R;
import com.garrotix.fragments.ChoiceButton;

import app.insulin.PreferenceHelper;
import app.setup.listeners.SetupSectionClickListener;

public class TherapyFragment extends SetupWizardActivity.WizardPage {

    public ChoiceButton pumpTherapyButton;
    public ChoiceButton injectionTherapyButton;
    public ChoiceButton noTherapyButton;
    public View noTherapyPanel;
    public View pumpPanel;
    public ChoiceButton pumpBrandButton;
    public ChoiceButton dose05Button;
    public ChoiceButton dose1Button;
    public ChoiceButton dose2Button;

    public static TherapyFragment getInstance(SetupWizardActivity activity, int position) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        String tag = "android:switcher:2131297572:" + position;
        TherapyFragment fragment = (TherapyFragment) fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new TherapyFragment();
        }
        return fragment;
    }

    @Override
    public final String getPageName() {
        return "Wizard_Therapy";
    }

    @Override
    public final void attach(SetupWizardActivity activity) {
        super.attach(activity);

        // Both panels are hidden first. Pump therapy then shows the pump panel; pills therapy
        // activates the injection button with no panel; any other value activates the no-therapy
        // button and shows its panel.
        noTherapyPanel.setVisibility(View.GONE);
        pumpPanel.setVisibility(View.GONE);

        if (PreferenceHelper.isTherapyPump()) {
            pumpTherapyButton.setActivated(true);
            pumpPanel.setVisibility(View.VISIBLE);
        } else if (PreferenceHelper.isTherapyPills()) {
            injectionTherapyButton.setActivated(true);
        } else {
            noTherapyButton.setActivated(true);
            noTherapyPanel.setVisibility(View.VISIBLE);
        }

        // The stored brand, default OTHER, is found in a value array, and the label comes from a
        // parallel array at the same index, so both arrays must keep the same order.
        String pumpBrand = prefs.getString("pref_pump_brand", "OTHER");
        int brandIndex = AppUtils.findStringIndex(getActivity(), 2130903105, pumpBrand);
        pumpBrandButton.setSelection(brandIndex);
        pumpBrandButton.setText(getResources().getStringArray(2130903104)[brandIndex]);

        // These are exact float comparisons, so a precision other than 0.5, 1 or 2 leaves all
        // three dose buttons off.
        float dosePrecision = PreferenceHelper.getDosePrecision();
        dose05Button.setActivated(dosePrecision == 0.5f);
        dose1Button.setActivated(dosePrecision == 1.0f);
        dose2Button.setActivated(dosePrecision == 2.0f);
    }

    @Override
    public final boolean commit() {
        if (!attached) {
            return false;
        }

        SharedPreferences allPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Snapshots for the change check after apply; a missing value reads as an empty string.
        String oldTherapy = allPrefs.getString("pref_therapy", "");
        String oldBrand = allPrefs.getString("pref_pump_brand", "");
        String oldPrecision = allPrefs.getString("pref_dose_precision", "");

        SharedPreferences.Editor editor = prefs.edit();
        if (pumpTherapyButton.isActivated()) {
            // Therapy is stored as an entry of one string array: index 1 for pump, 2 for
            // injections and 0 for none.
            editor.putString("pref_therapy", getActivity().getResources().getStringArray(2130903115)[1]);
            editor.putString("pref_pump_brand", getActivity().getResources().getStringArray(2130903105)[pumpBrandButton.getSelection()]);
            // A pump brand at selection 8 stores DOSE_PRECISION_2, and every other brand stores
            // DOSE_PRECISION_0_01.
            if (pumpBrandButton.getSelection() == 8) {
                editor.putString("pref_dose_precision", "DOSE_PRECISION_2");
            } else {
                editor.putString("pref_dose_precision", "DOSE_PRECISION_0_01");
            }
        } else if (injectionTherapyButton.isActivated()) {
            // Injections write neither a brand nor a precision, so the previously stored ones are
            // kept.
            editor.putString("pref_therapy", getActivity().getResources().getStringArray(2130903115)[2]);
        } else {
            editor.putString("pref_therapy", getActivity().getResources().getStringArray(2130903115)[0]);
            // With no dose button active, the precision falls back to DOSE_PRECISION_2.
            if (dose05Button.isActivated()) {
                editor.putString("pref_dose_precision", "DOSE_PRECISION_0_5");
            } else if (dose1Button.isActivated()) {
                editor.putString("pref_dose_precision", "DOSE_PRECISION_1");
            } else {
                editor.putString("pref_dose_precision", "DOSE_PRECISION_2");
            }
        }
        editor.apply();

        // For example, switching from pump to injections changes only the therapy string, and that
        // alone is enough to write a new timestamp.
        boolean changed = !oldTherapy.equals(allPrefs.getString("pref_therapy", ""))
                || !oldBrand.equals(allPrefs.getString("pref_pump_brand", ""))
                || !oldPrecision.equals(allPrefs.getString("pref_dose_precision", ""));
        if (changed) {
            editor.putLong("pref_timestamp", PreferenceHelper.getServerTimeMillis());
            editor.apply();
        }
        return true;
    }

    /**
     * Animates the layout change, then sets both panels' visibility from whichever therapy button
     * is currently active.
     */
    public final void refreshPanels() {
        UiHelper.animateLayoutChange((ViewGroup) view, null);
        noTherapyPanel.setVisibility(noTherapyButton.isActivated() ? View.VISIBLE : View.GONE);
        pumpPanel.setVisibility(pumpTherapyButton.isActivated() ? View.VISIBLE : View.GONE);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(2131492987, container, false);
        View contentLayout = view.findViewById(R.id.therapy_layout);
        UiHelper.setHorizontalPadding(getActivity(), contentLayout);

        noTherapyButton = view.findViewById(R.id.btn_no_therapy);
        // Listener indexes: 0 for no therapy, 1 for pump, 2 for injections and 3 for the pump
        // brand.
        noTherapyButton.setOnClickListener(new SetupSectionClickListener(this, 0));
        noTherapyPanel = view.findViewById(R.id.panel_no_therapy);
        dose05Button = view.findViewById(R.id.btn_dose_05);
        dose1Button = view.findViewById(R.id.btn_dose_1);
        dose2Button = view.findViewById(R.id.btn_dose_2);

        pumpTherapyButton = view.findViewById(R.id.btn_pump_therapy);
        pumpTherapyButton.setOnClickListener(new SetupSectionClickListener(this, 1));
        injectionTherapyButton = view.findViewById(R.id.btn_injections_therapy);
        injectionTherapyButton.setOnClickListener(new SetupSectionClickListener(this, 2));

        pumpPanel = view.findViewById(R.id.panel_pump);
        pumpBrandButton = view.findViewById(R.id.btn_pump_brand);
        pumpBrandButton.setOnClickListener(new SetupSectionClickListener(this, 3));

        // Each button in a group is handed the same array holding all members of that group.
        ChoiceButton[] therapyButtons = {noTherapyButton, pumpTherapyButton, injectionTherapyButton};
        noTherapyButton.setRadioGroup(therapyButtons);
        pumpTherapyButton.setRadioGroup(therapyButtons);
        injectionTherapyButton.setRadioGroup(therapyButtons);

        ChoiceButton[] doseButtons = {dose05Button, dose1Button, dose2Button};
        dose05Button.setRadioGroup(doseButtons);
        dose1Button.setRadioGroup(doseButtons);
        dose2Button.setRadioGroup(doseButtons);

        // attach runs last because it writes into the views found above; this page has no
        // ScrollView to disable.
        attach((SetupWizardActivity) getActivity());
        return view;
    }
}
