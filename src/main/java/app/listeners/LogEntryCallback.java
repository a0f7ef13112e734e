package app.listeners;

import com.garrotix.activities.LogEntryActivity;

import app.database.LogFilter;

import app.ui.ResultCallback;
import app.ui2.DialogCallback;
import ui.DateTimeChangeListener;

/**
 * Callbacks of the log entry screen; kind picks the role. 0 listens to the time field, 1 takes
 * the filter chosen in the logbook filter dialog, 2 answers the question before the form is reset
 * (OK starts a new entry) and 3 the question before leaving with unsaved input (OK closes the
 * screen). Cancel and neutral keep the screen as it is.
 */
public final class LogEntryCallback implements DialogCallback, DateTimeChangeListener, ResultCallback {
    public final LogEntryActivity activity;
    public final int kind;

    public LogEntryCallback(LogEntryActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onResult(LogFilter filter) {
        activity.applyLogFilter(filter);
    }

    @Override
    public void onOK() {
        switch (kind) {
            case 2:
                activity.showMainPage();
                break;
            case 3:
                activity.finish();
                break;
        }
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onNeutral() {
    }

    /** A changed entry date or time re-checks whether the entry may still get a reminder. */
    @Override
    public void onChanged() {
        activity.updateReminderAvailability();
    }
}
