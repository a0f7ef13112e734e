package app.insulin;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import app.database.EntryStore;
import app.database.LogEntry;

import com.garrotix.activities.StatisticsActivityTest;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the statistics screen rests on: periods include the narrower ones, sensor readings
 * count only when included, the estimated HbA1c needs ten readings, readings fall into bands.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsEngineStatisticsTest {

    /** Each test starts on its own empty diary. */
    @Before
    public void freshDiary() {
        StatisticsActivityTest.startDiary(RuntimeEnvironment.getApplication());
    }

    @Test
    public void periodsAreCumulativeAndHbA1cNeedsTenReadings() {
        Context context = RuntimeEnvironment.getApplication();
        for (int day = 1; day <= 9; day++) {
            log(context, day, 7.0f, false);
        }
        log(context, 3, 15.0f, true);
        UsageStats stats = build(context);
        assertEquals(7, stats.countsA[0]);
        assertEquals(9, stats.countsA[1]);
        assertEquals(9, stats.countsA[3]);
        assertEquals(0f, stats.weightI, 0f);

        log(context, 40, 7.0f, false);
        stats = build(context);
        assertEquals(9, stats.countsA[2]);
        assertEquals(10, stats.countsA[3]);
        assertEquals(7.0f, stats.scoresC[3], 0.01f);
        assertEquals((StatsEngine.toMgDl(7.0f) + 69.01785f) / 31.78571f, stats.weightI, 0.001f);
    }

    @Test
    public void readingsFallIntoBands() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_glucose_too_low", "3.0")
                .putString("pref_glucose_low", "3.9").putString("pref_glucose_hi", "10.0").putString("pref_glucose_too_hi", "13.9").commit();
        float[] readings = {2.0f, 3.5f, 6.0f, 11.0f, 25.0f};
        for (int i = 0; i < readings.length; i++) {
            log(context, i + 1, readings[i], false);
        }
        UsageStats stats = build(context);
        int[][] bands = {stats.countsE, stats.countsB, stats.countsC, stats.countsD, stats.countsF};
        for (int[] band : bands) {
            assertEquals(1, band[0]);
        }
        assertEquals(2.0f, stats.scoresA[0], 0f);
        assertEquals(25.0f, stats.scoresB[0], 0f);
    }

    private static UsageStats build(Context context) {
        return StatsEngine.getInstance(context).buildStats(EntryStore.getInstance(context).getEntriesLast91Days(), null);
    }

    private static void log(Context context, int daysAgo, float glucose, boolean sensor) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DATE, -daysAgo);
        time.set(Calendar.HOUR_OF_DAY, 12);
        LogEntry entry = new LogEntry();
        entry.timestamp = time.getTimeInMillis();
        entry.glucose = glucose;
        entry.isSensor = sensor;
        EntryStore.getInstance(context).saveEntry(entry);
    }
}
