package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;

import com.lorvivel.wtf.ContentUriBuilder;

/**
 * The SDK's log of the device's location fixes, table "locations_logging": each fix's position,
 * accuracy, time and where it came from.
 */
public final class LocationsLoggingTableHandler extends BaseTableHandler {

    private static final LocationsLoggingTableHandler INSTANCE = new LocationsLoggingTableHandler();

    /** Where a fix came from; the location update's "LOCATION_UPDATE_SOURCE" extra is its ordinal. */
    public enum LocationSource {
        none
    }

    private LocationsLoggingTableHandler() {
    }

    public static LocationsLoggingTableHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public String getTableName() {
        return "locations_logging";
    }

    @Override
    public Priority getPriority() {
        return Priority.MEDIUM;
    }

    /** Adds the fix as a row. */
    public void insertLocation(Context context, Location location, LocationSource source) {
        ContentValues values = new ContentValues();
        values.put("latitude", location.getLatitude());
        values.put("longitude", location.getLongitude());
        values.put("accuracy", location.getAccuracy());
        values.put("timestamp", location.getTime());
        values.put("source", source.name());
        context.getContentResolver().insert(ContentUriBuilder.buildTableUri(context, getTableName(), null, null, null), values);
    }
}
