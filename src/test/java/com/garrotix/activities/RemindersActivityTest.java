package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.provider.Settings;
import android.widget.DatePicker;
import android.widget.EditText;

import com.garrotix.R;
import com.garrotix.StartApp;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import app.diary.list.Reminder;
import app.insulin.PreferenceHelper;
import app.database.EntryStore;

/**
 * The reminders screen: two reminders added from its menu, one repeating, are stored and each gets
 * its exact alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersActivityTest {

    @Test
    public void addedRemindersAreStoredAndArmed() throws Exception {
        StartApp.prepareDevice();
        // The app's statics belong to this test's application: settings and diary start anew.
        PreferenceHelper.appContext = null;
        EntryStore.instance = null;
        // The user has allowed exact alarms.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        RemindersActivity screen = Robolectric.buildActivity(RemindersActivity.class).setup().get();
        StartApp.settle(screen);
        // The device's alarm sound.
        PreferenceHelper.ringtoneTitles = new String[]{"Alarm"};
        PreferenceHelper.ringtoneUris = new Uri[]{Settings.System.DEFAULT_ALARM_ALERT_URI};

        addReminder(screen, 0, "Morning check");
        addReminder(screen, 1, "Pharmacy");
        screen.onPause();

        assertEquals(2, Reminder.loadAll(screen).size());
        AlarmManager alarms = screen.getSystemService(AlarmManager.class);
        Set<Integer> armed = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            armed.add(shadowOf(alarm.operation).getRequestCode());
        }
        for (Reminder reminder : Reminder.loadAll(screen)) {
            assertTrue(armed.contains(reminder.requestId));
        }
    }

    /** Picks the add menu's item at position (0 repeating, 1 other) and confirms the dialog. */
    private static void addReminder(RemindersActivity screen, int position, String label) throws Exception {
        shadowOf(screen).clickMenuItem(RemindersActivity.MENU_ADD);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        StartApp.settle(screen);
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) editor.findViewById(R.id.reminder_title)).setText(label);
        if (position == 1) {
            // A one-time reminder: tomorrow, picked with the date button.
            editor.findViewById(R.id.reminder_date).performClick();
            AlertDialog dates = ShadowAlertDialog.getLatestAlertDialog();
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
            ((DatePicker) dates.findViewById(R.id.date_picker)).updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
            dates.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.settle(screen);
    }
}
