package app;

import android.content.Context;

import app.database.EntryStore;

/**
 * The daily usage check of RemindersBroadcastReceiver: a reminder to start logging is due while
 * the user's logbook holds no entry.
 */
public final class UsageReminder {
    public final Context context;
    public boolean shouldNotify = false;

    public UsageReminder(Context context) {
        this.context = context;
    }

    public void load(EntryStore store) {
        shouldNotify = store.countActiveEntries() == 0;
    }
}
