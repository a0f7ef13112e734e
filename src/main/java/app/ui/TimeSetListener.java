/*
 * Handles a time chosen in a TimePickerDialog for one of three callers, picked by mType, and
 * mTarget is cast to the type that caller needs. Type 0 sets a reminder dialog's time. Type 1
 * adds, once, three reminders one, two and three hours after the chosen time. Any other type sets
 * a log entry's time and its meal category.
 */
package app.ui;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import app.database.CategoryCache;
import app.diary.list.Reminder;
import app.insulin.PreferenceHelper;
import app.listeners.DateSetListener;
import app.listeners.ReminderCallback;
import app.logentry.PickerClickListener;
import com.garrotix.R;
import com.garrotix.activities.LogEntryActivity;
import com.garrotix.activities.RemindersActivity;
import com.garrotix.receivers.RemindersBroadcastReceiver;

import java.util.Calendar;
import java.util.Date;

public final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {

	public final Object mTarget;
	public final int mType;

	public TimeSetListener(Object target, int type) {
		mTarget = target;
		mType = type;
	}

	@Override
	public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Type 1 still reaches its case even though it follows default; default takes every type
		// other than 0 and 1.
		switch (mType) {
			case 0:
				Calendar cal = Calendar.getInstance();
				cal.set(0, 0, 0, hourOfDay, minute);
				ReminderDialog rd = ((FilterClickListener) mTarget).reminderDialog;
				// Only hour and minute are stored; updateDateTimeText joins them with the dialog's
				// date.
				rd.hour = hourOfDay;
				rd.minute = minute;
				rd.updateDateTimeText();
				return;
			default:
				Calendar selectedEarlyTime = Calendar.getInstance();
				// Year, month and day are set to 0, and seconds and milliseconds stay those of
				// now.
				selectedEarlyTime.set(0, 0, 0, hourOfDay, minute);
				PickerClickListener picker = (PickerClickListener) mTarget;
				picker.owner.timeInput.setTime(selectedEarlyTime.getTimeInMillis());
				// select the meal category matching the chosen time
				LogEntryActivity activity = (LogEntryActivity) picker.owner.getActivity();
				activity.setMealCategory(CategoryCache.getPositionForId(PreferenceHelper.getMealTimeCategory(selectedEarlyTime.getTimeInMillis(), true)));
				activity.adjustLoadingCount(true, true);
				return;
			case 1:
				DateSetListener jo = (DateSetListener) mTarget;
				RemindersActivity ra = ((ReminderCallback) jo.host).activity;

				// defaultsAdded lets the defaults be added only for the first chosen time; later
				// picks change nothing.
				if (ra.defaultsAdded == 0) {
					ra.defaultsAdded++;
					Calendar defCal = (Calendar) jo.value;
					defCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
					defCal.set(Calendar.MINUTE, minute);
					// add default reminders one, two and three hours after the chosen time
					ReminderCallback post = (ReminderCallback) jo.host;
					// Request codes are the truncated current time plus 1000, 2000 and 3000, so
					// the three differ.
					final Reminder first = new Reminder((int) System.currentTimeMillis() + 1000, post.activity.getString(R.string.reminder_postprandial) + " +1h");
					first.deserialize("X197001010000E--------B");
					// 1 * 60 * 60 * 1000 is 3,600,000 ms, one hour; the next two reminders add two
					// and three hours.
					Date dt = new Date(defCal.getTimeInMillis() + (1 * 60 * 60 * 1000));
					first.time = dt;
					post.activity.adapter.add(first);

					final Reminder second = new Reminder((int) System.currentTimeMillis() + 2000, post.activity.getString(R.string.reminder_postprandial) + " +2h");
					second.deserialize("X197001010000E--------B");
					dt = new Date(defCal.getTimeInMillis() + (2 * 60 * 60 * 1000));
					second.time = dt;
					post.activity.adapter.add(second);

					final Reminder third = new Reminder((int) System.currentTimeMillis() + 3000, post.activity.getString(R.string.reminder_postprandial) + " +3h");
					third.deserialize("X197001010000E--------B");
					dt = new Date(defCal.getTimeInMillis() + (3 * 60 * 60 * 1000));
					third.time = dt;
					post.activity.adapter.add(third);

					RemindersBroadcastReceiver broadcastReceiver = new RemindersBroadcastReceiver();

					// Alarms are scheduled only after all three reminders are in the adapter, and
					// then the list is redrawn.
					broadcastReceiver.scheduleAlarm(ra, first.serialize());
					broadcastReceiver.scheduleAlarm(ra, second.serialize());
					broadcastReceiver.scheduleAlarm(ra, third.serialize());

					ra.adapter.notifyDataSetChanged();
				}
				return;
		}
	}
}
