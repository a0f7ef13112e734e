package com.garrotix.db;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

import app.ui2.AppUtils;

/**
 * Copies the app's database files.
 */
public final class DatabaseBackupHelper {

    private DatabaseBackupHelper() {
    }

    /**
     * Copies the database dbName to the app file copyName, written with the file mode mode.
     *
     * @return the copy's path, or null when the copy failed
     */
    public static String copyDatabase(Context context, String dbName, String copyName, int mode) {
        try {
            File copy = context.getFileStreamPath(copyName);
            AppUtils.copyStream(new FileInputStream(context.getDatabasePath(dbName)), context.openFileOutput(copyName, mode));
            return copy.getAbsolutePath();
        } catch (Exception e) {
            Log.e("DatabaseBackupHelper", Log.getStackTraceString(e));
            return null;
        }
    }
}
