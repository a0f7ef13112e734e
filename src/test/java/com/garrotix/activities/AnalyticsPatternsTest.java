package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import api.ApiClient;
import api.DiarySync;
import app.analytics.PatternsFragment;
import app.database.EntryStore;
import app.database.LogEntry;
import app.insulin.PreferenceHelper;
import app.ui.ListItemView;
import com.garrotix.ImportWaits;
import com.garrotix.R;
import com.garrotix.StartApp;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.AppServer;

/**
 * Patterns: with no entries at the server the page shows its empty state; after three morning
 * lows are synced the page lists the pattern, its details list the three readings, and a reading
 * opens the logbook.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsPatternsTest {
    private AppServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void repeatedLowsBecomeAPatternWithItsEntries() throws Exception {
        StartApp.prepareDevice();
        Context app = RuntimeEnvironment.getApplication();
        server = AppServer.start();
        server.pointAppAt(app);
        PreferenceHelper.initialize(app, true);
        new ApiClient(app).postJson("/user/profile/register", "{\"username\":\"anna\",\"password\":\"secret1\"}");
        new DiarySync(app).login("anna", "secret1", null, null);

        ActivityController<AnalyticsActivity> controller = Robolectric.buildActivity(AnalyticsActivity.class,
                new Intent(app, AnalyticsActivity.class).putExtra("showPatterns", true)).setup();
        PatternsFragment patterns = (PatternsFragment) controller.get().fragments[1];
        waitForPatterns(1);
        assertEquals(View.VISIBLE, patterns.emptyView.getVisibility());
        assertEquals(0, patterns.itemsContainer.getChildCount());

        // Logged on the phone (to be synced), as the entry screen saves them.
        EntryStore store = EntryStore.getInstance(app);
        for (int day = 1; day <= 3; day++) {
            for (int hour : new int[]{7, 13}) {
                Calendar time = Calendar.getInstance();
                time.add(Calendar.DATE, -day);
                time.set(Calendar.HOUR_OF_DAY, hour);
                LogEntry entry = new LogEntry(time.getTimeInMillis());
                entry.glucose = hour == 7 ? 3.0f : 6.0f;
                entry.flagBits = 1;
                store.saveEntry(entry);
            }
        }
        new DiarySync(app).sync(null, false, false, false, true, false, false);
        controller.pause().resume();
        waitForPatterns(2);

        assertEquals(View.GONE, patterns.emptyView.getVisibility());
        ListItemView row = (ListItemView) patterns.itemsContainer.getChildAt(0);
        assertEquals("Lows in the morning", row.titleView.getText().toString());
        assertEquals("3", row.countView.getText().toString());
        row.performClick();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        PatternDetailsActivity details = Robolectric.buildActivity(PatternDetailsActivity.class, next).setup().get();
        assertEquals("Lows in the morning", details.captionView.getText().toString());
        // Three occurrences, each a header and its one reading.
        assertEquals(6, details.detailsContainer.getChildCount());
        View reading = details.detailsContainer.getChildAt(1);
        String glucose = ((TextView) reading.findViewById(R.id.item_glucose)).getText().toString();
        assertTrue(glucose, glucose.contains("3"));
        reading.findViewById(R.id.clickablelayout).performClick();
        assertEquals(LogbookActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    /** Runs the main looper until the page has asked the server n times and shown the answer. */
    private void waitForPatterns(int n) throws InterruptedException {
        ImportWaits.waitFor(() -> server.requests("/stats/patterns/get_patterns").size() >= n, 100);
        ImportWaits.settle(10);
    }
}
