/*
 * Date-picking dialog: the constructor inflates the layout through BaseDialog and seeds the
 * DatePicker with the given date, and onConfirm passes the picker's final year, month and day to
 * the supplied OnDateSetListener. onPrepare can also notify the hosting BaseActivity through
 * adjustLoadingCount.
 */
package app.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import com.garrotix.activities.BaseActivity;
import app.ui2.UiHelper;

import com.garrotix.R;

public final class DateDialog extends BaseDialog {

    public final DatePickerDialog.OnDateSetListener dateSetListener;
    public final DatePicker datePicker;
    public final boolean notifyActivity;

    /**
     * Shortcut that always sets notifyActivity to true and shows the dialog with show(false,
     * false).
     */
    public static void show(Context context, String title, DatePickerDialog.OnDateSetListener listener, int year, int month, int dayOfMonth) {
        DateDialog dateDialog = new DateDialog(context, title, true, listener, year, month, dayOfMonth);
        dateDialog.show(false, false);
    }

    public DateDialog(Context context, String title, boolean notifyActivity, DatePickerDialog.OnDateSetListener dateSetListener, int year, int month, int dayOfMonth) {
        super(context, R.layout.dialog_date, title);

        this.dateSetListener = dateSetListener;
        this.notifyActivity = notifyActivity;

        this.datePicker = (DatePicker) view.findViewById(R.id.date_picker);

        // A null change listener means edits are reported only when the user confirms.
        this.datePicker.init(year, month, dayOfMonth, null);
        // The calendar view is hidden unless UiHelper reports a large screen.
        this.datePicker.setCalendarViewShown(UiHelper.isLargeScreen(context));
    }

    @Override
    public final boolean onConfirm() {
        // Values are read at confirm time; month follows DatePicker's zero-based numbering, so
        // March arrives as 2.
        int year = this.datePicker.getYear();
        int month = this.datePicker.getMonth();
        int dayOfMonth = this.datePicker.getDayOfMonth();

        this.dateSetListener.onDateSet(this.datePicker, year, month, dayOfMonth);
        return true;
    }

    @Override
    public final void onPrepare() {
        // Nothing happens when notifyActivity is false or the context is not a BaseActivity.
        if (this.notifyActivity && this.context instanceof BaseActivity) {
            BaseActivity activity = ((BaseActivity) this.context);
            activity.adjustLoadingCount(true, true);
        }
    }
}
