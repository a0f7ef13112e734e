/*
 * Keeps a 48-slot basal rate profile for one preference key and can write it into the log as basal
 * entries. Edits go into derivedValues and are copied into hourlyValues by commitValues.
 * getDailyTotal and applyToEntries read only the committed array. applyToEntries walks slot by
 * slot, from the latest logged basal entry up to a given time, inside one transaction, then
 * reloads statistics and widgets.
 */
package app.insulin;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.garrotix.R;
import com.garrotix.widget.WidgetIntentReceiver;

import app.database.EntryStore;
import app.database.LogEntry;
import app.ui2.AppUtils;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Request Insulin Basal time profiles
 */
public final class BasalProfile implements ProfileSeries {
    public final String key;
    /**
     * Committed rates, one per slot.
     */
    public final float[] hourlyValues = new float[48];
    /**
     * Working copy written by setValue; readers of the committed array see it only after
     * commitValues.
     */
    public final float[] derivedValues = new float[48];

    public BasalProfile(String key) {
        this.key = key;
    }

    /*
        Get ProfileSeries
     */

    @Override
    public String getKey() {
        return this.key;
    }

    /*
        Clear and load methods
     */

    public void clear() {
        // Zeroes only the working copy; committed rates remain until the next commitValues.
        Arrays.fill(derivedValues, 0.0f);
    }

    public void loadFromPreferences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // BasalRateUtils parses the stored string. commitValues then copies whatever derivedValues
        // hold.
        BasalRateUtils.setFromString(key, prefs.getString(key, ""));
        commitValues();
    }

    /*
        Set values methods

        Any values that are changed by user are first stored in getDisplayValues()
        and are copied to getStoredValues() using commitValues() only when
        all changes are processed.
     */

    public float[] getDisplayValues(boolean forDisplay) {
        // Ignores forDisplay and returns the live array, so writes by the caller change the
        // working copy directly.
        return derivedValues;
    }

    public void setValue(float targetHigh, int offset) {
        derivedValues[offset] = targetHigh;
    }

    /**
     * Empty, because basal uses a single unit and has no converted arrays to recompute.
     */
    public void updateDerived() {
    }

    public float[] getStoredValues(boolean forDisplay) {
        return hourlyValues;
    }

    public void commitValues() {
        synchronized(hourlyValues) {
            // Values
            System.arraycopy(derivedValues, 0, hourlyValues, 0, derivedValues.length);
        }
    }

    /**
     * A 0 slot carries the previous non-zero rate forward, and slot counts are halved. Example:
     * slot 0 = 1.0, slot 10 = 0.5, rest 0. At slot 10 the loop adds 1.0 × 10 / 2 = 5. After the
     * loop it adds 0.5 × (48 − 10) / 2 = 9.5, for a total of 14.5.
     */
    public float getDailyTotal() {
        float units = 0.0f;
        int last_index = 0;
        int cur_index = 1;

        // Add units of each run of slots up to the next non-zero slot
        while (cur_index < getStoredValues(false).length) {
            if (getStoredValues(false)[cur_index] != 0.0f) {
                units += getStoredValues(false)[last_index] * (cur_index - last_index) / 2.0f;
                last_index = cur_index;
            }
            ++cur_index;
        }

        // Add units after the last non-zero slot
        units += getStoredValues(false)[last_index] * (getStoredValues(false).length - last_index) / 2.0f;

        return units;
    }

    /**
     * Create or update basal entries for each profile slot from the last basal entry up to nowMillis
     */
    public float applyToEntries(Context context, long nowMillis, EntryStore entries) {
        // Finds the newest non-deleted entry with a positive basal and matching basal and bolus
        // insulin, timed before the current clock (not nowMillis), within the user filter. Without
        // one, the method returns 0 and writes nothing.
        String query = "SELECT * FROM entries_table WHERE deleted IS NULL AND basal>0 AND basal_insulin=bolus_insulin AND entry_datetime<" + System.currentTimeMillis() + EntryStore.andUserFilter() + " ORDER BY entry_datetime DESC LIMIT 1";
        entries.ensureOpen();
        Cursor cursor = entries.database.rawQuery(query, null);
        LogEntry lastValidEntry = null;
        try {
            if (cursor.moveToFirst())
                lastValidEntry = EntryStore.entryFromCursor(cursor);
        }finally {
            EntryStore.closeCursor(cursor);
        }

        if(lastValidEntry == null)
            return 0;

        float testRate = -1;
        long startTimeMillis = lastValidEntry.timestamp;
        float[] basalRates = this.hourlyValues;
        int slotIndex = 0;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startTimeMillis);
        // Slot times are this midnight plus BasalRateUtils.slotOffsets.
        AppUtils.setStartOfDay(cal);

        // When the start falls in slot 0, the walk begins at slot 0 of the next day.
        slotIndex = BasalRateUtils.indexForTime( startTimeMillis, getKey() );
        // If starting time is at the beginning
        if (slotIndex == 0)
            cal.add(Calendar.DAY_OF_MONTH, 1);

        // markTransactionSuccessful runs only on the normal return, so an exception rolls back
        // every entry written here. The finally block ends the transaction in both cases.
        entries.beginTransaction();
        try {
            while (true) {
                // If slot is non-zero, but it is unspecified, skip it!
                if (slotIndex < basalRates.length && (slotIndex <= 0 || basalRates[slotIndex] != 0)) {
                    long entryTime = cal.getTimeInMillis() + BasalRateUtils.slotOffsets[slotIndex];
                    if (entryTime > nowMillis) {
                        entries.markTransactionSuccessful();
                        StatsEngine.getInstance(context).loadStats(entries.getEntriesLast91Days());
                        WidgetIntentReceiver.updateWidgets(context, null);
                        // The return value is the rate of the last newly created entry, or -1 if
                        // every slot reused an existing entry.
                        return testRate;
                    }

                    // Reuse an existing entry at that time
                    LogEntry logEntry = entries.getEntryAtTime(entryTime);
                    if (logEntry == null) {
                        testRate = basalRates[slotIndex];
                        // The new entry uses medication 1 as both insulins, the current weight,
                        // and the carb ratio and sensitivity profiles at that time.
                        final LogEntry testEntry = new LogEntry(entryTime, 0f, 0f, testRate, 0f, PreferenceHelper.getMedication1Id(), PreferenceHelper.getMedication1Id(), PreferenceHelper.getWeightKg(), BasalRateUtils.getValueAt(entryTime, "pref_carbohydrates_ratios"), BasalRateUtils.getValueAt(entryTime, "pref_insulin_sensitivities"), PreferenceHelper.getMealTimeCategory(entryTime, false), null);
                        testEntry.sourceType = 1;
                        testEntry.isTest = true;
                        entries.saveEntry(testEntry);
                    } else {
                        // Set the basal on the existing entry
                        if (logEntry.basal == 0) {
                            logEntry.sourceType = 1;
                            logEntry.basal = basalRates[slotIndex];
                            logEntry.isTest = true;
                            logEntry.carbSource = PreferenceHelper.getMedication1Id();
                            entries.updateEntry(logEntry);
                        }
                    }
                }

                ++slotIndex;
                if (slotIndex >= basalRates.length) {
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                    slotIndex = 0;
                }
            }
        }finally {
            entries.endTransaction();
        }
    }

    /*
        Get current value methods
    */

    public float[] getCurrentValue(boolean activeValues) {
        // Always a single 0; no current basal value is computed.
        return new float[] { 0.0f };
    }

    /*
        User visible information methods
     */

    public String getUnitLabel(boolean forDisplay) {
        if (forDisplay)
            return BasalRateUtils.appContext.getString(R.string.units);
        else
            return "";
    }
}
