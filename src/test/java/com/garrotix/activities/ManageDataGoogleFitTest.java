package com.garrotix.activities;

import static com.garrotix.ImportWaits.alarm;
import static com.garrotix.ImportWaits.importDone;
import static com.garrotix.ImportWaits.settle;
import static com.garrotix.ImportWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.garrotix.StartApp;
import com.garrotix.receivers.GoogleFitImportBroadcastReceiver;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.result.DataReadResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.database.EntryStore;
import app.database.LogEntry;
import app.fendaria.GoogleFitSync;
import app.insulin.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * Google Fit from the manage-data screen: linking sets the 15-minute alarm, whose import brings
 * other apps' weight, walk and exercise session into the diary once and writes the diary's meal
 * to Fit once; deleting the history takes out only what the diary wrote; unlinking stops the alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageDataGoogleFitTest {
    private static final long MINUTE = 60000L;

    @Test
    public void linkedFitImportsOtherAppsDataOnce() throws Exception {
        StartApp.prepareDevice();
        PreferenceHelper.appContext = null; // the settings of an earlier test class's app
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        PreferenceHelper.initialize(app, true);
        // The app server is not part of this test: its calls fail at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_SERVER_URL", "http://127.0.0.1:9").commit();
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(app, new Configuration.Builder().build());
        long now = System.currentTimeMillis() / MINUTE * MINUTE;
        DataSource scale = source("com.example.scale", DataType.TYPE_WEIGHT);
        Fitness.getHistoryClient(app, null).insertData(DataSet.builder(scale).add(DataPoint.builder(scale)
                .setField(Field.FIELD_WEIGHT, 71.5f).setTimestamp(now - 26 * 60 * MINUTE, TimeUnit.MILLISECONDS).build()).build());
        DataSource steps = source("com.example.steps", DataType.TYPE_ACTIVITY_SEGMENT);
        Fitness.getHistoryClient(app, null).insertData(DataSet.builder(steps).add(DataPoint.builder(steps)
                .setTimeInterval(now - 300 * MINUTE, now - 260 * MINUTE, TimeUnit.MILLISECONDS)
                .setActivityField(Field.FIELD_ACTIVITY, "walking").build()).build());
        DataSource runner = source("com.example.runner", DataType.TYPE_ACTIVITY_SEGMENT);
        Fitness.getSessionsClient(app, null).insertSession(new SessionInsertRequest.Builder()
                .setSession(new Session.Builder().setName("Evening run").setIdentifier("run-1").setActivity("running")
                        .setStartTime(now - 180 * MINUTE, TimeUnit.MILLISECONDS).setEndTime(now - 150 * MINUTE, TimeUnit.MILLISECONDS).build())
                .addDataSet(DataSet.builder(runner).add(DataPoint.builder(runner)
                        .setTimeInterval(now - 180 * MINUTE, now - 150 * MINUTE, TimeUnit.MILLISECONDS)
                        .setActivityField(Field.FIELD_ACTIVITY, "running").build()).build())
                .build());
        // A diet app's lunch that reports no protein.
        Map<String, Float> nutrients = new HashMap<>();
        nutrients.put("carbs.total", 30f);
        nutrients.put("calories", 250f);
        DataSource diet = source("com.example.diet", DataType.TYPE_NUTRITION);
        Fitness.getHistoryClient(app, null).insertData(DataSet.builder(diet).add(DataPoint.builder(diet)
                .setField(Field.FIELD_FOOD_ITEM, "Pasta").setField(Field.FIELD_NUTRIENTS, nutrients)
                .setTimestamp(now - 200 * MINUTE, TimeUnit.MILLISECONDS).build()).build());

        LogEntry meal = new LogEntry(now - 10 * 60 * MINUTE);
        meal.insulinDose = 45f; // the carbs field
        EntryStore.getInstance(app).saveEntry(meal);

        ManageDataActivity screen = Robolectric.buildActivity(ManageDataActivity.class).setup().get();
        screen.googleFitButton.syncButton.performClick();
        assertTrue(screen.googleFitButton.syncButton.isActivated());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(15 * MINUTE, alarm(alarms, GoogleFitImportBroadcastReceiver.class).getIntervalMs());

        EntryStore store = EntryStore.getInstance(app);
        for (int run = 0; run < 2; run++) {
            // The next alarm comes a quarter of an hour later, past the code's 3-minute throttle.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("PREF_GOOGLE_FIT_LAST_SYNC", now - 15 * MINUTE).commit();
            alarms.fireAlarm(alarm(alarms, GoogleFitImportBroadcastReceiver.class));
            waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getLong("PREF_GOOGLE_FIT_LAST_SYNC", 0) > now
                    && importDone(app, "com.garrotix.ACTION_IMPORT_GOOGLE_FIT"));
            settle(5);
        }
        Cursor rows = store.database.rawQuery("SELECT entry_datetime FROM entries_table WHERE deleted IS NULL AND notes LIKE '[GoogleFit:%'", null);
        assertEquals(4, rows.getCount());
        rows.close();
        assertEquals(71.5, store.getEntryAtTime(now - 26 * 60 * MINUTE).weight, 0.01);
        LogEntry walk = store.getEntryAtTime(now - 300 * MINUTE);
        assertEquals(GoogleFitSync.activityCodes.get("walking"), walk.illness);
        assertEquals(40, walk.location);
        LogEntry run = store.getEntryAtTime(now - 180 * MINUTE);
        assertEquals(GoogleFitSync.activityCodes.get("running"), run.illness);
        assertEquals(30, run.location);
        assertEquals("Evening run", run.tags);
        LogEntry lunch = store.getEntryAtTime(now - 200 * MINUTE);
        assertEquals(30f, lunch.insulinDose, 0.01f); // carbs
        assertEquals(0f, lunch.sugar, 0.01f); // no protein
        assertEquals(250, lunch.pulse); // calories

        // The diary's own meal went to Fit once; deleting the history takes out only that.
        assertEquals(1, written(app, DataType.TYPE_NUTRITION, app.getPackageName()));
        screen.googleFitButton.settingsButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, written(app, DataType.TYPE_NUTRITION, app.getPackageName()));
        assertEquals(1, written(app, DataType.TYPE_WEIGHT, "com.example.scale"));

        screen.googleFitButton.unlinkButton.performClick();
        assertFalse(screen.googleFitButton.syncButton.isActivated());
        alarms.fireAlarm(alarm(alarms, GoogleFitImportBroadcastReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarm(alarms, GoogleFitImportBroadcastReceiver.class));
    }

    /** How many points of that type the writer app has in Fit. */
    private static int written(Application app, DataType type, String writer) {
        DataReadResponse read = Fitness.getHistoryClient(app, null).readData(new DataReadRequest.Builder()
                .read(type).setTimeRange(0, Long.MAX_VALUE, TimeUnit.MILLISECONDS).build()).getResult();
        int count = 0;
        for (DataSet dataSet : read.getDataSets()) {
            if (writer.equals(dataSet.getDataSource().getAppPackageName())) count += dataSet.getDataPoints().size();
        }
        return count;
    }

    private static DataSource source(String app, DataType type) {
        return new DataSource.Builder().setAppPackageName(app).setDataType(type).setType(DataSource.TYPE_RAW).build();
    }
}
