package com.garrotix.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Environment;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.garrotix.R;
import com.garrotix.StartApp;
import com.garrotix.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.database.EntryStore;
import app.database.LogEntry;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;

/**
 * The home screen widgets, updated, show the last logged values; in a process started for the
 * widget (no splash), its tap opens the dashboard showing them.
 */
@RunWith(RobolectricTestRunner.class)
public class SmallWidgetProviderTest {

    @Test
    public void updatedWidgetsShowLastValues() throws Exception {
        StartApp.prepareDevice();
        Context app = RuntimeEnvironment.getApplication();
        EntryStore.instance = null;
        StatsEngine.instance = null;
        new File(Environment.getDataDirectory(), "data/" + app.getPackageName() + "/statistics.dat").delete();
        LogEntry entry = new LogEntry(System.currentTimeMillis() - 600000L);
        entry.glucose = 7.5f;
        entry.insulinDose = 40;
        EntryStore.getInstance(app).saveEntry(entry);

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int[] ids = widgets.createWidgets(SmallWidgetProvider.class, R.layout.activity_widget_item, 1);
        View small = widgets.getViewFor(ids[0]);
        assertEquals("7.5 mmol/L", ((TextView) small.findViewById(R.id.summary)).getText().toString().trim());

        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(GlucoseWidgetService.class)
                .onGetViewFactory(new Intent(app, GlucoseWidgetService.class));
        rows.onDataSetChanged();
        List<String> summaries = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getViewAt(i).apply(app, new FrameLayout(app));
            summaries.add(((TextView) row.findViewById(R.id.summary)).getText().toString().trim());
        }
        assertTrue(summaries.toString(), summaries.contains("7.5 mmol/L") && summaries.contains("40 " + PreferenceHelper.getCarbsUnitLabel(true, true)));

        small.findViewById(2131298044).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf((Application) app).getNextStartedActivity()).setup().get();
        StartApp.settle(main);
        assertEquals("7.5 mmol/L", main.bloodSugarRow.firstValueView.getText().toString());
    }
}
