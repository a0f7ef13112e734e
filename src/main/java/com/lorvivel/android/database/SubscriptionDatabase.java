package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvivel.wtf.DatabaseInitializer;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's event subscriptions as the SDK keeps them on the device, in the table "subscriptions"
 * of the SDK's database "lorvivel_db.db", which {@link DatabaseInitializer} keeps open.
 */
public final class SubscriptionDatabase {

    private static final SubscriptionDatabase INSTANCE = new SubscriptionDatabase();

    private SubscriptionDatabase() {
    }

    public static SubscriptionDatabase getInstance() {
        return INSTANCE;
    }

    /** The identifiers the app subscribed to the event under. */
    public synchronized List<String> getIdentifiers(Context context, String eventName, String appUid) {
        List<String> identifiers = new ArrayList<>();
        try (Cursor cursor = DatabaseInitializer.get(context).rawQuery(
                "SELECT identifier FROM subscriptions WHERE event_name = ? AND app_uid = ?",
                new String[]{eventName, String.valueOf(appUid)})) {
            while (cursor.moveToNext()) {
                identifiers.add(cursor.getString(0));
            }
        }
        return identifiers;
    }

    /** Keeps a subscription the server took. */
    public synchronized void add(Context context, String identifier, String eventName, String appUid) {
        ContentValues values = new ContentValues();
        values.put("identifier", identifier);
        values.put("event_name", eventName);
        values.put("app_uid", String.valueOf(appUid));
        DatabaseInitializer.get(context).insertWithOnConflict("subscriptions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Drops a subscription the server removed. */
    public synchronized void remove(Context context, String identifier, String appUid) {
        DatabaseInitializer.get(context).delete("subscriptions", "identifier = ? AND app_uid = ?",
                new String[]{identifier, String.valueOf(appUid)});
    }
}
