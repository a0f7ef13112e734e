package com.garrotix.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.garrotix.R;
import com.garrotix.StartApp;

import app.database.CategoryCache;
import app.database.EntryStore;
import app.database.LogEntry;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Statistics: empty without entries; after two weeks of readings the page shows their counts and
 * the estimated HbA1c.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsActivityTest {

    @Test
    public void showsEmptyStateThenTwoWeeksOfStatistics() throws Exception {
        startDiary(RuntimeEnvironment.getApplication());
        ActivityController<StatisticsActivity> controller = Robolectric.buildActivity(StatisticsActivity.class).setup();
        StatisticsActivity screen = controller.get();
        String empty = page(screen, null);
        assertTrue(empty, empty.contains(screen.getString(R.string.no_recent_data)));

        logTwoWeeks(screen, 0, 5.0f, 0, 9.0f);
        StatsEngine.getInstance(screen).reloadStats();
        controller.pause().resume();
        String html = page(screen, empty);
        assertTrue(html, html.contains("<td>Readings</td><td>14</td><td>28</td><td>28</td><td>28</td>"));
        // Average 7 mmol/L (126 mg/dL) over the 90 days: (126 + 69.02) / 31.79 = 6.1 %.
        assertTrue(html, html.contains("Estimated HbA1c: 6.1 %"));
        assertTrue(html, !html.contains(screen.getString(R.string.no_recent_data)));
    }

    /**
     * Does what the start does before statistics are loaded (reads the settings and categories),
     * on a new diary: the diary and statistics that earlier tests left in statics are dropped.
     */
    public static void startDiary(Context context) {
        EntryStore.instance = null;
        StatsEngine.instance = null;
        StartApp.prepareDevice();
        PreferenceHelper.initialize(context, false);
        CategoryCache.reload(context);
    }

    /** Logs two readings a day, at 8:00 and 20:00 in the given categories, for the 14 days before today. */
    public static void logTwoWeeks(Context context, int morningCategory, float morning, int eveningCategory, float evening) {
        EntryStore store = EntryStore.getInstance(context);
        for (int day = 1; day <= 14; day++) {
            for (int hour : new int[]{8, 20}) {
                Calendar time = Calendar.getInstance();
                time.add(Calendar.DATE, -day);
                time.set(Calendar.HOUR_OF_DAY, hour);
                time.set(Calendar.MINUTE, 0);
                LogEntry entry = new LogEntry();
                entry.timestamp = time.getTimeInMillis();
                entry.glucose = hour == 8 ? morning : evening;
                entry.sourceType = hour == 8 ? morningCategory : eveningCategory;
                store.saveEntry(entry);
            }
        }
    }

    /** Waits for the statistics task to give the web view a page other than before, and returns it. */
    private static String page(StatisticsActivity screen, String before) throws InterruptedException {
        RSSActivityTest.waitFor(() -> shadowOf(screen.webView).getLastLoadDataWithBaseURL() != null
                && !shadowOf(screen.webView).getLastLoadDataWithBaseURL().data.equals(before));
        return shadowOf(screen.webView).getLastLoadDataWithBaseURL().data;
    }
}
