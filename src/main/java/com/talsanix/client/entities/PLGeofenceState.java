/*
 * A PlacerGeofence that also records when a geofence event happened and its type. Instances come
 * from the constructor or from fromJson, which reads the geofence, "timestamp" and "type" from one
 * flat JSON object. getJSONObj writes those same two keys on top of the parent's JSON. The age
 * checks compare the stored timestamp with the current time in milliseconds, against a 15 minute
 * TTL or one week.
 */
package com.talsanix.client.entities;

import com.talsanix.client.PlacerLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class PLGeofenceState extends PlacerGeofence {
    private static final long GEOFENCE_TTL = 15 * 60 * 1000L; //15 minutes
    public long timestamp;
    public int type;

    public PLGeofenceState(PlacerGeofence geofence, long timestamp, int type) throws Exception {
        // The null check is placed inside the argument because the super call must come first, so
        // a null geofence is rejected before the parent constructor sees it.
        super(checkNotNull(geofence, "PLGeofenceState: geofence cannot be null"));
        this.timestamp = timestamp;
        this.type = type;
    }

    private static <T> T checkNotNull(T nullable, String error) {
        if (nullable == null) {
            // This is an unchecked exception, and fromJson catches it with the rest.
            throw new IllegalArgumentException(error);
        }

        return nullable;
    }

    public static PLGeofenceState fromJson(JSONObject json) {
        if (json == null || json.length() < 1) {
            return null;
        }

        PLGeofenceState state = null;
        try {
            // A missing timestamp or type reads as 0, so a state without a timestamp counts as
            // older than both the TTL and a week.
            state = new PLGeofenceState(PlacerGeofence.fromJson(json), json.optLong("timestamp"), json.optInt("type"));
        } catch (Exception e) {
            PlacerLogger.d("PLGeofenceState: fromJson: Exception");
        }

        return state;
    }

    public boolean ageExceededAWeek() {
        // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, and equality counts as exceeded.
        return ((System.currentTimeMillis() - timestamp) >= 7 * 24 * 60 * 60 * 1000L);
    }

    public boolean exceededTTL() {
        //check if exceeded time limit
        boolean res = ((System.currentTimeMillis() - timestamp) >= GEOFENCE_TTL);
        return res;
    }

    @Override
    public JSONObject getJSONObj() throws JSONException {
        // The parent JSON is extended with the keys that fromJson reads back.
        JSONObject json = super.getJSONObj();
        json.putOpt("timestamp", timestamp);
        json.putOpt("type", type);
        PlacerLogger.d("PLGeofenceState: getJSONObj: " + json.toString());

        return json;
    }

    public int getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
