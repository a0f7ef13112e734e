package app;

import android.content.Context;

import java.util.Calendar;

import app.database.EntryStore;
import app.ui2.AppUtils;

/**
 * The daily usage check of RemindersBroadcastReceiver: a reminder to log is due on a day that has
 * no entry yet.
 */
public final class UsageReminder {
    public final Context context;
    public boolean shouldNotify = false;

    public UsageReminder(Context context) {
        this.context = context;
    }

    public void load(EntryStore store) {
        Calendar today = Calendar.getInstance();
        AppUtils.setStartOfDay(today);
        shouldNotify = store.countEntriesSince(today.getTimeInMillis() - 1, null) == 0;
    }
}
