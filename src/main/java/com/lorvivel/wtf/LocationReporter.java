package com.lorvivel.wtf;

import android.content.Context;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.DatabaseValues;
import com.lorvivel.android.utils.ValueWriter;

/**
 * Reports the device's accurate fixes to the SDK: each is stored as the device value "location"
 * ("latitude,longitude") for the next sync.
 */
public final class LocationReporter {

    private static final LocationReporter INSTANCE = new LocationReporter();

    private LocationReporter() {
    }

    public static LocationReporter getInstance() {
        return INSTANCE;
    }

    public void reportLocation(Context context, double latitude, double longitude) {
        ValueWriter.write(context, DatabaseValues.create(context, "location", latitude + "," + longitude, Consts.Source.onChange.name()));
    }
}
