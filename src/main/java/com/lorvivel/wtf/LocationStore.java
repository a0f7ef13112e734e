package com.lorvivel.wtf;

import android.content.Context;
import android.location.Location;

/**
 * Holds the newest location fix of the process; an older fix does not replace a newer one.
 */
public final class LocationStore {

    private static LocationStore instance;

    public Location location;

    private LocationStore() {
    }

    public static synchronized LocationStore getInstance(Context context) {
        if (instance == null) {
            instance = new LocationStore();
        }
        return instance;
    }

    public synchronized void update(Location newLocation) {
        if (location == null || newLocation.getTime() >= location.getTime()) {
            location = newLocation;
        }
    }
}
