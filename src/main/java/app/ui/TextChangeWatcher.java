/*
 * Reacts to text edits in two places, chosen by mode. Modes 0 and 1 watch BasalDialog's rate and
 * percent fields and check the matching radio after each change. Any other mode treats target as a
 * TimeRowView and refreshes its rate hint, the owning dialog's positive button and the selected
 * group's summary. Only afterTextChanged acts; the other callbacks and the private helpers do
 * nothing.
 */
package app.ui;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import java.util.ArrayList;

public final class TextChangeWatcher implements TextWatcher {
    public final int mode;
    public final Object target;

    public TextChangeWatcher(Object dialog, int mode) {
        this.mode = mode;
        this.target = dialog;
    }

    private void beforeRateTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    private void onRateTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    private void beforePercentTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    private void onPercentTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    private void beforeRowTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    private void onRowTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    public final void afterTextChanged(Editable editable) {
        Object dialog = this.target;
        switch (this.mode) {
            case 0:
                ((BasalDialog) dialog).rateRadio.setChecked(true);
                return;
            case 1:
                ((BasalDialog) dialog).percentRadio.setChecked(true);
                return;
            default:
                TimeRowView row = (TimeRowView) dialog;
                // The rate hint is visible only while the row is on selection 0 and its rate field
                // has text.
                if (row.getSelection() == 0) {
                    row.rateHint.setVisibility(row.rateInput.getText().length() > 0 ? View.VISIBLE : View.GONE);
                }
                TimeSpanController group = row.group;
                // The positive button is updated only when the group has an owning dialog.
                if (((AlertDialog) group.owner) != null) {
                    // The positive button (index -1, the positive button) reduces to this rule: it
                    // is enabled whenever the first span's rate is non-zero. With a zero first
                    // rate, it is enabled only if this row is on selection 0 and countNonZeroSpans
                    // returns 0. For example, a first rate of 0 with another span at 1.0 disables
                    // it.
                    int nonZeroCount = group.countNonZeroSpans();
                    boolean firstRateZero = ((TimeRowView) ((ArrayList) group.spans).get(0)).getRate() == 0.0f;
                    ((AlertDialog) group.owner).getButton(-1).setEnabled((row.getSelection() == 0 && (row.rateInput.getText().length() > 0 && !firstRateZero || nonZeroCount == 0)) || !firstRateZero);
                }
                // The summary is refreshed only when the row belongs to a selected group.
                if (row.selectedGroup != null) {
                    row.selectedGroup.updateSummaryText();
                    return;
                }
        }
    }

    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        switch (this.mode) {
        }
    }

    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        switch (this.mode) {
        }
    }
}
