package com.garrotix.activities;

import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotix.R;
import com.garrotix.receivers.RemindersBroadcastReceiver;

import app.diary.list.Reminder;
import app.diary.list.ReminderAdapter;
import app.listeners.ActionRunnable;
import app.listeners.AdapterItemClickListener;
import app.listeners.ReminderCallback;
import app.oauth.util.CommonUtils;
import app.ui2.AppUtils;
import app.ui2.ListEntry;

/**
 * The stored reminders in a list. A tap edits a reminder; the menu adds one (plain, other, meal
 * times, night, or three after-meal reminders from a picked time) and turns all on, off or resets
 * them.
 */
public class RemindersActivity extends BaseActivity {

    /** How many reminders can be stored. */
    public static final int MAX_REMINDERS = 50;

    public static final int MENU_ADD = 1;
    public static final int MENU_OPTIONS = 2;

    public ReminderAdapter adapter;
    public ListView listView;
    public View emptyView;
    /** Counts the after-meal reminder sets added since the date was picked; one set per pick. */
    public int defaultsAdded = 0;
    /** The slot a picked date is for; reset once the date dialog shows. */
    public int pendingSlot = 0;

    @Override
    public final String getScreenName() {
        return "RemindersActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.reminders));
        FrameLayout root = new FrameLayout(this);
        listView = new ListView(this);
        root.addView(listView);
        TextView empty = new TextView(this);
        empty.setText(R.string.no_reminder_title);
        empty.setGravity(Gravity.CENTER);
        emptyView = empty;
        root.addView(emptyView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // The reminder dialog edits the shared adapter, so its changes show here.
        adapter = new ReminderAdapter(this);
        ReminderAdapter.instance = adapter;
        adapter.changeListener = new ActionRunnable(this, 14);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterItemClickListener(this, 4));
    }

    @Override
    public void onResume() {
        super.onResume();
        defaultsAdded = 0;
        adapter.clear();
        adapter.addAll(Reminder.loadAll(this));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps changes made without the reminder dialog, e.g. the reset or the after-meal set.
        AppUtils.saveReminders(this, adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ADD, 0, R.string.reminders_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, MENU_OPTIONS, 0, R.string.reminders_options);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ADD) {
            CommonUtils.showSingleChoiceDialog(this, getString(R.string.reminders_add), 0, new ListEntry[]{
                    new ListEntry(100, getString(R.string.reminders_title), 0),
                    new ListEntry(110, getString(R.string.reminders_other_title), 0),
                    new ListEntry(120, getString(R.string.bld_breakfast), 0),
                    new ListEntry(130, getString(R.string.bld_lunch), 0),
                    new ListEntry(140, getString(R.string.bld_dinner), 0),
                    new ListEntry(150, getString(R.string.reminders_night_title), 0),
                    new ListEntry(160, getString(R.string.reminder_postprandial), 0)}, new ReminderCallback(this, 0));
            return true;
        }
        if (item.getItemId() == MENU_OPTIONS) {
            CommonUtils.showSingleChoiceDialog(this, getString(R.string.reminders_options), 0, new ListEntry[]{
                    new ListEntry(100, getString(R.string.reminders_enable_all), 0),
                    new ListEntry(110, getString(R.string.reminders_disable_all), 0),
                    new ListEntry(120, getString(R.string.reset_reminders), 0)}, new ReminderCallback(this, 1));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** True when count more reminders fit into the stored list. */
    public final boolean hasRoom(int count) {
        return adapter.getCount() + count <= MAX_REMINDERS;
    }

    /** Turns every reminder on, scheduling its alarm, or off, cancelling it; then stores the list. */
    public final void setRemindersEnabled(boolean enabled) {
        for (int i = 0; i < adapter.getCount(); i++) {
            Reminder reminder = adapter.getItem(i);
            reminder.enabled = enabled;
            if (enabled) {
                RemindersBroadcastReceiver.scheduleAlarm(this, reminder.serialize());
            } else {
                RemindersBroadcastReceiver.cancelAlarm(this, reminder.requestId);
            }
        }
        AppUtils.saveReminders(this, adapter);
        adapter.notifyDataSetChanged();
    }
}
