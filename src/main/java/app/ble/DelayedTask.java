/*
 * Kind 0 sleeps for time milliseconds, then runs the wrapped runnable on the same thread. Kind 1
 * requeries logbook entries with the view's filter, swaps the adapter's cursor and selects a list
 * row. The time field holds the delay for kind 0 and the row value for kind 1.
 */
package app.ble;

import app.database.EntryStore;
import app.database.LogFilter;

import com.garrotix.activities.logbook.LogbookView;

public final class DelayedTask implements Runnable {
    public final int kind;
    public final Object target;
    public final long time;

    public DelayedTask(LogbookView logbookView, long rowId) {
        this.kind = 1;
        this.target = logbookView;
        this.time = rowId;
    }

    public DelayedTask(Runnable runnable, long delayMillis) {
        this.kind = 0;
        this.time = delayMillis;
        this.target = runnable;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                try {
                    // An interrupt during the sleep skips the runnable and the task ends without
                    // running it.
                    Thread.sleep(this.time);
                    ((Runnable) this.target).run();
                } catch (InterruptedException e) {
                }
                break;
            default:
                LogbookView logbookView = (LogbookView)this.target;
                logbookView.adapter.changeCursor(logbookView.databaseHelper.queryEntriesFiltered(logbookView.dataFilter));
                EntryStore store = logbookView.databaseHelper;
                LogFilter filter = logbookView.dataFilter;
                // The count of filtered entries after this value becomes the list position; for
                // example a count of 3 selects the fourth row.
                int position = store.countEntriesSince(this.time, filter);
                logbookView.list.setSelection(position);
                break;
        }

    }

}
