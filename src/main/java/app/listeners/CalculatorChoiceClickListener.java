/*
 * Opens choice dialogs for one ChoiceButton on the calculator screen, or flips that button between
 * two states. Each instance is fixed to one action by _switch when it is built, and onClick
 * branches on it. The dialog cases all follow one pattern. They call adjustLoadingCount(false,
 * true) on the activity, load a title string and an item array from resources, and pass both to
 * UiHelper.showChoiceDialog anchored on the stored button, with an ItemSelectionListener whose tag
 * names the follow-up. Case 2 instead toggles the button and asks the activity to refresh the
 * exercise selection.
 */
package app.listeners;

import android.view.View;

import app.ui.ItemSelectionListener;
import app.ui2.UiHelper;
import com.garrotix.activities.CalculatorActivity;
import com.garrotix.fragments.ChoiceButton;

public final class CalculatorChoiceClickListener implements View.OnClickListener {
    public final CalculatorActivity activity;
    public final ChoiceButton button;
    // Selects which click action this listener performs.
    public final int _switch;

    public CalculatorChoiceClickListener(CalculatorActivity calculatorActivity, ChoiceButton choiceButton, int i) {
        this._switch = i;
        this.activity = calculatorActivity;
        this.button = choiceButton;
    }

    @Override
    public final void onClick(View view) {
        CalculatorActivity calculatorActivity;
        String string;
        String[] stringArray;
        ItemSelectionListener itemSelectionListener;
        switch (this._switch) {
            case 0:
                calculatorActivity = this.activity;
                calculatorActivity.adjustLoadingCount(false, true);
                string = calculatorActivity.getString(2131887241);
                stringArray = calculatorActivity.getResources().getStringArray(2130903059);
                // The listener receives this instance, so the chosen item can be applied back
                // through the stored button and activity. Tags 7, 8, 10 and 11 tell the four
                // dialogs apart.
                itemSelectionListener = new ItemSelectionListener(this, 7);
                UiHelper.showChoiceDialog(calculatorActivity, string, this.button, stringArray, itemSelectionListener);
                return;
            case 1:
                calculatorActivity = this.activity;
                calculatorActivity.adjustLoadingCount(false, true);
                string = calculatorActivity.getString(2131887252);
                stringArray = calculatorActivity.getResources().getStringArray(2130903061);
                itemSelectionListener = new ItemSelectionListener(this, 8);
                UiHelper.showChoiceDialog(calculatorActivity, string, this.button, stringArray, itemSelectionListener);
                return;
            case 2:
                // Any selection other than 0 becomes 0, and 0 becomes 1, so a button at 1 goes to
                // 0 and back to 1 on the next click.
                this.button.setSelection(this.button.getSelection() == 0 ? 1 : 0);
                // Called after the new selection is set, so the activity reads the updated value.
                this.activity.updateExerciseSelection();
                return;
            case 3:
                calculatorActivity = this.activity;
                calculatorActivity.adjustLoadingCount(false, true);
                string = calculatorActivity.getString(2131886488);
                stringArray = calculatorActivity.getResources().getStringArray(2130903045);
                itemSelectionListener = new ItemSelectionListener(this, 10);
                UiHelper.showChoiceDialog(calculatorActivity, string, this.button, stringArray, itemSelectionListener);
                return;
            default:
                calculatorActivity = this.activity;
                calculatorActivity.adjustLoadingCount(false, true);
                string = calculatorActivity.getString(2131886486);
                stringArray = calculatorActivity.getResources().getStringArray(2130903044);
                itemSelectionListener = new ItemSelectionListener(this, 11);
                UiHelper.showChoiceDialog(calculatorActivity, string, this.button, stringArray, itemSelectionListener);
                return;
        }
    }
}
