/*
 * Form activity for creating, editing and deleting one reminder. launch packs the reminder and
 * flags into intent extras. onCreate binds the views and listeners, then calls loadReminder, which
 * builds or copies the reminder and fills the form. The checks and weekday toggles write straight
 * into the reminder, while date and time stay in separate fields. saveReminder validates those
 * fields, writes the reminder into the shared ReminderAdapter, schedules its alarm, stores the
 * list and finishes. A relaunch while the dialog is on top reloads the form through onNewIntent.
 */
package com.garrotix.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import app.insulin.PreferenceHelper;
import com.garrotix.R;
import com.garrotix.data.Reminder;
import com.garrotix.data.ReminderAdapter;
import com.garrotix.data.SignalSpinnerAdapter;
import app.ui2.AppUtils;
import com.garrotix.utils.RemindersBroadcastReceiver;
import com.garrotix.utils.UiUtils;
import app.ui2.UiHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ReminderDialog extends Activity {

	View layout;

	TextView dialogTitleView;

	/**
	 * These two checks mirror reminder.exact and reminder.after; the shared click listener writes
	 * them back on every click.
	 */
	CheckBox exactCheck, afterCheck;
	EditText titleEdit;
	Spinner signalSpinner;

	TextView dayMon, dayTue, dayWed, dayThu, dayFri, daySat, daySun;
	TextView dateView, timeView;
	TextView addButton, deleteButton, cancelButton;

	TextView daysSeparator;
	LinearLayout daysLayout;

	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	ReminderAdapter adapter;
	/**
	 * Both flags are replaced from intent extras in loadReminder; there recurrent defaults to
	 * false, not to the true set here.
	 */
	boolean editing = false;
	boolean recurrent = true;

	/**
	 * Working copy edited by the form; it is null only until loadReminder runs at the end of
	 * onCreate.
	 */
	Reminder reminder = null;
	String titleText = "";

	/**
	 * Picked date and time parts, held apart from the reminder until saveReminder; month is
	 * 0-based as in Calendar and hour runs 0..23.
	 */
	int year, month, day, hour, minute;

	/**
	 * Preferences are reloaded and the theme is reapplied on every return to the foreground, so a
	 * dark mode change made elsewhere shows here.
	 */
	@Override
	public void onResume() {
		super.onResume();

		PreferenceHelper.initialize(this, false);
		UiUtils.applyTheme(layout, PreferenceHelper.isDarkModeEnabled());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UiHelper.applyLanguage(this, "ReminderDialog");

		setContentView(R.layout.reminder_form);

		layout = findViewById(R.id.reminder_layout);

		dialogTitleView = (TextView) findViewById(R.id.reminder_dialog_title);
		exactCheck = (CheckBox) findViewById(R.id.alarm_exact_check);
		afterCheck = (CheckBox) findViewById(R.id.alarm_after_check);

		View.OnClickListener checkListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// keep at least one of the two checks enabled
				if (view == exactCheck && !exactCheck.isChecked() && !afterCheck.isChecked())
					afterCheck.setChecked(true);

				if (view == afterCheck && !exactCheck.isChecked() && !afterCheck.isChecked())
					exactCheck.setChecked(true);

				// Writes into reminder directly, so reminder must exist; loadReminder sets it
				// before any click can arrive.
				reminder.exact = exactCheck.isChecked();
				reminder.after = afterCheck.isChecked();
			}
		};

		exactCheck.setOnClickListener(checkListener);
		afterCheck.setOnClickListener(checkListener);

		titleEdit = (EditText) findViewById(R.id.alarm_title);

		daysSeparator = (TextView) findViewById(R.id.alarm_days_separator);
		daysLayout = (LinearLayout) findViewById(R.id.alarm_days_layout);

		signalSpinner = (Spinner) findViewById(R.id.alarm_signal_spinner);

		String signals[] = getResources().getStringArray(R.array.alarm_signal_spinner_entries);
		SignalSpinnerAdapter adapters = new SignalSpinnerAdapter(this, signalSpinner, android.R.layout.simple_spinner_item, signals);
		signalSpinner.setAdapter(adapters);

		dateView = (TextView) findViewById(R.id.alarm_date_picker);
		timeView = (TextView) findViewById(R.id.alarm_time_picker);

		dateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens on the current fields, and its 0-based month matches Calendar,
				// so the values pass through unchanged.
				DatePickerDialog date = new DatePickerDialog(ReminderDialog.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datePicker, int year, int month, int day) {
						ReminderDialog.this.year = year;
						ReminderDialog.this.month = month;
						ReminderDialog.this.day = day;

						updateDateTime();
					}
				}, year, month, day);

				date.setTitle(getString(R.string.input_date));
				date.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok), date);
				date.show();
			}
		});

		timeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 24-hour mode follows the user preference; only hour and minute are chosen, never
				// seconds.
				TimePickerDialog time = new TimePickerDialog(ReminderDialog.this, new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker timepicker, int hour, int minute) {
						Calendar calendar = Calendar.getInstance();
						calendar.set(0, 0, 0, hour, minute);

						ReminderDialog.this.hour = hour;
						ReminderDialog.this.minute = minute;

						updateDateTime();
					}
				}, hour, minute, PreferenceHelper.is24HourFormat(ReminderDialog.this));

				time.setTitle(getString(R.string.input_time));
				time.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok), time);

				time.show();
			}
		});

		addButton = (TextView) findViewById(R.id.reminders_ADD);
		deleteButton = (TextView) findViewById(R.id.reminders_DELETE);
		cancelButton = (TextView) findViewById(R.id.reminders_CANCEL);

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveReminder();
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteReminder();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog();
			}
		});

		dayMon = (TextView) findViewById(R.id.alarm_day_mon);
		dayTue = (TextView) findViewById(R.id.alarm_day_tue);
		dayWed = (TextView) findViewById(R.id.alarm_day_wed);
		dayThu = (TextView) findViewById(R.id.alarm_day_thu);
		dayFri = (TextView) findViewById(R.id.alarm_day_fri);
		daySat = (TextView) findViewById(R.id.alarm_day_sat);
		daySun = (TextView) findViewById(R.id.alarm_day_sun);

		View.OnClickListener dayListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView dayView = (TextView) v;

				// Flips one weekday, updating the view's activated state and the reminder's flag
				// together so they stay in step; tapping Wednesday, for example, uses index 2.
				boolean act = reminder.isDayActive(dayIndexOf(dayView));
				setDayActivated(dayView, !act);
				reminder.setDayActive(dayIndexOf(dayView), !act);
			}
		};

		dayMon.setOnClickListener(dayListener);
		dayTue.setOnClickListener(dayListener);
		dayWed.setOnClickListener(dayListener);
		dayThu.setOnClickListener(dayListener);
		dayFri.setOnClickListener(dayListener);
		daySat.setOnClickListener(dayListener);
		daySun.setOnClickListener(dayListener);

		// Runs last because it fills views and listeners that must already be bound.
		loadReminder();
	}

	/**
	 * Rebuilds a Calendar from the five fields for display only; the patterns come from the
	 * formats set in loadReminder.
	 */
	void updateDateTime() {
		Calendar date = Calendar.getInstance();
		date.set(year, month, day, hour, minute);

		dateView.setText(getString(R.string.input_date) + "\n" + dateFormat.format(date.getTime()));
		timeView.setText(getString(R.string.input_time) + "\n" + timeFormat.format(date.getTime()));
	}

	void loadReminder() {
		// The formats are re-read from preferences on each load and replace the field defaults, so
		// a reload through onNewIntent picks up changed settings.
		dateFormat = new SimpleDateFormat(PreferenceHelper.getDateFormat());
		timeFormat = new SimpleDateFormat(PreferenceHelper.getTimeFormatPattern(this));

		adapter = ReminderAdapter.getInstance(this);

		editing = getIntent().getBooleanExtra("EDIT_SELECTED", false);
		recurrent = getIntent().getBooleanExtra("RECURRENT", false);
		// Serialized reminder from launch; when parsing yields null, a new reminder is built
		// below.
		reminder = Reminder.parse(getIntent().getStringExtra("REMINDER"));
		titleText = getIntent().getStringExtra("DIALOG_TITLE");

		setTitle(titleText);
		dialogTitleView.setText(titleText);

		// new reminder
		if (reminder == null) {
			// The id is the low 32 bits of the current time in milliseconds, so it can be
			// negative; RemindersBroadcastReceiver uses it as a request code.
			int id = (int) System.currentTimeMillis();
			reminder = new Reminder(id, "", null);
			reminder.recurrent = recurrent;
		}

		// Recurrent reminders pick weekdays instead of a date; the weekday row becomes INVISIBLE
		// rather than GONE, so it keeps its space in the layout.
		if (recurrent) {
			dateView.setVisibility(View.GONE);
			daysLayout.setVisibility(View.VISIBLE);
			daysSeparator.setVisibility(View.VISIBLE);
		} else {
			dateView.setVisibility(View.VISIBLE);
			daysLayout.setVisibility(View.INVISIBLE);
			daysSeparator.setVisibility(View.INVISIBLE);
		}

		if (editing) {
			// In edit mode the adapter's selected item overwrites whatever arrived in the REMINDER
			// extra, so a selected position must be set before launching with edit true.
			Reminder rem = adapter.getItem(adapter.getSelectedPosition());
			reminder.copyFrom(rem);
			deleteButton.setVisibility(View.VISIBLE);
		} else {
			deleteButton.setVisibility(View.GONE);
		}

		// Splits the stored time into the separate fields the pickers and saveReminder work on.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(reminder.time.getTime());

		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);

		updateDateTime();

		titleEdit.setText(reminder.title);

		exactCheck.setChecked(reminder.exact);
		afterCheck.setChecked(reminder.after);

		// saveReminder passes the chosen spinner position to setSignal, so the spinner entries
		// must keep this 0..3 order.
		int signal = 3; // none
		if (reminder.sound && reminder.vibrate)
			signal = 0; // both
		else if (reminder.sound)
			signal = 1; // sound
		else if (reminder.vibrate)
			signal = 2; // vibrate

		signalSpinner.setSelection(signal);

		refreshDayState(dayMon);
		refreshDayState(dayTue);
		refreshDayState(dayWed);
		refreshDayState(dayThu);
		refreshDayState(dayFri);
		refreshDayState(daySat);
		refreshDayState(daySun);
	}

	void setDayActivated(TextView dayView, boolean act) {
		dayView.setActivated(act);
	}

	void refreshDayState(TextView dayView) {
		setDayActivated(dayView, reminder.isDayActive(dayIndexOf(dayView)));
	}

	/**
	 * Maps a weekday view to the reminder's day index, Monday 0 through Sunday 6; any other view
	 * gives -1.
	 */
	int dayIndexOf(View view) {
		return view == dayMon ? 0 :
				view == dayTue ? 1 :
						view == dayWed ? 2 :
								view == dayThu ? 3 :
										view == dayFri ? 4 :
												view == daySat ? 5 :
														view == daySun ? 6 :
																-1;
	}

	protected void saveReminder() {
		Calendar calendar = Calendar.getInstance();
		// Calendar.set keeps the current seconds and milliseconds. Picking the current minute
		// therefore fails the check below: at 10:30:45, a pick of 10:30 gives 10:30:45, which is
		// not after now.
		calendar.set(year, month, day, hour, minute);

		// Only one-time reminders must lie in the future; recurrent ones skip this check.
		if (recurrent == false && calendar.getTime().getTime() <= System.currentTimeMillis()) {
			UiHelper.showTitledDialog(this, getString(R.string.warning), getString(R.string.reminder_time_passed));
			return;
		}

		// The title is stored before the empty check, so a rejected save still leaves it changed
		// while the dialog stays open.
		reminder.title = titleEdit.getText().toString();
		if (reminder.title.isEmpty()) {
			UiHelper.showTitledDialog(this, getString(R.string.warning), getString(R.string.reminder_title_is_empty));
			return;
		}

		reminder.time = calendar.getTime();

		int signal = signalSpinner.getSelectedItemPosition();
		reminder.setSignal(signal);

		// When editing, the edited copy is written back into the adapter's selected item;
		// otherwise this reminder object itself is added.
		if (editing)
			adapter.getItem(adapter.getSelectedPosition()).copyFrom(reminder);
		else
			adapter.add(reminder);

		RemindersBroadcastReceiver alarm = new RemindersBroadcastReceiver();
		// The receiver keys alarms by reminder id, so saving an edited reminder again replaces its
		// pending alarm instead of adding a second one.
		alarm.scheduleAlarm(this, reminder.serialize());

		// The list is stored first, then views bound to the shared adapter are refreshed, and only
		// then does the dialog close.
		AppUtils.saveReminders(this, adapter);

		adapter.notifyDataSetChanged();

		closeDialog();
	}

	protected void deleteReminder() {
		// With no selection (-1) nothing happens and the dialog stays open.
		if (adapter.getSelectedPosition() != -1) {
			Reminder rem = adapter.getItem(adapter.getSelectedPosition());
			adapter.remove(rem);

			RemindersBroadcastReceiver alarm = new RemindersBroadcastReceiver();
			// Cancels by the removed item's id, the same request code used when scheduling.
			alarm.cancelAlarm(this, rem.serialize());

			AppUtils.saveReminders(this, adapter);

			adapter.notifyDataSetChanged();

			closeDialog();
		}
	}

	protected void closeDialog() {
		finish();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// With SINGLE_TOP a relaunch arrives here. Storing the intent makes getIntent() return the
		// new extras, and the form is then reloaded from them.
		setIntent(intent);
		loadReminder();
	}

	/**
	 * NEW_TASK lets a non-activity context start the dialog. SINGLE_TOP routes a relaunch to
	 * onNewIntent when the dialog is already on top. A null reminder is sent as an empty string.
	 */
	public static void launch(Context ctx, String dialogTitle, Reminder r, boolean recurrent, boolean edit) {
		final Intent intent = new Intent(ctx, ReminderDialog.class);
		intent.putExtra("DIALOG_TITLE", dialogTitle);
		intent.putExtra("RECURRENT", recurrent);
		intent.putExtra("REMINDER", r != null ? r.serialize() : "");
		intent.putExtra("EDIT_SELECTED", edit);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}
}
