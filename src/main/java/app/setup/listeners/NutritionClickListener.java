/*
 * Handles clicks on the wizard's ranges step by action code. Codes 0 and 1 show info dialogs, 2
 * edits hourly insulin sensitivities, and any other code edits hourly carbohydrate ratios. Each
 * editing dialog reports back through a callback that holds this listener. On OK, the callback
 * casts the listener back to reach the fragment and refreshes the matching summary hint.
 */
package app.setup.listeners;

import android.view.View;

import app.ui.HourlyInputDialog;

import app.insulin.PreferenceHelper;

import app.ui2.UiHelper;

import com.garrotix.activities.setup.RangesFragment;

public final class NutritionClickListener implements View.OnClickListener {
    public final RangesFragment fragment;
    public final int action;

    public NutritionClickListener(RangesFragment fragment, int whichSet) {
        this.action = whichSet;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                UiHelper.showInfoDialog(
                        fragment.getContext(),
                        fragment.getString(2131887655),
                        fragment.getString(2131888133)
                );
                break;

            case 1:
                String carbExamplePre = "";
                String carbExample = "";
                // Builds the two example values for the help text. For the unit GRAMS, compared
                // ignoring case, they are "12" and "12 " plus the short unit. For any other unit,
                // the first is the short label fetched with true, and the second is "1 " plus the
                // short label fetched with false.
                if (PreferenceHelper.getCarbohydratesUnit().equalsIgnoreCase("GRAMS")) {
                    carbExamplePre = "12";
                    carbExample = "12 " + PreferenceHelper.getCarbsUnitShort(false);
                } else {
                    carbExamplePre = PreferenceHelper.getCarbsUnitShort(true);
                    carbExample = "1 " + PreferenceHelper.getCarbsUnitShort(false);
                }

                // The format arguments go in this order: unit label, full example, then the bare
                // example value.
                UiHelper.showInfoDialog(
                        fragment.getContext(),
                        fragment.getString(2131887556),
                        fragment.getString(
                                2131888129,
                                PreferenceHelper.getCarbsUnitLabel(true, false),
                                carbExample,
                                carbExamplePre
                        )
                );
                break;

            case 2:
                // Callback code 2 refreshes insulinSensitivityHint once the dialog is confirmed.
                HourlyInputDialog.show(
                        fragment.getActivity(),
                        "pref_insulin_sensitivities",
                        new SetupCallbackListener(2, this)
                );
                break;

            default:
                // SetupResultListener takes its target first; code 2 lands in its default branch,
                // which refreshes carbRatioHint.
                HourlyInputDialog.show(
                        fragment.getActivity(),
                        "pref_carbohydrates_ratios",
                        new SetupResultListener(this, 2)
                );
        }
    }
}
