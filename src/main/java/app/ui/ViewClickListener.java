package app.ui;

import android.view.View;

import com.garrotix.R;
import com.garrotix.fragments.DateTimeInputFragment;

import java.util.Calendar;

import app.billing.tasks.ActionDialogHandler;

/**
 * A click does nothing in either mode, and the constructor arguments are not stored.
 */
public final class ViewClickListener implements View.OnClickListener {
    public final int mode;
    /** The date range dialog this listener serves; null for the other forms. */
    public final DateRangeDialog owner;
    /** For a date range dialog: 0 and 1 pick the start and end date, 2 and 3 clear them. */
    public final int action;

    public ViewClickListener() {
        mode = 1;
        owner = null;
        action = -1;
    }

    public ViewClickListener(ChoiceRow row, ActionDialogHandler handler) {
        mode = 0;
        owner = null;
        action = -1;
    }

    private final void handleDown(View v) {

    }

    private final void handleUp(View v) {

    }

    public ViewClickListener(DateRangeDialog owner, int action) {
        mode = 2;
        this.owner = owner;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        if (owner == null) {
            return;
        }
        DateTimeInputFragment picker = (DateTimeInputFragment) (action == 0 || action == 2 ? owner.startPicker : owner.endPicker);
        if (action >= 2) {
            picker.clearInputs();
            return;
        }
        // The picked date comes back through DateSetListener 2 (start) or 3 (end).
        Calendar cal = Calendar.getInstance();
        if (picker.getYear() != 0) {
            cal.setTimeInMillis(picker.getTime());
        }
        DateDialog.show(v.getContext(), v.getContext().getString(R.string.set_date), new DateSetListener(this, action + 2),
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }
}
