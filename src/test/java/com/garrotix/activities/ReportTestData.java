package com.garrotix.activities;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Map;

import app.database.EntryStore;
import app.database.LogEntry;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;

/**
 * A month of diary entries for the report tests: one reading a day at noon, glucose 5 to 9.5
 * mmol/L and a bolus of 10 + day units (day 1 is yesterday).
 */
final class ReportTestData {

    static final int DAYS = 30;

    private ReportTestData() {
    }

    /**
     * Makes the user a paying subscriber, as the app server's answer would be saved, so the PDF
     * and spreadsheet reports are open. Test code only.
     */
    static void setPaid(Context context) {
        context.getSharedPreferences("subscription.prefs", Context.MODE_PRIVATE).edit()
                .putString("subscription", "{\"subscription\":{\"status\":\"ACTIVE\",\"plan_type\":\"paid\"}}").commit();
    }

    /** The report file that a FileProvider address of the reports folder names. */
    static File attachment(Uri uri) {
        return new File(PreferenceHelper.tempDir, uri.getLastPathSegment());
    }

    static long noonDaysAgo(int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -day);
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Starts the diary store, settings, statistics and the FileProvider's roots afresh for this
     * test's application: they are kept in statics, which outlive a test.
     */
    static void startAfresh(Context context) {
        EntryStore.instance = null;
        StatsEngine.instance = null;
        PreferenceHelper.appContext = null;
        PreferenceHelper.initialize(context, true);
        try {
            Field fileProviderRoots = FileProvider.class.getDeclaredField("sCache");
            fileProviderRoots.setAccessible(true);
            ((Map<?, ?>) fileProviderRoots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts afresh, adds the entries and loads the statistics as saving an entry does. */
    static void addMonthOfEntries(Context context) {
        startAfresh(context);
        EntryStore store = EntryStore.getInstance(context);
        for (int day = 1; day <= DAYS; day++) {
            LogEntry entry = new LogEntry();
            entry.timestamp = noonDaysAgo(day);
            entry.sourceType = 1;
            entry.glucose = 5f + (day % 10) * 0.5f;
            entry.bolus = 10 + day;
            store.saveEntry(entry);
        }
        StatsEngine.getInstance(context).reloadStats();
    }
}
