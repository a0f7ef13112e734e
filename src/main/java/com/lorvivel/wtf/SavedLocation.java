package com.lorvivel.wtf;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location fix as the SDK saves it (the last known location): position, accuracy, time and
 * provider, kept as JSON.
 */
public final class SavedLocation {

    public double latitude;
    public double longitude;
    public float accuracy;
    public long time;
    public String provider;

    public static SavedLocation fromLocation(Location location) {
        SavedLocation saved = new SavedLocation();
        saved.latitude = location.getLatitude();
        saved.longitude = location.getLongitude();
        saved.accuracy = location.getAccuracy();
        saved.time = location.getTime();
        saved.provider = location.getProvider();
        return saved;
    }

    public static SavedLocation fromJson(JSONObject json) throws JSONException {
        SavedLocation saved = new SavedLocation();
        saved.latitude = json.getDouble("latitude");
        saved.longitude = json.getDouble("longitude");
        saved.accuracy = (float) json.optDouble("accuracy", 0);
        saved.time = json.optLong("time");
        saved.provider = json.optString("provider", null);
        return saved;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            json.put("accuracy", accuracy);
            json.put("time", time);
            json.put("provider", provider);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
