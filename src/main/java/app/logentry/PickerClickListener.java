/*
 * Handles clicks on a log entry page's date and time buttons. pickerType 0 opens a date dialog
 * seeded with the page's year, month and day. Any other value opens a TimePickerDialog seeded with
 * its hour, minute and 24-hour setting. The results, cancel and dismiss events go to listener
 * objects that keep a reference to this instance.
 */
package app.logentry;

import app.fendaria.ActionClickListener;
import app.ui.DateDialog;
import app.ui.DateSetListener;
import app.ui.DismissListener;
import app.ui.TimeSetListener;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;

import com.garrotix.activities.LogEntryActivity;

public final class PickerClickListener implements View.OnClickListener
{
    public final int pickerType;
    public final LogEntryBaseFragment owner;

    public PickerClickListener(LogEntryBaseFragment fragment, int pickerType) {
        this.pickerType = pickerType;
        this.owner = fragment;
    }

    @Override
    public final void onClick(View view)
    {
        // initViews passes 0 for the date button and 1 for the time button; any nonzero value
        // falls to the time branch.
        switch (pickerType) {
            case 0:
                DateDialog.show(owner.getActivity(),
                        owner.getString(2131887069),
                        new DateSetListener(this, 7),
                        owner.dateInput.getYear(), owner.dateInput.getMonth(), owner.dateInput.getDay());
                break;
            default:
                TimePickerDialog dialog;

                ((LogEntryActivity) owner.getActivity()).adjustLoadingCount(false, true);

                // Use the 24-hour setting of the time input
                dialog = new TimePickerDialog(owner.getActivity(),
                        new TimeSetListener(this, 2),
                        owner.timeInput.getHour(), owner.timeInput.getMin(),
                        owner.timeInput.is24Hour);
                dialog.setTitle(owner.getString(2131887071));
                // The dialog serves as its own positive-button listener, so confirming goes
                // through TimePickerDialog's own handling, which passes the chosen time to the
                // TimeSetListener.
                dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        owner.getString(2131886461),
                        dialog);
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, owner.getString(2131886404),
                        new ActionClickListener(this, 7));
                dialog.setOnDismissListener(new DismissListener(this, 5));

                dialog.show();
                break;
        }
    }
}
