package app.listeners;

import android.content.Intent;

import com.garrotix.activities.LogEntryActivity;
import com.garrotix.activities.LogbookActivity;

import app.ui.callbacks.CallbackRunner;
import app.ui2.DialogCallback;
import listeners.SaveListener;
import ui.DateTimeChangeListener;

/**
 * Callbacks of the log entry screen; kind picks the role. 0 listens to the date field, 1 answers
 * the delete question (OK deletes the open entry) and 2 the question before opening the logbook
 * with unsaved input (OK opens it). Cancel and neutral keep the screen as it is.
 */
public final class EntryActionListener implements DialogCallback, DateTimeChangeListener {
    public final LogEntryActivity activity;
    public final int kind;

    public EntryActionListener(LogEntryActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onOK() {
        switch (kind) {
            case 1: {
                SaveListener confirmed = new SaveListener();
                confirmed.activity = activity;
                activity.runOnUiThread(new CallbackRunner(confirmed, 27));
                break;
            }
            case 2:
                activity.startActivity(new Intent(activity, LogbookActivity.class));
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
