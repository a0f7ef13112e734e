/*
 * Keeps the insulin calculator in step with its input fields, one watcher per field chosen by
 * kind. Kinds 1 to 5 act in onTextChanged: each parses the new text, stores it as the activity's
 * carbs, fats, proteins, calories or correction, and calls calculateInsulin with the current
 * glucose and all stored totals, so a change in any field recomputes from the latest values of the
 * others. Kind 0 acts in afterTextChanged and bounds the glucose before recalculating. Kind 6
 * schedules a food search. Kind 7 clears totals while typing and then saves an exercise
 * adjustment; other kinds clear totals and then save a sickness adjustment.
 */
package app.listeners;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;

import com.garrotix.activities.CalculatorActivity;

import app.dialogs.DialogAction;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;
import app.ui2.AppUtils;
import app.ui2.UiHelper;

public final class CalculatorTextWatcher implements TextWatcher {
   /**
    * Picks the field this watcher serves; the same value selects the branch in both onTextChanged
    * and afterTextChanged.
    */
   public final int kind;
   public final CalculatorActivity activity;

   public CalculatorTextWatcher(CalculatorActivity activity, int kind) {
      this.activity = activity;
      this.kind = kind;
   }

   @Override
   public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

   @Override
   public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
      String content;
      String input;
      float glucose;
      float carbs;
      float fats;
      float proteins;
      CalculatorActivity aCalculatorActivity;
      switch(kind) {
         case 0:
            break;
         case 1:
            int stsSticky = CalculatorActivity.DEFAULT_FLAG;
            aCalculatorActivity = this.activity;
            content = aCalculatorActivity.glucoseEdit.getText().toString();
            input = text.toString();
            // Glucose is read fresh from its own field on each change because these branches store
            // only their own total; an empty glucose field counts as 0.
            glucose = content.isEmpty() ? 0.0F : AppUtils.parseLocalizedFloat(content);
            carbs = 0.0F;
            // The value is entered in carb units and converted with the preference's unit size:
            // input 2.5 with a unit size of 12 stores totalCarbs 30, and empty input stores 0.
            if (!input.isEmpty()) {
               float amount = AppUtils.parseLocalizedFloat(input);
               StatsEngine engine = StatsEngine.instance;
               carbs = amount * PreferenceHelper.getCarbUnitSize();
            }
            aCalculatorActivity.totalCarbs = carbs;
            aCalculatorActivity.calculateInsulin(glucose, aCalculatorActivity.totalFats, aCalculatorActivity.totalProteins, aCalculatorActivity.totalCarbs,
                    aCalculatorActivity.totalCalories);
            break;
         case 2:
            aCalculatorActivity = this.activity;
            content = aCalculatorActivity.glucoseEdit.getText().toString();
            input = text.toString();
            glucose = content.isEmpty() ? 0.0F : AppUtils.parseLocalizedFloat(content);
            fats = input.isEmpty() ? 0.0F : AppUtils.parseLocalizedFloat(input);
            aCalculatorActivity.totalFats = fats;
            aCalculatorActivity.calculateInsulin(glucose, aCalculatorActivity.totalFats, aCalculatorActivity.totalProteins, aCalculatorActivity.totalCarbs, aCalculatorActivity.totalCalories);
            break;
         case 3:
            aCalculatorActivity = this.activity;
            content = aCalculatorActivity.glucoseEdit.getText().toString();
            input = text.toString();
            glucose = content.isEmpty() ? 0.0F : AppUtils.parseLocalizedFloat(content);
            proteins = input.isEmpty() ? 0.0F : AppUtils.parseLocalizedFloat(input);
            aCalculatorActivity.totalProteins = proteins;
            aCalculatorActivity.calculateInsulin(glucose, aCalculatorActivity.totalFats, aCalculatorActivity.totalProteins, aCalculatorActivity.totalCarbs, aCalculatorActivity.totalCalories);
            break;
         case 4:
            aCalculatorActivity = this.activity;
            content = aCalculatorActivity.glucoseEdit.getText().toString();
            input = text.toString();
            glucose = content.isEmpty() ? 0.0F : AppUtils.parseLocalizedFloat(content);
            carbs = input.isEmpty() ? 0.0F : AppUtils.parseLocalizedFloat(input);
            // The parsed value becomes totalCalories, not totalCarbs.
            aCalculatorActivity.totalCalories = carbs;
            aCalculatorActivity.calculateInsulin(glucose, aCalculatorActivity.totalFats, aCalculatorActivity.totalProteins, aCalculatorActivity.totalCarbs, aCalculatorActivity.totalCalories);
            break;
         case 5:
            aCalculatorActivity = this.activity;
            content = aCalculatorActivity.glucoseEdit.getText().toString();
            input = text.toString();
            glucose = content.isEmpty() ? 0.0F : AppUtils.parseLocalizedFloat(content);
            // a lone sign while typing counts as zero
            carbs = (input.isEmpty() || input.equals("+") || input.equals("-")) ? 0.0F : AppUtils.parseLocalizedFloat(input);
            aCalculatorActivity.nbsbCorrection = carbs;
            // Saved on every change, so a lone sign stores 0; apply() writes in the background.
            PreferenceManager.getDefaultSharedPreferences(aCalculatorActivity).edit().putFloat("CALCULATOR_NBSBCORRECTION", aCalculatorActivity.nbsbCorrection).apply();
            aCalculatorActivity.calculateInsulin(glucose, aCalculatorActivity.totalFats, aCalculatorActivity.totalProteins, aCalculatorActivity.totalCarbs, aCalculatorActivity.totalCalories);
            break;
         case 6:
            aCalculatorActivity = this.activity;
            // Resets searchSource to 0 on each keystroke; the search itself is skipped while
            // autoTransitionActive is set.
            aCalculatorActivity.searchSource = 0;
            if (!aCalculatorActivity.autoTransitionActive) {
               aCalculatorActivity.scheduleSearch(text.toString(), true);
            }
            break;
         case 7:
            aCalculatorActivity = this.activity;
            // Any change clears the four totals passed to updateTotals; the adjustment is stored
            // afterwards in afterTextChanged.
            aCalculatorActivity.updateTotals(0.0F, 0.0F, 0.0F, 0.0F);
            break;
         default:
            aCalculatorActivity = this.activity;
            aCalculatorActivity.updateTotals(0.0F, 0.0F, 0.0F, 0.0F);
      }

   }

   @Override
   public void afterTextChanged(Editable editable) {
      CalculatorActivity acivity = this.activity;
      switch(kind) {
         case 0:
            int stsSticky = CalculatorActivity.DEFAULT_FLAG;
            String s = editable.toString();
            // An empty field is parsed as "0", so clearing it never triggers the limit check.
            float glucose = AppUtils.parseLocalizedFloat(s.isEmpty() ? "0" : s);
            // upper limit is 594 mg/dL or 33 mmol/L
            if (glucose > (PreferenceHelper.isGlucoseUnitMgDl() ? 594.0F : 33.0F)) {
               UiHelper.showAlertDialog(acivity, new DialogAction(9), acivity.getString(2131886866), acivity.getString(2131886985),
                       acivity.getString(2131886461), null, true);
               // Out-of-range input is replaced by the fallback glucose, written back with one
               // decimal and selected so the next keystroke overwrites it; setText calls this
               // method again with the fallback value.
               glucose = PreferenceHelper.getFallbackGlucose();
               acivity.glucoseEdit.setText("" + AppUtils.formatTrimmed(glucose, 1));
               acivity.glucoseEdit.selectAll();
            }
            acivity.calculateInsulin(glucose, acivity.totalFats, acivity.totalProteins, acivity.totalCarbs, acivity.totalCalories);
            break;
         case 1:
         // These kinds did their work in onTextChanged.
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
            break;
         case 7:
            int delay = acivity.exerciseTimingSpinner.getSpinnerView().getSelection();
            int sb = acivity.exerciseIntensitySpinner.getSpinnerView().getSelection();
            String ss = acivity.exerciseLengthSpinner.getSpinnerView().getSelectedItem();
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(acivity).edit();
            String value = acivity.exerciseAdjustmentInput.getEditTextView().getText().toString();
            int split;
            // An empty field is saved as -1; otherwise the text is read as a base-10 integer.
            if (value.isEmpty()) {
               split = -1;
            } else {
               split = Integer.parseInt(value);
            }

            // The key combines intensity, length and whether timing position 0 is selected, so
            // each combination keeps its own value.
            edit.putInt(CalculatorActivity.getExerciseAdjustmentKey(sb, ss.toString(), delay == 0), split);
            edit.apply();
            // The spinners are read again to look up the default ratio for the same selection.
            int delayp = acivity.exerciseTimingSpinner.getSpinnerView().getSelection();
            int sbp = acivity.exerciseIntensitySpinner.getSpinnerView().getSelection();
            String ssp = acivity.exerciseLengthSpinner.getSpinnerView().getSelectedItem();
            int cur = StatsEngine.lookupRatio(sbp, Integer.parseInt(ssp), delayp == 0);
            String current = acivity.exerciseAdjustmentInput.getEditTextView().getText().toString();
            // 8 and 0 are View.GONE and View.VISIBLE: the help button hides when the entered text
            // equals the looked-up ratio, e.g. ratio 20 and text "20", and shows otherwise; delay
            // is reused to hold the visibility.
            if (current.equals(Integer.toString(cur))) {
               delay = 8;
            } else {
               delay = 0;
            }

            acivity.adjustmentHelpButton.setVisibility(delay);
            break;
         default:
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(acivity).edit();
            String sval = acivity.sicknessAdjustmentInput.getEditTextView().getText().toString();
            int val;
            // An empty sickness field is stored as 0, unlike the exercise field's -1.
            if (sval.isEmpty()) {
               val = 0;
            } else {
               val = Integer.parseInt(sval);
            }

            editor.putInt("CALCULATOR_SICKNESS_ADJUSTMENT", val);
            editor.apply();
      }

   }
}
