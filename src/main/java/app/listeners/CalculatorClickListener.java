/*
 * Handles the clickable controls of the calculator screen through one OnClickListener class whose
 * _switch, fixed when it is built, picks the action. Most cases read or flip fields on the shared
 * CalculatorActivity, then call back into it to redraw, search or recompute. Other cases start
 * activities for a result, or open dialogs whose callbacks carry this listener and a tag. The
 * request codes used here are 8001, 9003, and 9 through startBarcodeScan. The expanded state of
 * each of the two result panels is written to the CALCULATOR_PREFS store.
 */
package app.listeners;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.callback.CallbackDispatcher;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;
import app.prefs.TaggedHolder;
import app.ui.ItemSelectionListener;
import app.ui.MealSummaryDialog;
import app.ui.SearchSettingsDialog;
import app.ui2.UiHelper;
import app.prefs.PrefsHelper;
import com.garrotix.activities.CalculatorActivity;
import com.garrotix.activities.EdamamAnalyzeActivity;
import com.garrotix.fragments.ChoiceButton;

public final class CalculatorClickListener implements View.OnClickListener {
    public final CalculatorActivity activity;
    // Selects which click action this listener performs.
    public final int _switch;

    public CalculatorClickListener(CalculatorActivity calculatorActivity, int i) {
        this._switch = i;
        this.activity = calculatorActivity;
    }

    @Override
    public final void onClick(View view) {
        CalculatorActivity calculatorActivity = this.activity;
        // Holds a preference key or a preference file name in the branches that use one, and stays
        // null otherwise.
        String str = null;
        // Set to true only in the default branch, when the exercise timing selection is 0.
        boolean ascending = false;
        CallbackDispatcher callbackDispatcher;
        switch (this._switch) {
            case 0:
                // foodTotals holds calories, fat, carbs, protein; the meal summary takes energy,
                // carbs, protein, fat.
                new MealSummaryDialog(calculatorActivity, calculatorActivity.selectedFoods, calculatorActivity.foodTotals[0], calculatorActivity.foodTotals[2], calculatorActivity.foodTotals[3], calculatorActivity.foodTotals[1], new TaggedHolder(this, 26)).show(true, false);
                return;
            case 1:
                calculatorActivity.autoTransitionActive = true;
                // Cases 1 and 2 do the same thing, setting autoTransitionActive before starting the barcode
                // scan with code 9.
                CalculatorActivity.startBarcodeScan(calculatorActivity, 9);
                return;
            case 2:
                calculatorActivity.autoTransitionActive = true;
                CalculatorActivity.startBarcodeScan(calculatorActivity, 9);
                return;
            case 3:
                // Cases 3 to 6 share one pattern. Each flips a display flag, mirrors it into the
                // toggle's activated state, then reruns the search on the current text with true,
                // so results redraw under the new setting.
                calculatorActivity.showTimestamp = !calculatorActivity.showTimestamp;
                calculatorActivity.timestampToggle.setActivated(calculatorActivity.showTimestamp);
                calculatorActivity.scheduleSearch(calculatorActivity.searchEdit.getText().toString(), true);
                return;
            case 4:
                calculatorActivity.showDescription = !calculatorActivity.showDescription;
                calculatorActivity.descriptionToggle.setActivated(calculatorActivity.showDescription);
                calculatorActivity.scheduleSearch(calculatorActivity.searchEdit.getText().toString(), true);
                return;
            case 5:
                calculatorActivity.showCalories = !calculatorActivity.showCalories;
                calculatorActivity.caloriesToggle.setActivated(calculatorActivity.showCalories);
                calculatorActivity.scheduleSearch(calculatorActivity.searchEdit.getText().toString(), true);
                return;
            case 6:
                calculatorActivity.showEstimates = !calculatorActivity.showEstimates;
                calculatorActivity.estimatesToggle.setActivated(calculatorActivity.showEstimates);
                calculatorActivity.scheduleSearch(calculatorActivity.searchEdit.getText().toString(), true);
                return;
            case 7:
                calculatorActivity.searchSource = 0;
                calculatorActivity.searchEdit.setText("");
                return;
            case 8:
                calculatorActivity.openFoodEditor(null, null);
                return;
            case 9:
                // Launches speech recognition in the app's language.
                String language = PreferenceHelper.getLanguage2();
                Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
                // The same language tag is passed as the recognition language, the preferred
                // language and the only language to return.
                intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
                intent.putExtra("android.speech.extra.LANGUAGE", language);
                intent.putExtra("android.speech.extra.LANGUAGE_PREFERENCE", language);
                intent.putExtra("android.speech.extra.ONLY_RETURN_LANGUAGE_PREFERENCE", language);
                intent.putExtra("android.speech.extra.PROMPT", calculatorActivity.getString(2131887806));
                // The recognized speech comes back to the activity's onActivityResult under
                // request code 8001.
                calculatorActivity.startActivityForResult(intent, 8001);
                return;
            case 10:
                calculatorActivity.autoTransitionActive = true;
                ((InputMethodManager) calculatorActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(calculatorActivity.searchEdit.getWindowToken(), 0);
                calculatorActivity.updateSourceVisibility();
                return;
            case 11:
                // The current activated state of the clicked button is the value stored for its
                // preference.
                ChoiceButton choiceButton = (ChoiceButton) view;
                boolean isActivated = choiceButton.isActivated();
                // The preference key is chosen by comparing the clicked view by identity with the
                // dual wave, exercise and sickness buttons.
                if (view == calculatorActivity.dualWaveButton) {
                    str = "pref_calc_dualwave";
                }
                if (view == calculatorActivity.exerciseButton) {
                    str = "pref_calc_exercise";
                }
                if (view == calculatorActivity.sicknessButton) {
                    str = "pref_calc_sickness";
                }
                // A change to any of these adjustment toggles clears forceDualWave before the
                // visibility and totals are recomputed.
                calculatorActivity.forceDualWave = false;
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(calculatorActivity).edit();
                edit.putBoolean(str, isActivated);
                // apply() writes asynchronously but updates the in-memory value at once, so
                // updateAdjustmentVisibility already sees the new state.
                edit.apply();
                calculatorActivity.updateAdjustmentVisibility(true);
                // Totals are refreshed with four zero arguments once the adjustment visibility has
                // been updated.
                calculatorActivity.updateTotals(0.0f, 0.0f, 0.0f, 0.0f);
                return;
            case 12:
                // The dispatcher wraps this listener with tag 6 and serves as the settings
                // dialog's callback.
                callbackDispatcher = new CallbackDispatcher(this, 6);
                new SearchSettingsDialog(calculatorActivity, callbackDispatcher).show(false, false);
                return;
            case 13:
                // The analysis screen reports back to the activity under request code 9003.
                calculatorActivity.startActivityForResult(new Intent(calculatorActivity, EdamamAnalyzeActivity.class), 9003);
                return;
            case 14:
                calculatorActivity.updateSourceVisibility();
                return;
            case 15:
                calculatorActivity.showSourcesDialog();
                return;
            case 16:
                // Switches to the food view alone, and invalidateOptionsMenu makes the options
                // menu get rebuilt for that mode.
                calculatorActivity.showFood = true;
                calculatorActivity.showCalculator = false;
                calculatorActivity.updateViewVisibility(true);
                calculatorActivity.invalidateOptionsMenu();
                return;
            case 17:
                // Cases 17 and 18 keep the calculator warning and the food warning sections in
                // step. The clicked title's expanded state is copied to the other title, and both
                // layouts follow their titles. beginTransition is called first so it covers the
                // visibility changes.
                calculatorActivity.beginTransition(calculatorActivity.screenArea);
                calculatorActivity.warningLayout.setVisibility(calculatorActivity.warningTitle.expanded ? View.VISIBLE : View.GONE);
                calculatorActivity.foodWarningTitle.setExpanded(calculatorActivity.warningTitle.expanded);
                // While the calculator is shown, the food warning stays hidden even when its title
                // is expanded. For example, showCalculator true with expanded true gives GONE.
                boolean hideFoodWarning = calculatorActivity.showCalculator || !calculatorActivity.foodWarningTitle.expanded;
                calculatorActivity.foodWarningLayout.setVisibility(hideFoodWarning ? View.GONE : View.VISIBLE);
                return;
            case 18:
                calculatorActivity.beginTransition(calculatorActivity.screenArea);
                calculatorActivity.foodWarningLayout.setVisibility(calculatorActivity.foodWarningTitle.expanded ? View.VISIBLE : View.GONE);
                calculatorActivity.warningTitle.setExpanded(calculatorActivity.foodWarningTitle.expanded);
                calculatorActivity.warningLayout.setVisibility(calculatorActivity.warningTitle.expanded ? View.VISIBLE : View.GONE);
                return;
            case 19:
                calculatorActivity.beginTransition(calculatorActivity.screenArea);
                // Cases 19 and 21 show or hide the details text to match the panel title. Each
                // then saves that expanded flag under its own key in CALCULATOR_PREFS.
                calculatorActivity.bolusDetailsText.setVisibility(calculatorActivity.bolusTitle.expanded ? View.VISIBLE : View.GONE);
                str = "CALCULATOR_PREFS";
                String expandedKey = "PREF_IS_RESULT_EXPANDED";
                TaggedHolder prefs = PrefsHelper.edit(calculatorActivity, str);
                prefs.putBooleanPref(expandedKey, calculatorActivity.bolusTitle.expanded);
                prefs.commitEdits();
                return;
            case 20:
                // Cases 20 and 22 both open the same calculation details view.
                CalculatorActivity.showCalculationDetails(calculatorActivity);
                return;
            case 21:
                calculatorActivity.beginTransition(calculatorActivity.screenArea);
                calculatorActivity.foodBolusDetailsText.setVisibility(calculatorActivity.foodBolusTitle.expanded ? View.VISIBLE : View.GONE);
                str = "CALCULATOR_PREFS";
                expandedKey = "PREF_IS_RESULT_FOOD_EXPANDED";
                prefs = PrefsHelper.edit(calculatorActivity, str);
                prefs.putBooleanPref(expandedKey, calculatorActivity.foodBolusTitle.expanded);
                prefs.commitEdits();
                return;
            case 22:
                CalculatorActivity.showCalculationDetails(calculatorActivity);
                return;
            case 23:
                calculatorActivity.adjustLoadingCount(false, true);
                // Uses the same dialog pattern as elsewhere: adjustLoadingCount(false, true)
                // first, then a choice dialog anchored on the CGM arrow selector, whose picks
                // return through tag 9.
                UiHelper.showChoiceDialog(calculatorActivity, calculatorActivity.getString(2131886590), calculatorActivity.cgmArrowSelection, calculatorActivity.getResources().getStringArray(2130903051), new ItemSelectionListener(this, 9));
                return;
            default:
                // The exercise adjustment works as follows. A timing selection of 0 makes the
                // lookup ascending, intensity is the spinner index, and length is the selected
                // item parsed as an integer, so a non-numeric item throws NumberFormatException.
                // Example: timing 0, intensity 2 and length "45" call lookupRatio(2, 45, true).
                int selection = calculatorActivity.exerciseTimingSpinner.getSpinnerView().getSelection();
                int intensity = calculatorActivity.exerciseIntensitySpinner.getSpinnerView().getSelection();
                String selectedItem = calculatorActivity.exerciseLengthSpinner.getSpinnerView().getSelectedItem();
                if (selection == 0) {
                    ascending = true;
                }
                selection = StatsEngine.lookupRatio(intensity, Integer.parseInt(selectedItem), ascending);
                // selection is reused to hold the looked-up ratio, which is written to the
                // adjustment field as text.
                calculatorActivity.exerciseAdjustmentInput.getEditTextView().setText(Integer.toString(selection));
                return;
        }
    }
}
