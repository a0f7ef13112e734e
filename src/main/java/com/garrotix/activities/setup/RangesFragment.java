/*
 * Setup wizard page for the glucose thresholds (too high, high, target, low, too low) and for
 * read-only summaries of insulin sensitivities and carbohydrate ratios. attach fills the five
 * inputs and the two summaries from preferences, and hides the advanced section under pills
 * therapy. commit writes the five inputs back and stamps pref_timestamp when anything changed.
 * This page never writes the two ratio lists, so attach takes a snapshot of them, and commit
 * counts any later difference as a change.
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
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.garrotix.R;
import com.garrotix.fragments.ChoiceButton;
import com.garrotix.fragments.ImageButton;

import app.insulin.BasalRateUtils;
import app.insulin.PreferenceHelper;
import app.setup.listeners.NutritionClickListener;
import androidx.core.content.ContextCompat;
import app.util.StringUtils;

public class RangesFragment extends SetupWizardActivity.WizardPage {

    /**
     * Snapshots taken in attach; they stay empty until then.
     */
    public String savedCarbRatios = "";
    public String savedInsulinSensitivities = "";
    public ScrollView scrollView;
    public ViewGroup advancedContainer;
    public TextView modeLabel;
    public TextView unitsLabel;
    public EditText tooHighInput;
    public EditText highInput;
    public EditText targetInput;
    public EditText lowInput;
    public EditText tooLowInput;
    public TextView insulinSensitivityHint;
    public ChoiceButton insulinInfoButton;
    public TextView carbRatioHint;
    public ChoiceButton carbInfoButton;

    /**
     * Returns the pager's existing page for this position, or a new instance if there is none.
     */
    public static RangesFragment getInstance(SetupWizardActivity activity, int position) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        String tag = "android:switcher:2131297572:" + position;
        RangesFragment fragment = (RangesFragment) fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new RangesFragment();
        }
        return fragment;
    }

    /**
     * Builds a summary of the list stored under prefKey through BasalRateUtils with the fixed
     * arguments 2, 4 and false. An empty result is replaced by the default summary, and a result
     * ending in a newline is trimmed before the text is wrapped in small tags and rendered as
     * HTML.
     */
    public static void setSummaryText(TextView view, String prefKey) {
        String summary = BasalRateUtils.buildSummary(prefKey, 2, 4, false);
        if (summary.isEmpty()) {
            summary = BasalRateUtils.buildDefaultSummary(prefKey, true);
        } else if (summary.endsWith("\n")) {
            summary = StringUtils.trimEnd(1, 0, summary);
        }
        view.setText(UiHelper.toSpanned("<small>" + summary + "</small>"));
    }

    @Override
    public final void setScrollEnabled(boolean enabled) {
        if (scrollView != null) {
            scrollView.setEnabled(enabled);
            scrollView.setVerticalScrollBarEnabled(enabled);
        }
    }

    @Override
    public final String getPageName() {
        return "Wizard_Ranges";
    }

    @Override
    public final void attach(SetupWizardActivity activity) {
        super.attach(activity);

        SharedPreferences allPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        savedCarbRatios = allPrefs.getString("pref_carbohydrates_ratios", "");
        savedInsulinSensitivities = allPrefs.getString("pref_insulin_sensitivities", "");

        String glucoseUnit = PreferenceHelper.getGlucoseUnit();
        // The unit label names the user's glucose unit, and each threshold is formatted by
        // AppUtils.formatTrimmed with 1 as its precision argument.
        unitsLabel.setText(getString(2131887568) + " (" + glucoseUnit + ")");
        tooHighInput.setText(AppUtils.formatTrimmed(PreferenceHelper.getTooHighGlucose(), 1));
        highInput.setText(AppUtils.formatTrimmed(PreferenceHelper.getHighGlucose(), 1));
        targetInput.setText(AppUtils.formatTrimmed(PreferenceHelper.getTargetGlucose(), 1));
        lowInput.setText(AppUtils.formatTrimmed(PreferenceHelper.getLowGlucose(), 1));
        tooLowInput.setText(AppUtils.formatTrimmed(PreferenceHelper.getTooLowGlucose(), 1));

        // Pills therapy picks a different mode label and hides the advanced container.
        if (PreferenceHelper.isTherapyPills()) {
            modeLabel.setText(2131888142);
        } else {
            modeLabel.setText(2131888141);
        }
        advancedContainer.setVisibility(PreferenceHelper.isTherapyPills() ? View.GONE : View.VISIBLE);

        setSummaryText(insulinSensitivityHint, "pref_insulin_sensitivities");
        setSummaryText(carbRatioHint, "pref_carbohydrates_ratios");
    }

    @Override
    public final boolean commit() {
        // An unattached page has loaded nothing, so commit saves nothing and reports false.
        if (!attached) {
            return false;
        }
        setScrollEnabled(false);

        SharedPreferences allPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Snapshots of the five thresholds taken before writing; a missing value reads as an empty
        // string.
        String oldTooHigh = allPrefs.getString("pref_glucose_too_hi", "");
        String oldHigh = allPrefs.getString("pref_glucose_hi", "");
        String oldTarget = allPrefs.getString("pref_glucose_target", "");
        String oldLow = allPrefs.getString("pref_glucose_low", "");
        String oldTooLow = allPrefs.getString("pref_glucose_too_low", "");

        SharedPreferences.Editor editor = prefs.edit();
        // The inputs are stored as their raw text, without conversion.
        editor.putString("pref_glucose_too_hi", tooHighInput.getText().toString());
        editor.putString("pref_glucose_hi", highInput.getText().toString());
        editor.putString("pref_glucose_target", targetInput.getText().toString());
        editor.putString("pref_glucose_low", lowInput.getText().toString());
        editor.putString("pref_glucose_too_low", tooLowInput.getText().toString());
        editor.apply();

        // The last two comparisons use the snapshots taken in attach: if the stored ratio list has
        // been edited since then, changed is true even when no threshold moved.
        boolean changed = !oldTooHigh.equals(allPrefs.getString("pref_glucose_too_hi", ""))
                || !oldHigh.equals(allPrefs.getString("pref_glucose_hi", ""))
                || !oldTarget.equals(allPrefs.getString("pref_glucose_target", ""))
                || !oldLow.equals(allPrefs.getString("pref_glucose_low", ""))
                || !oldTooLow.equals(allPrefs.getString("pref_glucose_too_low", ""))
                || !savedCarbRatios.equals(allPrefs.getString("pref_carbohydrates_ratios", ""))
                || !savedInsulinSensitivities.equals(allPrefs.getString("pref_insulin_sensitivities", ""));
        if (changed) {
            // The same editor is applied again with only the timestamp added.
            editor.putLong("pref_timestamp", PreferenceHelper.getServerTimeMillis());
            editor.apply();
        }
        return true;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(2131492986, container, false);
        scrollView = view.findViewById(2131298115);
        View contentLayout = view.findViewById(R.id.ranges_layout);
        UiHelper.setHorizontalPadding(getActivity(), contentLayout);

        modeLabel = view.findViewById(R.id.panel_mode);
        advancedContainer = view.findViewById(R.id.advanced_container);
        unitsLabel = view.findViewById(R.id.units_label);

        ImageButton tooHighInfo = view.findViewById(R.id.info_too_high);
        // Each info button gets a NutritionClickListener with its own index, from 0 to 3.
        tooHighInfo.setOnClickListener(new NutritionClickListener(this, 0));
        ImageButton highInfo = view.findViewById(R.id.info_high);
        highInfo.setOnClickListener(new NutritionClickListener(this, 1));

        tooHighInput = view.findViewById(R.id.too_high);
        highInput = view.findViewById(R.id.high);
        targetInput = view.findViewById(R.id.target);
        lowInput = view.findViewById(R.id.low);
        tooLowInput = view.findViewById(R.id.too_low);

        insulinSensitivityHint = view.findViewById(R.id.chooser_insulin_sensitivities_hint);
        insulinInfoButton = view.findViewById(R.id.btn_info_insulin);
        // Both list info buttons get the same left-image tint colour.
        insulinInfoButton.setLeftImageTint(ContextCompat.getColor(getActivity(), 2131100567));
        insulinInfoButton.setOnClickListener(new NutritionClickListener(this, 2));

        carbRatioHint = view.findViewById(R.id.chooser_carbohydrates_ratios_hint);
        carbInfoButton = view.findViewById(R.id.btn_info_carb);
        carbInfoButton.setLeftImageTint(ContextCompat.getColor(getActivity(), 2131100567));
        carbInfoButton.setOnClickListener(new NutritionClickListener(this, 3));

        TextView therapyTip = view.findViewById(R.id.therapy_tip);
        String encodedTip = getString(2131888130);
        String tag = AppUtils.encodedTag;
        // Turns (* ... *) markers into bold tags
        encodedTip = encodedTip
                .replaceAll("\\(\\*", "<b>")
                .replaceAll("\\*\\)", "</b>");
        therapyTip.setText(UiHelper.toSpanned(encodedTip));

        // attach must run after all the view lookups above, because it writes into those views.
        setScrollEnabled(false);
        attach((SetupWizardActivity) getActivity());
        return view;
    }
}
