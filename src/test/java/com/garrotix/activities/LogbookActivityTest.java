package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import com.garrotix.R;
import com.garrotix.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.database.EntryStore;
import app.database.LogEntry;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;

/**
 * The logbook lists the diary newest first; its filter narrows the list, is kept, and an empty
 * result shows the empty state.
 */
@RunWith(RobolectricTestRunner.class)
public class LogbookActivityTest {

    @Test
    public void listsEntriesAndFilterNarrowsThem() throws Exception {
        StartApp.prepareDevice();
        Context app = RuntimeEnvironment.getApplication();
        PreferenceHelper.appContext = null;
        EntryStore.instance = null;
        StatsEngine.instance = null;
        new File(Environment.getDataDirectory(), "data/" + app.getPackageName() + "/statistics.dat").delete();
        PreferenceHelper.initialize(app, true);
        EntryStore store = EntryStore.getInstance(app);
        long now = System.currentTimeMillis();
        LogEntry carbs = new LogEntry(now - 2 * DateUtils.DAY_IN_MILLIS);
        carbs.insulinDose = 50;
        store.saveEntry(carbs);
        LogEntry glucose = new LogEntry(now - DateUtils.HOUR_IN_MILLIS);
        glucose.glucose = 5.5f;
        store.saveEntry(glucose);

        LogbookActivity logbook = Robolectric.buildActivity(LogbookActivity.class).setup().get();
        StartApp.settle(logbook);
        Cursor rows = logbook.logbookView.adapter.getCursor();
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        assertEquals(glucose.timestamp, EntryStore.entryFromCursor(rows).timestamp);

        shadowOf(logbook).clickMenuItem(R.id.action_filter);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(2131296941)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.settle(logbook);
        assertEquals(1, logbook.logbookView.adapter.getCount());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("LOG_ENTRY_FILTER", "").startsWith("-1|-1|true|"));

        View row = logbook.logbookView.adapter.getView(0, null, logbook.logbookView.list);
        String value = ((TextView) row.findViewById(R.id.item_glucose)).getText().toString().replace('\u00a0', ' ');
        assertTrue(value, value.endsWith("5.5 mmol/L"));
        row.findViewById(R.id.swipe_layout).performClick();
        Intent opened = shadowOf(logbook).getNextStartedActivity();
        assertEquals(LogEntryActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(glucose.externalId, opened.getLongExtra("ENTRY_ID", 0));

        shadowOf(logbook).clickMenuItem(R.id.action_filter);
        shadowOf(logbook).clickMenuItem(R.id.action_filter);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((CheckBox) dialog.findViewById(2131296941)).isChecked());
        ((EditText) dialog.findViewById(2131297540)).setText("nothing like this");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.settle(logbook);
        assertEquals(0, logbook.logbookView.adapter.getCount());
        assertEquals(View.VISIBLE, logbook.logbookView.emptyView.getVisibility());
    }
}
