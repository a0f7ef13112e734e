package app.dispatch;

import com.garrotix.R;
import com.garrotix.activities.ManageDataActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import app.insulin.PreferenceHelper;
import app.listeners.CleanupCallback;
import app.ui.DateDialog;
import app.ui.DateSetListener;
import app.ui.ItemSelectionListener;
import app.ui2.DialogCallback;

/**
 * Dialog callback carrying a list position and a Calendar. Kind 3 answers the "delete old data"
 * confirmation of ManageDataActivity (ItemSelectionListener 20): the first two positions delete
 * what is older than the calendar's time, any later one first asks for the cut-off date.
 */
public final class CalendarDispatcher implements DialogCallback {
    public final Object target;
    public final int position;
    public final Calendar calendar;
    public final int kind;

    public CalendarDispatcher(Object target, int position, Calendar calendar, int kind) {
        this.target = target;
        this.position = position;
        this.calendar = calendar;
        this.kind = kind;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onNeutral() {
    }

    @Override
    public void onOK() {
        switch (kind) {
            case 3: {
                ManageDataActivity activity = (ManageDataActivity) ((ItemSelectionListener) target).target;
                if (position < 2) {
                    new CleanupCallback(activity, calendar.getTimeInMillis(),
                            new SimpleDateFormat(PreferenceHelper.getDateFormat()), 0).onOK();
                } else {
                    DateDialog.show(activity, activity.getString(R.string.set_date), new DateSetListener(activity, 6),
                            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                }
                return;
            }
            default:
                return;
        }
    }
}
