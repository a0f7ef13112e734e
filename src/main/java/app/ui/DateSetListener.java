/*
 * Receives the date chosen in a DatePickerDialog and applies it in one of twelve ways picked by
 * type, each casting target to the class that type expects. Types 0 and 1 set LogFilterDialog
 * pickers via an ActionClickListener2, and 2 and 3 set a ViewClickListener owner's pickers. Type 4
 * sets a ReminderDialog date, 5 and the default set a birthday, 6 starts a ManageDataActivity
 * cleanup prompt, 7 sets a log entry's date and 8 scrolls the logbook. Types 9 and 10 fill or
 * clear a day's basal entries. A target of another class throws ClassCastException when the date
 * is set. Most types turn the date into local midnight; 5 and the default use 12:00.
 */
package app.ui;

import android.app.DatePickerDialog;
import android.database.Cursor;
import android.widget.DatePicker;

import app.callback.CallbackDispatcher;
import app.database.EntryStore;
import app.database.LogEntry;
import app.insulin.BasalProfile;
import app.insulin.BasalRateUtils;
import app.insulin.PreferenceHelper;
import app.listeners.CleanupCallback;
import app.listeners.DispatchingCallback;
import app.logentry.PickerClickListener;
import app.setup.listeners.PermissionAndDialogClickListener;
import app.ui2.AppUtils;
import app.ui2.UiHelper;

import com.garrotix.activities.EditProfileActivity;
import com.garrotix.activities.LogEntryActivity;
import com.garrotix.activities.ManageDataActivity;
import com.garrotix.activities.logbook.LogbookView;
import com.garrotix.activities.setup.PersonalInfoFragment;
import com.garrotix.fragments.DateTimeInputFragment;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public final class DateSetListener implements DatePickerDialog.OnDateSetListener {
    public final int type;
    public final Object target;

    public DateSetListener(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based as DatePicker delivers it and goes straight into
        // GregorianCalendar, which uses the same convention, so no adjustment is needed.
        switch (this.type) {
            case 0: {
                Calendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth, 0, 0);
                ((ActionClickListener2) this.target).owner.startPicker.setTime(cal.getTimeInMillis());
                return;
            }
            case 1: {
                Calendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth, 0, 0);
                ((ActionClickListener2) this.target).owner.endPicker.setTime(cal.getTimeInMillis());
                return;
            }
            case 2: {
                Calendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth, 0, 0);
                ((DateTimeInputFragment) ((ViewClickListener) this.target).owner.startPicker).setTime(cal.getTimeInMillis());
                return;
            }
            case 3: {
                Calendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth, 0, 0);
                ((DateTimeInputFragment) ((ViewClickListener) this.target).owner.endPicker).setTime(cal.getTimeInMillis());
                return;
            }
            case 4: {
                ReminderDialog reminderDialog = ((FilterClickListener) this.target).reminderDialog;
                // The raw fields are stored with the month still zero-based, and
                // updateDateTimeText redraws from them.
                reminderDialog.year = year;
                reminderDialog.month = monthOfYear;
                reminderDialog.day = dayOfMonth;
                reminderDialog.updateDateTimeText();
                return;
            }
            case 5: {
                // The birthday is stored at 12:00 of the chosen day. It is shown as a label, a
                // dash and the date formatted with the SimpleDateFormat held in the dispatcher's
                // arg.
                Calendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth, 12, 0);
                ClickDispatcher dispatcher = (ClickDispatcher) this.target;
                ((EditProfileActivity) dispatcher.host).birthdayCalendar.setTimeInMillis(cal.getTimeInMillis());
                ((EditProfileActivity) dispatcher.host).birthdayButton.setText(((EditProfileActivity) dispatcher.host).getString(2131887543) + " - " + ((SimpleDateFormat) dispatcher.arg).format(cal.getTime()));
                return;
            }
            case 6: {
                long selectedDate = new GregorianCalendar(year, monthOfYear, dayOfMonth, 0, 0).getTimeInMillis();
                ManageDataActivity manageDataActivity = (ManageDataActivity) this.target;
                Format formatter = new SimpleDateFormat(PreferenceHelper.getDateFormat());
                // The midnight time and the formatter that fills the warning text both go to
                // CleanupCallback along with the activity. Right after the warning is requested,
                // adjustLoadingCount(true, true) is called on the activity.
                UiHelper.showWarningDialog(manageDataActivity, new CleanupCallback(manageDataActivity, selectedDate, formatter, 0), manageDataActivity.getResources().getString(2131886283), manageDataActivity.getString(2131886286, new Object[]{formatter.format(Long.valueOf(selectedDate))}));
                ((ManageDataActivity) this.target).adjustLoadingCount(true, true);
                return;
            }
            case 7: {
                Calendar calendarDate = new GregorianCalendar(year, monthOfYear, dayOfMonth, 0, 0);
                PickerClickListener listener = (PickerClickListener) this.target;
                listener.owner.dateInput.setTime(calendarDate.getTimeInMillis());
                ((LogEntryActivity) listener.owner.getActivity()).adjustLoadingCount(true, true);
                return;
            }
            case 8: {
                long targetDate = new GregorianCalendar(year, monthOfYear, dayOfMonth, 0, 0).getTimeInMillis();
                ((LogbookView) this.target).scrollToTime(targetDate, true);
                return;
            }
            case 9: {
                // Fill in the first basal profile's hourly values for the chosen day
                long startTime = new GregorianCalendar(year, monthOfYear, dayOfMonth, 0, 0).getTimeInMillis();
                // Only the first basal profile is used. Each index of its hourlyValues pairs with
                // BasalRateUtils.slotOffsets at the same index to give that entry's time.
                BasalProfile basalProfile = (BasalProfile) BasalRateUtils.profiles.get(0);
                DispatchingCallback callback = (DispatchingCallback) this.target;
                EntryStore dbOps = ((LogbookView) callback.target).databaseHelper;
                float[] hourlyRates = basalProfile.hourlyValues;
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(startTime);
                // Every offset is added to the exact start of the day.
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                // All writes share one transaction: the success mark is reached only after the
                // loop finishes without throwing, and endTransaction runs in every case.
                dbOps.beginTransaction();
                try {
                    for (int i = 0; i < hourlyRates.length; i++) {
                        // Zero rates are skipped. For a non-zero rate with no entry at that exact
                        // time, a new entry is made carrying the rate and the current weight,
                        // ratios, sensitivity and meal category for that time. An existing entry
                        // gets the rate only if its basal is zero, so entries with a basal already
                        // set stay unchanged. For example, if only index 3 holds 0.8, at most one
                        // entry is touched, at day start plus slotOffsets[3].
                        if (hourlyRates[i] != 0.0f) {
                            long entryTime = cal.getTimeInMillis() + BasalRateUtils.slotOffsets[i];
                            LogEntry entry = dbOps.getEntryAtTime(entryTime);
                            if (entry == null) {
                                LogEntry logEntry = new LogEntry(entryTime, 0.0f, 0.0f, hourlyRates[i], 0.0f, PreferenceHelper.getMedication1Id(), PreferenceHelper.getMedication1Id(), PreferenceHelper.getWeightKg(), BasalRateUtils.getValueAt(entryTime, "pref_carbohydrates_ratios"), BasalRateUtils.getValueAt(entryTime, "pref_insulin_sensitivities"), PreferenceHelper.getMealTimeCategory(entryTime, false), null);
                                logEntry.flagBits = 1;
                                logEntry.isTest = true;
                                dbOps.saveEntry(logEntry);
                            } else if (entry.basal == 0.0f) {
                                entry.basal = hourlyRates[i];
                                entry.carbSource = PreferenceHelper.getMedication1Id();
                                entry.flagBits = 1;
                                entry.isTest = true;
                                dbOps.updateEntry(entry);
                            }
                        }
                    }
                    dbOps.markTransactionSuccessful();
                } finally {
                    dbOps.endTransaction();
                }
                LogbookView logbookView = (LogbookView) callback.target;
                // The list is refreshed and a background load started only after the transaction
                // has ended.
                logbookView.refreshList();
                logbookView.loadInBackground();
                return;
            }
            case 10: {
                // Clear the basal of the chosen day's entries and delete entries left empty
                long dayStart = new GregorianCalendar(year, monthOfYear, dayOfMonth, 0, 0).getTimeInMillis();
                EntryStore dbOps = ((LogbookView) ((CallbackDispatcher) this.target).target).databaseHelper;
                dbOps.ensureOpen();
                Calendar calStart = Calendar.getInstance();
                calStart.setTimeInMillis(dayStart);
                AppUtils.setStartOfDay(calStart);
                long dayStartMillis = calStart.getTimeInMillis();
                AppUtils.setEndOfDay(calStart);
                long dayEndMillis = calStart.getTimeInMillis();
                // Selects non-deleted rows within the whole local day, start and end inclusive.
                // The rows must have a positive basal and equal bolus_insulin and basal_insulin
                // columns, and the user filter appended last narrows them further.
                String query = "SELECT * FROM entries_table WHERE deleted IS NULL " + (" AND entry_datetime>=" + dayStartMillis + " AND entry_datetime<=" + dayEndMillis + " AND basal>0 AND bolus_insulin=basal_insulin") + EntryStore.andUserFilter();
                dbOps.ensureOpen();
                Cursor cursor = dbOps.database.rawQuery(query, null);
                try {
                for (boolean moved = cursor.moveToFirst(); moved; moved = cursor.moveToNext()) {
                    LogEntry entry = EntryStore.entryFromCursor(cursor);
                    // Basal is cleared before the emptiness test. An entry whose other listed
                    // values are all zero, with no notes and no medications, is marked deleted by
                    // externalId; any other entry is kept and updated.
                    entry.basal = 0.0f;
                    entry.flagBits = 1;
                    if (entry.glucose == 0.0f && entry.insulinDose == 0.0f && entry.getTotalBolus() == 0.0f && entry.extraBolus == 0.0f && entry.basal == 0.0f && ((entry.notes == null || entry.notes.isEmpty()) && entry.medicationsJson == null && entry.weight == 0.0f && entry.height == 0.0f && entry.stress == 0 && entry.sleepQuality == 0 && entry.mood == 0 && entry.illness == 0 && entry.pulse == 0 && entry.ketones == 0.0f && entry.protein == 0.0f && entry.sugar == 0.0f && entry.fiberUnits == 0.0f)) {
                        dbOps.markEntryDeleted(entry.externalId);
                    } else {
                        dbOps.updateEntry(entry);
                    }
                }
                } finally {
                    cursor.close();
                }
                ((LogbookView) ((CallbackDispatcher) this.target).target).refreshList();
                ((LogbookView) ((CallbackDispatcher) this.target).target).loadInBackground();
                return;
            }
            default: {
                Calendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth, 12, 0);
                PermissionAndDialogClickListener listener = (PermissionAndDialogClickListener) this.target;
                // Uses the same noon time as type 5, but the label and date format come from the
                // PersonalInfoFragment, and the text passes through toSpanned.
                listener.fragment.birthdayCalendar.setTimeInMillis(cal.getTimeInMillis());
                listener.fragment.birthdayButton.setText(UiHelper.toSpanned(listener.fragment.birthdayLabel + " - " + PersonalInfoFragment.dateFormat.format(Long.valueOf(listener.fragment.birthdayCalendar.getTimeInMillis()))));
            }
        }
    }
}
