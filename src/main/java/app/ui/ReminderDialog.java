/*
 * Builds and runs the dialog that creates or edits a reminder. showEditDialog finds the views,
 * attaches listeners, fills every field from a reminder and shows the dialog. onConfirm checks the
 * entered time and title, writes them into the reminder, replaces or adds it in the shared
 * ReminderAdapter, schedules its alarm and saves the list. dismissDialog removes the selected
 * reminder and cancels its alarm. The year to minute fields hold the picked time between the
 * listener callbacks and updateDateTimeText.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import app.diary.list.Reminder;
import app.diary.list.ReminderAdapter;
import app.insulin.PreferenceHelper;
import app.ui2.AppUtils;
import app.ui2.UiHelper;
import com.garrotix.R;
import com.garrotix.fragments.ChoiceButton;
import com.garrotix.receivers.RemindersBroadcastReceiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class ReminderDialog extends BaseDialog {

	public TextView dateView;
	public TextView timeView;
	public TextView repeatView;
	public TextView alarmView;
	public TextView noteView;
	public TextView labelView;
	public TextView snoozeView;

	public ChoiceButton dateButton;
	public ChoiceButton timeButton;
	public ChoiceButton checkBoxOne;
	public ChoiceButton checkBoxTwo;
	public ChoiceButton typeButton;
	public ChoiceButton repeatButton;

	public EditText titleInput;

	public SimpleDateFormat dateFormat;
	public SimpleDateFormat timeFormat;
	public String[] repeatLabels;
	public String[] reminderLabels;
	public View contentView;
	public LinearLayout extraLayout;

	/**
	 * Picked date and time parts, with month zero-based as in Calendar. They are set from the
	 * reminder when the dialog opens and by the date and time listeners.
	 */
	public int year;
	public int month;
	public int day;

	public int hour;
	public int minute;

	public ReminderAdapter adapter;
	public boolean editMode;

	public Reminder reminder;
	/**
	 * When false, the date button shows, the extra alert layout is hidden, and onConfirm rejects
	 * any time not later than now. A newly made reminder takes this value as its repeating flag.
	 */
	public boolean allowPast;
	public boolean isNew;

	/** When set, the next sound choice is not previewed; cleared by that choice. */
	public boolean suppressPreview;

	public ReminderDialog(Context context, int layoutResId) {
		super(context, layoutResId);
	}

	public static void showEditDialog(Context context, String title, Reminder reminder, boolean allowPast, boolean edit) {

		// The reminder is passed through its text form. A null reminder becomes an empty string,
		// and if parsing returns null a new reminder is made further down.
		final String text;

		if (reminder != null) {
			text = reminder.serialize();
		} else {
			text = "";
		}

		ReminderDialog dialog = new ReminderDialog(context, R.layout.dialog_reminder);
		// Both formats are replaced by the preference-based ones before any date or time text is
		// set.
		dialog.dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
		dialog.timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
		dialog.reminder = null;
		dialog.isNew = true;
		dialog.editMode = edit;
		dialog.allowPast = allowPast;
		dialog.reminder = Reminder.parse(text);

		dialog.build(title);

		View dialogView = dialog.view;

		dialog.contentView = dialogView.findViewById(R.id.reminder_edit_layout);
		dialog.checkBoxOne = (ChoiceButton) dialogView.findViewById(R.id.reminder_alert_before);
		dialog.checkBoxTwo = (ChoiceButton) dialogView.findViewById(R.id.reminder_alert_after);

		FilterClickListener clickHandler = new FilterClickListener(dialog, 0);

		dialog.checkBoxOne.setOnClickListener(clickHandler);
		dialog.checkBoxTwo.setOnClickListener(clickHandler);

		dialog.titleInput = (EditText) dialogView.findViewById(R.id.reminder_title);
		dialog.extraLayout = (LinearLayout) dialogView.findViewById(R.id.reminder_alert_layout);

		dialog.reminderLabels = context.getResources().getStringArray(R.array.category_reminder);
		dialog.typeButton = (ChoiceButton) dialogView.findViewById(R.id.reminder_mode);
		dialog.typeButton.setSelectionList(dialog.reminderLabels);
		dialog.typeButton.setOnClickListener(new FilterClickListener(dialog, 1));

		// ringtoneTitles and ringtoneUris are used as parallel arrays: the sound button shows the
		// titles, and its ClickDispatcher gets the URIs.
		dialog.repeatLabels = PreferenceHelper.ringtoneTitles;
		final Uri[] list = PreferenceHelper.ringtoneUris;

		dialog.repeatButton = (ChoiceButton) dialogView.findViewById(R.id.reminder_sound_list);
		dialog.repeatButton.setSelectionList(dialog.repeatLabels);
		dialog.repeatButton.setOnClickListener(new ClickDispatcher(6, dialog, list));

		dialog.dateButton = (ChoiceButton) dialogView.findViewById(R.id.reminder_date);
		dialog.dateButton.setLeftImageTint(ContextCompat.getColor(context, 2131100567));
		dialog.timeButton = (ChoiceButton) dialogView.findViewById(R.id.reminder_time);
		dialog.timeButton.setLeftImageTint(ContextCompat.getColor(context, 2131100567));
		dialog.dateButton.setOnClickListener(new FilterClickListener(dialog, 2));
		dialog.timeButton.setOnClickListener(new FilterClickListener(dialog, 3));

		dialog.dateView = (TextView) dialogView.findViewById(R.id.reminder_repeat_date);
		dialog.timeView = (TextView) dialogView.findViewById(R.id.reminder_repeat_time);
		dialog.repeatView = (TextView) dialogView.findViewById(R.id.reminder_repeat);
		dialog.alarmView = (TextView) dialogView.findViewById(R.id.reminder_repeat_alarm_type);
		dialog.noteView = (TextView) dialogView.findViewById(R.id.reminder_repeat_note);
		dialog.snoozeView = (TextView) dialogView.findViewById(R.id.reminder_repeat_snooze);
		dialog.labelView = (TextView) dialogView.findViewById(R.id.reminder_repeat_label);

		// One listener serves all seven repeat fields, and indexOfField maps each view to its slot
		// in reminder.weekdays.
		FilterClickListener multiWeekdayListener = new FilterClickListener(dialog, 4);
		dialog.dateView.setOnClickListener(multiWeekdayListener);
		dialog.timeView.setOnClickListener(multiWeekdayListener);
		dialog.repeatView.setOnClickListener(multiWeekdayListener);
		dialog.alarmView.setOnClickListener(multiWeekdayListener);
		dialog.noteView.setOnClickListener(multiWeekdayListener);
		dialog.snoozeView.setOnClickListener(multiWeekdayListener);
		dialog.labelView.setOnClickListener(multiWeekdayListener);

		dialog.dateFormat = new SimpleDateFormat(PreferenceHelper.getDateFormat(), Locale.getDefault());
		dialog.timeFormat = new SimpleDateFormat(PreferenceHelper.getTimeFormatPattern(context), Locale.getDefault());

		// The adapter is a static instance, created here only if it does not exist yet.
		if (ReminderAdapter.instance == null) {
			ReminderAdapter.instance = new ReminderAdapter(context);
		}

		dialog.adapter = ReminderAdapter.instance;

		if (dialog.reminder == null) {
			// The cast keeps the low 32 bits of the current time as the request code, which later
			// cancels this reminder's alarm.
			int reqCode = ((int) System.currentTimeMillis());
			dialog.reminder = new Reminder(reqCode, "");
			dialog.reminder.repeating = allowPast;
		}

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dialog.timeButton.getLayoutParams();

		// Without allowPast the alert layout is shrunk to 16dp, hidden, and the time button gets a
		// 10dp left margin. With allowPast the date button is hidden instead.
		if (!allowPast) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dialog.extraLayout.getLayoutParams();
			lp.height = (int) UiHelper.dpToPx(16, context.getResources());
			dialog.extraLayout.setLayoutParams(lp);
			dialog.extraLayout.setVisibility(View.GONE);
			params.leftMargin = (int) UiHelper.dpToPx(10, context.getResources());
		} else {
			dialog.dateButton.setVisibility(View.GONE);
			params.leftMargin = 0;
		}

		dialog.timeButton.setLayoutParams(params);

		// edit mode, copy values from the selected reminder
		if (edit) {
			// Edit mode overwrites the parsed reminder with the adapter's selected item, so
			// selectedPosition must point at a valid row when edit is true.
			Reminder selected = dialog.adapter.getItem(dialog.adapter.selectedPosition);
			dialog.reminder.copyFrom(selected);
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dialog.reminder.time.getTime());
		dialog.year = calendar.get(Calendar.YEAR);
		dialog.month = calendar.get(Calendar.MONTH);
		dialog.day = calendar.get(Calendar.DAY_OF_MONTH);
		dialog.hour = calendar.get(Calendar.HOUR_OF_DAY);
		dialog.minute = calendar.get(Calendar.MINUTE);

		dialog.updateDateTimeText();

		dialog.titleInput.setText(dialog.reminder.label);
		dialog.checkBoxOne.setChecked(dialog.reminder.alertEarly);
		dialog.checkBoxTwo.setChecked(dialog.reminder.alertLate);

		// reminder mode from the sound and vibrate flags
		int mode = 3;

		// Mode 0 means sound and vibrate, 1 sound only, 2 vibrate only, and 3 neither. The mode is
		// used as an index into reminderLabels.
		if (dialog.reminder.sound && dialog.reminder.vibrate) {
			mode = 0;
		} else if (dialog.reminder.sound) {
			mode = 1;
		} else if (dialog.reminder.vibrate) {
			mode = 2;
		}

		// and the selected ringtone
		int sound = dialog.reminder.soundIndex;

		// applySelections indexes the label arrays directly, so mode and soundIndex must lie
		// inside reminderLabels and repeatLabels.
		dialog.applySelections(mode, sound);
		dialog.highlightField(dialog.dateView);
		dialog.highlightField(dialog.timeView);
		dialog.highlightField(dialog.repeatView);
		dialog.highlightField(dialog.alarmView);
		dialog.highlightField(dialog.noteView);
		dialog.highlightField(dialog.snoozeView);
		dialog.highlightField(dialog.labelView);

		dialog.show(false, false);
	}

	@Override
	public final String getNeutralText() {
		// Outside edit mode this returns null.
		return editMode ? context.getString(R.string.remove) : null;
	}

	@Override
	public final void dismissDialog(AlertDialog dlg) {
		// With no selection (-1) nothing is removed, but the dialog still closes.
		if (adapter.selectedPosition != -1) {
			final Reminder remove = adapter.getItem(adapter.selectedPosition);
			adapter.remove(remove);

			RemindersBroadcastReceiver receiver = new RemindersBroadcastReceiver();

			if (remove != null) {
				// The alarm is cancelled with the request ID read back from the removed reminder's
				// text form.
				Reminder parsed = Reminder.parse(remove.serialize());

				if (parsed != null) {
					receiver.cancelAlarm(context, parsed.requestId);
				}
			}

			AppUtils.saveReminders(context, adapter);
			adapter.notifyDataSetChanged();
		}

		dlg.dismiss();
	}

	@Override
	public final boolean onConfirm() {
		Calendar calendar = Calendar.getInstance();
		// set replaces only the given fields, so seconds and milliseconds stay at those of the
		// current moment.
		calendar.set(year, month, day, hour, minute);

		// A time equal to the current millisecond counts as past.
		if (!allowPast && calendar.getTime().getTime() <= System.currentTimeMillis()) {
			UiHelper.showTitledDialog(context, context.getString(R.string.alert), context.getString(R.string.past_reminder));
		} else {
			reminder.label = titleInput.getText().toString();

			// An empty title shows an alert and returns false, but the label has already been
			// overwritten.
			if (reminder.label.isEmpty()) {
				UiHelper.showTitledDialog(context, context.getString(R.string.alert), context.getString(R.string.no_reminder_title));
			} else {
				reminder.time = calendar.getTime();
				int reminderType = typeButton.getSelection();
				reminder.setMode(reminderType);
				int sound = repeatButton.getSelection();
				reminder.soundIndex = sound;

				RemindersBroadcastReceiver receiver = new RemindersBroadcastReceiver();

				if (editMode) {
					// This local hides the field. The list entry's old alarm is cancelled by its
					// own request ID, and then the entry takes the edited values.
					Reminder reminder = adapter.getItem(adapter.selectedPosition);

					if (reminder != null) {
						receiver.cancelAlarm(context, reminder.requestId);
					}

					if (reminder != null) {
						reminder.copyFrom(this.reminder);
					}
				} else {
					adapter.add(this.reminder);
				}

				// Here reminder means the field again, the dialog's edited reminder, so the alarm
				// is scheduled from its values in both edit and add.
				receiver.scheduleAlarm(context, reminder.serialize());

				AppUtils.saveReminders(context, adapter);
				adapter.notifyDataSetChanged();
				return true;
			}
		}

		// Every rejection ends here; true is returned only after saving.
		return false;
	}

	/**
	 * Gives each repeat field's slot in reminder.weekdays: dateView is 0 and labelView is 6. Any
	 * other view gives -1.
	 */
	public final int indexOfField(View textView) {
		if (textView == this.dateView) {
			return 0;
		} else if (textView == this.timeView) {
			return 1;
		} else if (textView == this.repeatView) {
			return 2;
		} else if (textView == this.alarmView) {
			return 3;
		} else if (textView == this.noteView) {
			return 4;
		} else if (textView == this.snoozeView) {
			return 5;
		} else if (textView == this.labelView) {
			return 6;
		}
		return -1;
	}

	public final void updateDateTimeText() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day, hour, minute);

		dateButton.setText(dateFormat.format(calendar.getTime()));
		timeButton.setText(timeFormat.format(calendar.getTime()));
	}

	public final void applySelections(int reminderType, int sound) {
		typeButton.setSelection(reminderType);
		typeButton.setText(context.getString(R.string.summary) + " - " + reminderLabels[reminderType]);
		repeatButton.setSelection(sound);
		repeatButton.setText(context.getString(R.string.appearance) + " - " + repeatLabels[sound]);
	}

	public final void highlightField(TextView tv) {
		// A view that is not one of the seven gives -1 here, which throws
		// ArrayIndexOutOfBoundsException. Active fields use md_blue_100 and inactive ones
		// md_blue_300.
		boolean selected = reminder.weekdays[indexOfField(tv)];
		tv.setActivated(selected);
		tv.setTextColor(ContextCompat.getColor(context, selected ? R.color.md_blue_100 : R.color.md_blue_300));
	}
}
