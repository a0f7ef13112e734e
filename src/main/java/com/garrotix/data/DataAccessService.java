/*
 * Copies the app database to a temporary file on the IntentService worker thread. It returns the
 * copy's path through the ResultReceiver found in the intent's "Receiver" extra, with result code
 * 0 and the path under "DatabasePath".
 */
package com.garrotix.data;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import app.insulin.PreferenceHelper;
import com.garrotix.db.DatabaseBackupHelper;

public class DataAccessService extends IntentService  {

    public DataAccessService() {
        super("DataAccessService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        String DBName = "GarroTix.db";
        String tempName = "UPGR_DA.BAK";

        // Make a temp copy of the database
        final String dbPath = DatabaseBackupHelper.copyDatabase(getBaseContext(), DBName, tempName, PreferenceHelper.dbOption);

        try {
            final ResultReceiver receiver = workIntent.getParcelableExtra("Receiver");
            Bundle bundle = new Bundle();
            bundle.putCharSequence ("DatabasePath", dbPath);
            receiver.send(0, bundle);
        } catch (Exception e) {
            // Any failure here is rethrown unchecked, including a missing receiver extra, which
            // fails on the send call.
            throw new RuntimeException(e);
        }
    }
}
