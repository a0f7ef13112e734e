package com.lorvivel.wtf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the SDK's database "lorvivel_db.db" for its provider and the app's subscriptions, and
 * creates its tables.
 */
public final class DatabaseInitializer {

    private static SQLiteOpenHelper helper;

    private DatabaseInitializer() {
    }

    /** Makes the database's helper once; the provider opens it through {@link #get}. */
    public static synchronized void initialize(Context context) {
        if (helper == null) {
            helper = new SQLiteOpenHelper(context.getApplicationContext(), "lorvivel_db.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE IF NOT EXISTS capabilities (lorvivel_id TEXT PRIMARY KEY, name TEXT,"
                            + " column_display_name TEXT, column_description TEXT, image_ur TEXT)");
                    db.execSQL("CREATE TABLE IF NOT EXISTS device_values (name TEXT, value TEXT, source TEXT, timestamp INTEGER)");
                    db.execSQL("CREATE TABLE IF NOT EXISTS locations_logging (id INTEGER PRIMARY KEY AUTOINCREMENT, latitude REAL,"
                            + " longitude REAL, accuracy REAL, timestamp INTEGER, source TEXT)");
                    db.execSQL("CREATE TABLE IF NOT EXISTS steps (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, steps INTEGER,"
                            + " accuracy INTEGER, source TEXT)");
                }

                /** Subscriptions came later: a file made before them gets their table too. */
                @Override
                public void onOpen(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE IF NOT EXISTS subscriptions (identifier TEXT NOT NULL, event_name TEXT NOT NULL,"
                            + " app_uid TEXT, PRIMARY KEY (identifier, app_uid))");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
    }

    public static synchronized SQLiteDatabase get(Context context) {
        initialize(context);
        return helper.getWritableDatabase();
    }

    /** Closes the database; the next {@link #get} opens it again. */
    public static synchronized void close() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
    }
}
