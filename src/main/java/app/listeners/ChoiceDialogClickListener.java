/*
 * Opens a choice dialog that lists the stored labels, has one fixed title and is anchored on the
 * clicked view. Both branches show the same dialog and differ only in the ItemSelectionListener
 * tag, 5 for case 0 and 6 otherwise, which decides how the pick is applied.
 */
package app.listeners;

import android.view.View;

import app.ui.ItemSelectionListener;
import app.ui2.UiHelper;
import com.garrotix.activities.CGMActivity;

public final class ChoiceDialogClickListener implements View.OnClickListener {
    public final CGMActivity activity;
    public final String[] labels;
    // Selects which click action this listener performs.
    public final int _switch;
    public final int[] values;

    public ChoiceDialogClickListener(CGMActivity cGMActivity, String[] strArr, int[] iArr, int i) {
        this._switch = i;
        this.activity = cGMActivity;
        this.labels = strArr;
        this.values = iArr;
    }

    @Override
    public final void onClick(View view) {
        switch (this._switch) {
            case 0:
                CGMActivity cGMActivity = this.activity;
                UiHelper.showChoiceDialog(cGMActivity, cGMActivity.getString(2131886573), view, this.labels, new ItemSelectionListener(this, 5));
                return;
            default:
                UiHelper.showChoiceDialog(this.activity, this.activity.getString(2131886573), view, this.labels, new ItemSelectionListener(this, 6));
                return;
        }
    }
}
