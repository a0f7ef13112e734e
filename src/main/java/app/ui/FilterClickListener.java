/*
 * Single click handler shared by the reminder editor's controls; the mode passed in decides the
 * action. Mode 0 keeps at least one of the two alert checkboxes on and copies their state into the
 * reminder. Modes 1 to 3 open the interval choice, the date dialog and the time picker, each
 * seeded from the ReminderDialog's current values, with listeners tagged by a code. Any other mode
 * toggles the clicked weekday label and writes the new flag into the reminder's weekdays array.
 */
package app.ui;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.garrotix.R;

import app.diary.list.Reminder;
import app.insulin.PreferenceHelper;
import app.ui2.UiHelper;

public final class FilterClickListener implements View.OnClickListener {
    public final int mode;
    public final ReminderDialog reminderDialog;

    public FilterClickListener(ReminderDialog reminderDialog, int mode) {
        this.mode = mode;
        this.reminderDialog = reminderDialog;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                // Keep at least one of the two alerts checked
                ReminderDialog dialog = this.reminderDialog;
                View earlyCheck = dialog.checkBoxOne;
                // Only the clicked box triggers the forced check of the other box, so a click can
                // never leave both boxes off.
                if (view == earlyCheck && !earlyCheck.isActivated() && !dialog.checkBoxTwo.isActivated()) {
                    dialog.checkBoxTwo.setChecked(true);
                }
                if (view == dialog.checkBoxTwo && !dialog.checkBoxOne.isActivated() && !dialog.checkBoxTwo.isActivated()) {
                    dialog.checkBoxOne.setChecked(true);
                }
                // The flags are read after the forced check, so the reminder stores the boxes'
                // final state.
                dialog.reminder.alertEarly = dialog.checkBoxOne.isActivated();
                dialog.reminder.alertLate = dialog.checkBoxTwo.isActivated();
                return;
            }
            case 1: {
                ReminderDialog dialog = this.reminderDialog;
                Context ctx = dialog.context;
                // Code 2 tags the selection callback so this listener can tell it apart from other
                // results.
                UiHelper.showChoiceDialog(ctx, ctx.getString(R.string.reminder_intervalTitle), dialog.repeatButton, dialog.reminderLabels, new ItemSelectionListener(this, 2));
                return;
            }
            case 2: {
                ReminderDialog dialog = this.reminderDialog;
                Context ctx = dialog.context;
                String title = ctx.getString(R.string.set_date);
                DateSetListener listener = new DateSetListener(this, 4);
                int year = dialog.year;
                int month = dialog.month;
                int day = dialog.day;
                // The date dialog opens on the reminder's stored year, month and day.
                new DateDialog(ctx, title, false, listener, year, month, day).show(false, false);
                return;
            }
            case 3: {
                ReminderDialog dialog = this.reminderDialog;
                Context ctx = dialog.context;
                TimePickerDialog picker = new TimePickerDialog(ctx, new TimeSetListener(this, 0), dialog.hour, dialog.minute, PreferenceHelper.is24HourFormat(ctx));
                picker.setTitle(dialog.context.getString(R.string.set_time));
                // -1 is the positive button. The picker acts as its own click listener, so OK goes
                // through the dialog's own handling.
                picker.setButton(-1, dialog.context.getString(R.string.ok), picker);
                picker.show();
                return;
            }
            default: {
                // Toggle the clicked weekday
                TextView field = (TextView) view;
                ReminderDialog dialog = this.reminderDialog;
                Reminder reminder = dialog.reminder;
                // The new state is derived from the reminder's flag, not from the view. Example:
                // weekdays[2] false makes the label activated with the normal text colour and
                // stores true.
                int weekday = dialog.indexOfField(field);
                boolean activated = reminder.weekdays[weekday];
                field.setActivated(!activated);
                field.setTextColor(androidx.core.content.ContextCompat.getColor(dialog.context, !activated ? R.color.text : R.color.text_disabled));
                reminder = dialog.reminder;
                weekday = dialog.indexOfField(field);
                reminder.weekdays[weekday] = !activated;
                return;
            }
        }
    }
}
