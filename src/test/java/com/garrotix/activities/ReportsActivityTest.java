package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.garrotix.R;
import com.garrotix.StartApp;
import com.garrotix.fragments.PieChartFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
