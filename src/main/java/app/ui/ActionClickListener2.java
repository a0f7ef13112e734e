/*
 * Handles clicks for controls of a LogFilterDialog, and the constructor's type picks one fixed
 * action. The actions are: clear the note field, open a date dialog seeded from the start or end
 * picker, clear one picker, or call LogFilterDialog.reset with a set flag pattern. The date
 * dialogs give a DateSetListener a reference back to this listener, and that listener reaches the
 * pickers through owner. So owner must be the dialog whose pickers should change.
 */
package app.ui;

import android.view.View;

import java.util.Calendar;

public final class ActionClickListener2 implements View.OnClickListener {
    public final int type;
    public final LogFilterDialog owner;

    public ActionClickListener2(LogFilterDialog owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        // Types 0 through 8 each have their own branch; any other value, negative ones included,
        // falls to the default reset.
        switch (this.type) {
            case 0: {
                this.owner.noteField.setText("");
                return;
            }
            case 1: {
                Calendar cal = Calendar.getInstance();
                LogFilterDialog logFilterDialog = this.owner;
                int dateYear = logFilterDialog.startPicker.getYear();
                int dateMonth = logFilterDialog.startPicker.getMonth();
                int dateDay = logFilterDialog.startPicker.getDay();
                // A zero year or day from the picker falls back to today's value. The month falls
                // back only with the year, as month 0 is January.
                // DateSetListener type 0 writes the result back into startPicker.
                new DateDialog(logFilterDialog.context, logFilterDialog.context.getString(2131887069), false, new DateSetListener(this, 0), dateYear == 0 ? cal.get(Calendar.YEAR) : dateYear, dateYear == 0 ? cal.get(Calendar.MONTH) : dateMonth, dateDay == 0 ? cal.get(Calendar.DAY_OF_MONTH) : dateDay).show(false, false);
                return;
            }
            case 2: {
                Calendar cal = Calendar.getInstance();
                LogFilterDialog logFilterDialog = this.owner;
                int dateYear = logFilterDialog.endPicker.getYear();
                int dateMonth = logFilterDialog.endPicker.getMonth();
                int dateDay = logFilterDialog.endPicker.getDay();
                // Seeds the same way as the start case, but from endPicker; DateSetListener type 1
                // writes the picked date into endPicker.
                new DateDialog(logFilterDialog.context, logFilterDialog.context.getString(2131887069), false, new DateSetListener(this, 1), dateYear == 0 ? cal.get(Calendar.YEAR) : dateYear, dateYear == 0 ? cal.get(Calendar.MONTH) : dateMonth, dateDay == 0 ? cal.get(Calendar.DAY_OF_MONTH) : dateDay).show(false, false);
                return;
            }
            // Types 3 to 6 differ only in the four flags passed to reset; for example, type 4
            // passes true, false, true, false.
            case 3: {
                LogFilterDialog.reset(this.owner, true, false, false, false);
                return;
            }
            case 4: {
                LogFilterDialog.reset(this.owner, true, false, true, false);
                return;
            }
            case 5: {
                LogFilterDialog.reset(this.owner, false, true, false, false);
                return;
            }
            case 6: {
                LogFilterDialog.reset(this.owner, false, true, true, false);
                return;
            }
            case 7: {
                // Clears only the start picker's inputs; type 8 does the same for endPicker.
                this.owner.startPicker.clearInputs();
                return;
            }
            case 8: {
                this.owner.endPicker.clearInputs();
                return;
            }
            default: {
                LogFilterDialog.reset(this.owner, true, true, false, true);
            }
        }
    }
}
