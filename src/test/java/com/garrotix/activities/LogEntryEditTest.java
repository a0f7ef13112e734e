package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import com.garrotix.StartApp;
import com.garrotix.comm.dto.Medication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.database.EntryStore;
import app.database.LogEntry;
import app.insulin.PreferenceHelper;
import androidx.work.Configuration;
import androidx.work.WorkManager;

/**
 * A stored entry opened by id (as from the logbook): its values show, an edit is stored, and a
 * delete removes it from the diary.
 */
@RunWith(RobolectricTestRunner.class)
public class LogEntryEditTest {

    @Test
    public void openedEntryIsEditedThenDeleted() throws Exception {
        StartApp.prepareDevice();
        // The app's statics belong to this test's application: settings and diary start anew.
        PreferenceHelper.appContext = null;
        EntryStore.instance = null;
        // What WorkManager's start-up provider does on a device.
        try {
            WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
        } catch (IllegalStateException alreadyStarted) {
            // An earlier test of this run started it.
        }
        PreferenceHelper.initialize(RuntimeEnvironment.getApplication(), true);
        EntryStore store = EntryStore.getInstance(RuntimeEnvironment.getApplication());
        long time = System.currentTimeMillis() / 60000 * 60000 - 3600000;
        LogEntry stored = new LogEntry(time, 8.4f, 0f, 0f, 0f, 0, 0, 0f, 0f, 0f, 0, "before walk");
        stored.medicationsJson = "[{\"name\":\"Metformin\",\"dose\":\"500\",\"dose_unit\":\"mg\",\"quantity\":2}]";
        store.saveEntry(stored);

        Intent open = new Intent(RuntimeEnvironment.getApplication(), LogEntryActivity.class).putExtra("ENTRY_ID", stored.externalId);
        LogEntryActivity screen = Robolectric.buildActivity(LogEntryActivity.class, open).setup().get();
        StartApp.settle(screen);
        assertEquals(8.4f, Float.parseFloat(screen.glucoseEdit.getText().toString()), 0.01f);
        assertEquals("before walk", screen.notesEdit.getText().toString());

        screen.notesEdit.setText("after walk");
        shadowOf(screen).clickMenuItem(2131297260);
        // Asked whether to update the entry or store a new one: update.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.settle(screen);
        assertEquals("after walk", store.getEntryById(stored.externalId).notes);
        // the edit keeps the entry's medications
        assertEquals("Metformin", Medication.parseMedications(store.getEntryById(stored.externalId).medicationsJson).get(0).name);

        shadowOf(screen).clickMenuItem(2131297255);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.settle(screen);
        Cursor rows = store.queryEntriesBetween(time, time);
        assertEquals(0, rows.getCount());
    }
}
