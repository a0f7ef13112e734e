package com.lorvivel.wtf;

/**
 * A place of the user's that the SDK knows, by its id and position.
 */
public class GeoPlace {

    public String id;
    public double latitude;
    public double longitude;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
