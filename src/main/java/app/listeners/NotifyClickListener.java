/*
 * Handles the buttons of a reminder alert by kind: kind 0 snoozes using the spinner's selected
 * position, kind 1 stops the alarm and opens a log entry for the reminder before closing, and any
 * other kind stops the alarm and closes.
 */
package app.listeners;

import android.view.View;

import com.garrotix.activities.RemindersNotifyActivity;
import com.garrotix.fragments.MainMenu;

public final class NotifyClickListener implements View.OnClickListener {
    public final int kind;
    public final RemindersNotifyActivity activity;

    public NotifyClickListener(RemindersNotifyActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                RemindersNotifyActivity remindersNotifyActivity = this.activity;
                remindersNotifyActivity.scheduleSnooze(remindersNotifyActivity.snoozeSpinner.getSelectedItemPosition(), false);
                return;
            case 1:
                this.activity.stopAlarm(true);
                // -2 is passed along with the reminder's requestId, and finish runs after the
                // entry screen is started.
                MainMenu.openLogEntry(this.activity, -2L, this.activity.reminder.requestId);
                this.activity.finish();
                return;
            default:
                this.activity.stopAlarm(true);
                this.activity.finish();
                return;
        }
    }
}
