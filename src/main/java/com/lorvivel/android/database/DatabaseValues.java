package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;

/**
 * Builds a row of the SDK's "device_values" table: a named value of the device, how it was
 * collected (continuous or on change) and when.
 */
public final class DatabaseValues {

    private DatabaseValues() {
    }

    public static ContentValues create(Context context, String name, String value, String source) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        values.put("source", source);
        values.put("timestamp", System.currentTimeMillis());
        return values;
    }
}
