package com.lorvivel.wtf;

import android.content.Context;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.DatabaseValues;
import com.lorvivel.android.utils.ValueWriter;

import org.json.JSONObject;

/**
 * Reports one reading of a device sensor (pressure, temperatures) to the SDK: it is stored as a
 * device value, named by the sensor, for the next sync.
 */
public final class SensorDataReporter {

    private SensorDataReporter() {
    }

    /** Kept for the callers, which call it before each report; the reporter keeps no state. */
    public static void initialize() {
    }

    /** Stores the reading, e.g. ("pressure", {"pressure":1013.2}), as a device value. */
    public static void report(String sensor, JSONObject data, Context context) {
        ValueWriter.write(context, DatabaseValues.create(context, sensor, data.toString(), Consts.Source.onChange.name()));
    }
}
