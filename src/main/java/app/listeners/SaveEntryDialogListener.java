/*
 * Three-button dialog shown while saving an entry. Neutral stores the entry as a new record, OK
 * updates an existing one, and cancel does nothing. Both saving paths finish through completeSave
 * with the stored amount and mode, passing true only for the new record.
 */
package app.listeners;

import app.database.LogEntry;
import app.ui2.AnalyticsUtils;
import app.ui2.DialogCallback;
import com.garrotix.activities.LogEntryActivity;

public final class SaveEntryDialogListener implements DialogCallback {

    public final LogEntryActivity activity;
    public final long entryId;
    public final LogEntry entry;
    public final float amount;
    public final int mode;

    public SaveEntryDialogListener(LogEntryActivity activity, long entryId, LogEntry entry, float amount, int mode) {
        this.activity = activity;
        this.entryId = entryId;
        this.entry = entry;
        this.amount = amount;
        this.mode = mode;
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onNeutral() {
        LogEntry entry = this.entry;
        // entryId is set to -1 before saveEntry, so the entry carries no existing id.
        entry.entryId = -1L;
        LogEntryActivity activity = this.activity;
        activity.dbHelper.saveEntry(entry);
        // The analytics label is "Food List" when the entry has foods JSON and empty otherwise.
        AnalyticsUtils.logEvent(activity, "Entry", "New", entry.foodsJson != null ? "Food List" : "", 1L);
        activity.completeSave(activity.dbHelper, entry, true, this.amount, this.mode);
    }

    @Override
    public final void onOK() {
        LogEntryActivity activity = this.activity;
        LogEntry current = activity.currentEntry;
        long timestamp = current.timestamp;
        long entryId = this.entryId;
        LogEntry entry = this.entry;
        // The stored entryId is compared with the current entry's timestamp. When they differ, the
        // entry takes the current entry's id before updating and a "New" event is logged. For
        // example, 5 against 1000 takes that path. When they are equal, the entry is updated as it
        // is and no event is logged.
        if (entryId != timestamp) {
            entry.entryId = current.entryId;
            activity.dbHelper.updateEntry(entry);
            AnalyticsUtils.logEvent(activity, "Entry", "New", entry.foodsJson != null ? "Food List" : "", 1L);
        } else {
            activity.dbHelper.updateEntry(entry);
        }
        // completeSave gets false here, whichever branch ran.
        activity.completeSave(activity.dbHelper, entry, false, this.amount, this.mode);
    }
}
