/*
 * Takes a date from a date picker and applies it by mode. Mode 0 moves a glucose chart to midnight
 * of the chosen day, redraws it and updates the graphboard's loading count. Any other mode writes
 * the date into a shared Calendar and updates the reminder activity's loading count. Then, if the
 * picker is still shown, it opens a time picker that starts from that Calendar. host and value are
 * untyped and cast per mode, so the caller must pass objects that match the mode.
 */
package app.listeners;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import com.garrotix.activities.GraphboardActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;

import app.insulin.PreferenceHelper;
import app.ui.DismissListener;
import app.ui.GlucoseChartView;
import app.ui.TimeSetListener;

public final class DateSetListener implements DatePickerDialog.OnDateSetListener {

    public final int mode;

    public final Object value;
    public final Object host;

    public DateSetListener(int mode, Object host, Object value) {
        this.mode = mode;

        this.host = host;
        this.value = value;
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        switch (mode) {
            case 0: {
                // Month is zero-based, as DatePicker reports it, and the default time zone
                // applies. So month 2, day 5 gives local 00:00 on 5 March of that year.
                GregorianCalendar calendar = new GregorianCalendar(year, month, dayOfMonth, 0, 0);

                GlucoseChartView chartView = (GlucoseChartView) this.value;
                chartView.setTime(calendar.getTimeInMillis());
                chartView.invalidate();

                GraphboardActivity host = (GraphboardActivity) this.host;
                host.adjustLoadingCount(true, true);
                break;
            }
            default: {
                Calendar cal = (Calendar) this.value;
                // set(year, month, day) keeps the Calendar's hour and minute, and the time picker
                // below takes those as its starting values.
                cal.set(year, month, dayOfMonth);

                ReminderCallback callback = (ReminderCallback) this.host;
                callback.activity.adjustLoadingCount(false, true);

                // The time picker opens only if the date picker view is still on screen.
                if (view.isShown()) {
                    TimeSetListener onTimeSet = new TimeSetListener(this, 1);

                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    int minute = cal.get(Calendar.MINUTE);
                    Context context = callback.activity;
                    TimePickerDialog dialog = new TimePickerDialog(callback.activity,
                            onTimeSet, hour, minute, PreferenceHelper.is24HourFormat(context));

                    dialog.setTitle(context.getString(2131887071));
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(2131886461), dialog);
                    dialog.show();
                    // The dismiss listener is attached after show(). TimeSetListener mode 1 and
                    // DismissListener mode 4 both receive this listener as their source.
                    dialog.setOnDismissListener(new DismissListener(this, 4));
                }
            }
        }
    }
}
