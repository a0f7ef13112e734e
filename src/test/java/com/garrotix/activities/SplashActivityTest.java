package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.garrotix.StartApp;

import app.database.EntryStore;
import app.insulin.PreferenceHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The program's start: the launcher routes a first run to the disclaimer screen; after an update
 * it repairs the food diary and upgrades a diary of the first version whole.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void firstRunRoutesToDisclaimer() throws Exception {
        StartApp.prepareDevice();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        StartApp.settle(splash);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void updateGivesEachOrphanServingItsOwnId() throws Exception {
        StartApp.prepareDevice();
        PreferenceHelper.appContext = null;
        EntryStore.instance = null;
        StartApp.setUp(0);
        Context app = RuntimeEnvironment.getApplication();
        EntryStore store = EntryStore.getInstance(app);
        store.ensureOpen();
        for (String name : new String[] {"cup", "slice"}) {
            ContentValues serving = new ContentValues();
            serving.put("food_input_id", 7);
            serving.put("serving_input_id", 0);
            serving.put("date_created", 1);
            serving.put("serving", name);
            store.database.insert("serving", null, serving);
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("PREVIOUS_VERSION", 179).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        StartApp.settle(splash);

        Cursor rows = store.database.rawQuery("SELECT serving_input_id FROM serving WHERE food_input_id=7", null);
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        long first = rows.getLong(0);
        rows.moveToNext();
        long second = rows.getLong(0);
        rows.close();
        assertTrue(first < 0 && second < 0 && first != second);
    }

    @Test
    public void diaryOfTheFirstVersionIsUpgradedWhole() throws Exception {
        StartApp.prepareDevice();
        Context app = RuntimeEnvironment.getApplication();
        EntryStore.instance = null;
        File file = app.getDatabasePath("GarroTix.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE entries_table( _id INTEGER PRIMARY KEY, entry_datetime INTEGER, timestamp INTEGER,"
                + " deleted INTEGER, glucose REAL, carbs REAL, bolus REAL, basal REAL, bolus_insulin INTEGER,"
                + " basal_insulin INTEGER, weight REAL, carb_ratio REAL, insulin_sensitivity REAL, category INTEGER,"
                + " notes TEXT, is_sensor INTEGER)");
        old.execSQL("INSERT INTO entries_table (entry_datetime, timestamp, glucose, notes, is_sensor)"
                + " VALUES (1600000000000, 1600000000000, 6.5, 'before the update', 0)");
        old.setVersion(1);
        old.close();

        EntryStore store = EntryStore.getInstance(app);
        store.ensureOpen();
        assertEquals(18, store.database.getVersion());
        // Every step ran: the entry kept its values and got its input id from step 14.
        Cursor entry = store.database.rawQuery("SELECT glucose, notes, input_id FROM entries_table", null);
        assertTrue(entry.moveToFirst());
        assertEquals(6.5, entry.getDouble(0), 0.001);
        assertEquals("before the update", entry.getString(1));
        assertEquals(1600000000000L, entry.getLong(2));
        entry.close();
        Cursor profile = store.database.rawQuery("SELECT diga, two_factor_authentication, flags FROM user_profile_table", null);
        profile.close();
    }
}
