package com.lorvivel.wtf;

import android.location.Location;
import android.os.PersistableBundle;

/**
 * A location fix carried in a job's extras (a PersistableBundle holds no Parcelable): provider,
 * position, accuracy and time.
 */
public final class PersistableLocation {

    public String provider;
    public double latitude;
    public double longitude;
    public double accuracy;
    public long time;

    public static PersistableLocation fromBundle(PersistableBundle bundle) {
        PersistableLocation location = new PersistableLocation();
        location.provider = bundle.getString("provider");
        location.latitude = bundle.getDouble("latitude");
        location.longitude = bundle.getDouble("longitude");
        location.accuracy = bundle.getDouble("accuracy");
        location.time = bundle.getLong("time");
        return location;
    }

    public Location toLocation() {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy((float) accuracy);
        location.setTime(time);
        return location;
    }
}
