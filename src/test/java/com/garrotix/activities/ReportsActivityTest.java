package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.garrotix.R;
import com.garrotix.StartApp;
import com.garrotix.fragments.PieChartFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.database.EntryStore;
import app.database.LogEntry;
import app.listeners.ChartItemHolder;

import static org.robolectric.Shadows.shadowOf;

/**
 * The reports screen: with a month of noon readings and the 90-day range picked, the noon pie
 * counts all of them, the other parts of the day none, every report button gets its picture, a
 * button opens its report and the menu the reports by e-mail.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsActivityTest {

    @Test
    public void chartsForPickedRange() throws Exception {
        StartApp.prepareDevice();
        ReportTestData.addMonthOfEntries(RuntimeEnvironment.getApplication());
        ReportsActivity activity = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        StartApp.settle(activity);
        activity.periodSpinner.setSelection(3);
        StartApp.settle(activity);

        for (int part = 0; part < 4; part++) {
            float readings = ((PieChartFragment) activity.pieCharts.get(part)).chartView.total;
            assertEquals("part " + part, part == 2 ? ReportTestData.DAYS : 0, readings, 0f);
        }
        for (Object item : activity.chartItems) {
            assertNotNull(((ChartItemHolder) item).bitmap);
        }
        ((ChartItemHolder) activity.chartItems.get(0)).itemView.performClick();
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportDetailsActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(activity.getString(ReportsActivity.REPORTS[0][3]), report.getStringExtra("title"));
        shadowOf(activity).clickMenuItem(R.id.button_email);
        assertEquals(SendByEmailActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dailyInsulinBarTakesTheLegendsCorrectionColour() throws Exception {
        StartApp.prepareDevice();
        Context app = RuntimeEnvironment.getApplication();
        // 40 U, all of it correction: 25.6 mmol/L is 20 over target at 0.5 mmol/L per U.
        LogEntry entry = new LogEntry(System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS);
        entry.glucose = 25.6f;
        entry.bolus = 40;
        entry.targetLevel = 0.5f;
        EntryStore.getInstance(app).saveEntry(entry);
        Intent open = new Intent(app, ReportDetailsActivity.class).putExtra("group", 1).putExtra("type", 0);
        ReportDetailsActivity details = Robolectric.buildActivity(ReportDetailsActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View chart = details.reportView.getView();
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        int red = ContextCompat.getColor(app, R.color.red);
        int redPixels = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == red) redPixels++;
            }
        }
        // The legend's red word has far fewer pixels than the bar.
        assertTrue(String.valueOf(redPixels), redPixels > 1000);
    }
}
