/*
 * Callback for a confirm dialog. On OK, destination takes over the source entry's externalId and
 * entryId, is written with updateEntry, and the save is then finished through completeSave with
 * the stored amount and mode. Cancel and neutral do nothing, so nothing is written.
 */
package app.listeners;

import app.database.LogEntry;
import app.ui2.DialogCallback;
import com.garrotix.activities.LogEntryActivity;

public final class EntryMergeDialogListener implements DialogCallback {

    public final LogEntryActivity activity;
    public final LogEntry destination;
    public final LogEntry source;
    public final float amount;
    public final int mode;

    public EntryMergeDialogListener(LogEntryActivity activity, LogEntry destination, LogEntry source, float amount, int mode) {
        this.activity = activity;
        this.destination = destination;
        this.source = source;
        this.amount = amount;
        this.mode = mode;
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onNeutral() {
    }

    @Override
    public final void onOK() {
        LogEntry dest = this.destination;
        // Both ids come from source, so destination is stored under source's identity.
        dest.externalId = this.source.externalId;
        dest.entryId = this.source.entryId;
        LogEntryActivity activity = this.activity;
        activity.dbHelper.updateEntry(dest);
        // The third argument is false here. The new-record path in
        // SaveEntryDialogListener.onNeutral passes true.
        activity.completeSave(activity.dbHelper, dest, false, this.amount, this.mode);
    }
}
