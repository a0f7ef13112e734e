package com.garrotix.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;

import app.database.EntryStore;
import app.database.LogEntry;
import app.insulin.PreferenceHelper;
import com.garrotix.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Another app starts the exported data access service with a result receiver and gets back the
 * path of a copy of the diary database holding the entries logged.
 */
@RunWith(RobolectricTestRunner.class)
public class DataAccessServiceTest {

    @Test
    public void startedServiceHandsBackACopyOfTheDatabase() throws Exception {
        StartApp.prepareDevice();
        Context app = RuntimeEnvironment.getApplication();
        PreferenceHelper.initialize(app, true);
        for (int i = 0; i < 2; i++) {
            LogEntry entry = new LogEntry(System.currentTimeMillis() - i * 3600000L);
            entry.glucose = 6 + i;
            EntryStore.getInstance(app).saveEntry(entry);
        }
        BlockingQueue<Bundle> results = new ArrayBlockingQueue<>(1);
        Intent intent = new Intent().setClassName(app.getPackageName(), DataAccessService.class.getName())
                .putExtra("Receiver", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        results.add(resultData);
                    }
                });
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        assertTrue(info.serviceInfo.exported);

        Robolectric.buildService(DataAccessService.class, intent).create().startCommand(0, 1);
        Bundle result = results.poll(10, TimeUnit.SECONDS);

        String path = result.getCharSequence("DatabasePath").toString();
        try (SQLiteDatabase copy = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor rows = copy.rawQuery("SELECT glucose FROM entries_table", null)) {
            assertEquals(2, rows.getCount());
        }
    }
}
