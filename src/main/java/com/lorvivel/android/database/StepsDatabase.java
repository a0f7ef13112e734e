package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;

import com.lorvivel.wtf.ContentUriBuilder;

/**
 * The SDK's step log, table "steps": the steps counted in each minute, with the sensor's accuracy
 * and who counted them.
 */
public final class StepsDatabase {

    private static final StepsDatabase INSTANCE = new StepsDatabase();

    private StepsDatabase() {
    }

    public static StepsDatabase getInstance() {
        return INSTANCE;
    }

    /** Adds a row for the minute starting at minuteStart (ms). */
    public void saveSteps(Context context, long minuteStart, int steps, int accuracy, String source) {
        ContentValues values = new ContentValues();
        values.put("timestamp", minuteStart);
        values.put("steps", steps);
        values.put("accuracy", accuracy);
        values.put("source", source);
        context.getContentResolver().insert(ContentUriBuilder.buildTableUri(context, "steps", null, null, null), values);
    }
}
