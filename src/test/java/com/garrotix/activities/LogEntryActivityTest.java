package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import com.garrotix.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import app.database.CategoryCache;
import app.diary.list.Reminder;
import app.database.EntryStore;
import app.database.LogEntry;
import app.insulin.PreferenceHelper;
import androidx.work.Configuration;
import androidx.work.WorkManager;

/**
 * The log entry screen as the dashboard opens it: a new entry with glucose, insulin, carbs, a
 * category, a note and an automatic reminder is saved to the diary and its reminder is set; a
 * glucose value out of range is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class LogEntryActivityTest {

    @Test
    public void newEntryIsSavedToTheDiary() throws Exception {
        StartApp.prepareDevice();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The app's statics belong to this test's application: settings and diary start anew.
        PreferenceHelper.appContext = null;
        EntryStore.instance = null;
        // What WorkManager's start-up provider does on a device.
        try {
            WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
        } catch (IllegalStateException alreadyStarted) {
            // An earlier test of this run started it.
        }
        // What the app's start (SplashActivity) has done before the dashboard: categories loaded.
        PreferenceHelper.initialize(RuntimeEnvironment.getApplication(), true);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), LogEntryActivity.class).putExtra("ENTRY_ID", -2L);
        LogEntryActivity screen = Robolectric.buildActivity(LogEntryActivity.class, open).setup().get();
        StartApp.settle(screen);
        // 40 mmol/L is refused with its message, and nothing is saved.
        screen.glucoseEdit.setText("40");
        shadowOf(screen).clickMenuItem(2131297260);
        assertEquals(screen.getString(2131886985), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(screen.currentEntry);

        screen.glucoseEdit.setText("6.5");
        screen.carbsEdit.setText("40");
        screen.bolusEdit.setText("4");
        screen.notesEdit.setText("lunch out");
        screen.mealCategoryButton.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // A reminder in one hour.
        screen.reminderChoice.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(screen).clickMenuItem(2131297260);
        StartApp.settle(screen);

        LogEntry saved = EntryStore.getInstance(screen).getEntryById(screen.currentEntry.externalId);
        assertEquals(6.5f, saved.glucose, 0.01f);
        // Carbs are stored in the carbohydrates column, which LogEntry reads into insulinDose.
        assertEquals(40f, saved.insulinDose, 0.01f);
        assertEquals(4f, saved.bolus, 0.01f);
        assertEquals("lunch out", saved.notes);
        assertEquals(CategoryCache.getIdForPosition(2), saved.sourceType);
        assertEquals(1, Reminder.loadAll(screen).size());
        long remindAt = Reminder.loadAll(screen).get(0).time.getTime();
        boolean armed = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(screen.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            armed |= alarm.getTriggerAtMs() == remindAt;
        }
        assertTrue(armed);
    }
}
