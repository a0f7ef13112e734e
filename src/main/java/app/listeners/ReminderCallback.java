/*
 * Handles the two pick menus of the reminders screen, chosen by kind. Kind 0 adds a reminder:
 * every choice first asks the screen's hasRoom and does nothing without room. Preset choices open
 * the edit dialog with a reminder filled in from a stored meal time or 03:00, and key 160 opens a
 * date picker instead. Any other kind turns reminders on or off, or, after a warning, resets them
 * through a DispatchingCallback of kind 24 whose onOK cancels the alarms and empties the list.
 */
package app.listeners;

import com.garrotix.R;
import com.garrotix.activities.RemindersActivity;

import java.util.Calendar;
import java.util.Date;

import app.diary.list.Reminder;
import app.insulin.PreferenceHelper;
import app.ui.DateDialog;
import app.ui.ReminderDialog;
import app.ui2.ItemPickListener;
import app.ui2.ListEntry;
import app.ui2.UiHelper;

public final class ReminderCallback implements ItemPickListener {
    public final int kind;
    public final RemindersActivity activity;

    public ReminderCallback(RemindersActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onItemPicked(ListEntry entry) {
        switch (this.kind) {
            case 0:
                // Keys 100 and 110 open a blank editor with different titles, passing true after
                // null for 100 and false for 110; keys 120 to 150 pass a filled-in reminder, and
                // key 160 needs room for 4 rather than 1.
                int key = entry.key;
                RemindersActivity remindersActivity = this.activity;
                if (key == 100) {
                    if (remindersActivity.hasRoom(1)) {
                        ReminderDialog.showEditDialog(remindersActivity, remindersActivity.getString(R.string.reminders_title), null, true, false);
                        break;
                    }
                } else if (key == 110) {
                    if (remindersActivity.hasRoom(1)) {
                        ReminderDialog.showEditDialog(remindersActivity, remindersActivity.getString(R.string.reminders_other_title), null, false, false);
                        break;
                    }
                } else if (key == 120) {
                    if (remindersActivity.hasRoom(1)) {
                        long breakfastTime = PreferenceHelper.getBreakfastTime();
                        // The long clock value is cast to int, which keeps only its low 32 bits,
                        // so the first Reminder argument can be negative.
                        int currentTimeMillis = (int) System.currentTimeMillis();
                        Reminder reminder = new Reminder(currentTimeMillis, remindersActivity.getString(R.string.bld_breakfast));
                        // The stored breakfast time becomes the reminder time as is; the lunch and
                        // dinner branches below repeat these steps with their own stored times and
                        // labels.
                        reminder.time = new Date(breakfastTime);
                        ReminderDialog.showEditDialog(remindersActivity, remindersActivity.getString(R.string.reminders_title), reminder, true, false);
                        break;
                    }
                } else if (key == 130) {
                    if (remindersActivity.hasRoom(1)) {
                        long lunchTime = PreferenceHelper.getLunchTime();
                        int currentTimeMillis = (int) System.currentTimeMillis();
                        Reminder reminder = new Reminder(currentTimeMillis, remindersActivity.getString(R.string.bld_lunch));
                        reminder.time = new Date(lunchTime);
                        ReminderDialog.showEditDialog(remindersActivity, remindersActivity.getString(R.string.reminders_title), reminder, true, false);
                        break;
                    }
                } else if (key == 140) {
                    if (remindersActivity.hasRoom(1)) {
                        long dinnerTime = PreferenceHelper.getDinnerTime();
                        int currentTimeMillis = (int) System.currentTimeMillis();
                        Reminder reminder = new Reminder(currentTimeMillis, remindersActivity.getString(R.string.bld_dinner));
                        reminder.time = new Date(dinnerTime);
                        ReminderDialog.showEditDialog(remindersActivity, remindersActivity.getString(R.string.reminders_title), reminder, true, false);
                        break;
                    }
                } else if (key == 150) {
                    if (remindersActivity.hasRoom(1)) {
                        Calendar calendar = Calendar.getInstance();
                        // Today at 03:00, with seconds and milliseconds left as they were.
                        calendar.set(Calendar.HOUR_OF_DAY, 3);
                        calendar.set(Calendar.MINUTE, 0);
                        int currentTimeMillis = (int) System.currentTimeMillis();
                        Reminder reminder = new Reminder(currentTimeMillis, remindersActivity.getString(R.string.reminders_night_title));
                        reminder.time = new Date(calendar.getTimeInMillis());
                        ReminderDialog.showEditDialog(remindersActivity, remindersActivity.getString(R.string.reminders_title), reminder, true, false);
                        break;
                    }
                } else if (key == 160 && remindersActivity.hasRoom(4)) {
                    Calendar calendar = Calendar.getInstance();
                    remindersActivity.adjustLoadingCount(false, true);
                    DateDialog.show(remindersActivity, remindersActivity.getString(R.string.dlg_action_select_date), new DateSetListener(1, this, calendar), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    remindersActivity.pendingSlot = 0;
                    return;
                }
                break;

            // Other kinds: key 100 turns reminders on, 110 turns them off, 120 asks before a
            // reset, and other keys do nothing.
            default:
                int key2 = entry.key;
                if (key2 == 100) {
                    this.activity.setRemindersEnabled(true);
                } else if (key2 == 110) {
                    this.activity.setRemindersEnabled(false);
                } else if (key2 == 120) {
                    // The kind 24 callback targets this instance, matching its cast to
                    // ReminderCallback in onOK, which then reads activity to reach the list and
                    // cancel alarms.
                    UiHelper.showWarningDialog(this.activity, new DispatchingCallback(this, 24), this.activity.getString(R.string.reset_reminders), this.activity.getString(R.string.reset_reminders_desc));
                }
                break;
        }
    }
}
