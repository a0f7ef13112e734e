/*
 * A circular geofence made of a PlacerLocation centre and a radius in meters, with the radius
 * never stored below 100. The constructor rejects a null location and then sends the radius
 * through setRadius, so the floor applies both at creation and on later changes. fromJson reads
 * the "loc" and "radius" keys, while getJSONObj writes the same keys back. fromJson logs any
 * construction failure and returns null.
 */
package com.talsanix.client.entities;

import app.util.StringUtils;
import text.StringBuilders;
import com.talsanix.client.PlacerLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class PLGeofenceCircle {
    private double radius;
    private PlacerLocation loc;

    public PLGeofenceCircle(PlacerLocation loc, double radiusMeter) throws Exception {
        if (loc == null) {
            throw new Exception("PLGeofenceCircle: loc is null returning null");
        }
        this.loc = loc;
        // The radius goes through setRadius so the 100 meter minimum also applies at construction.
        setRadius(radiusMeter);
    }

    public PlacerLocation getLoc() {
        return loc;
    }

    public void setLoc(PlacerLocation loc) {
        this.loc = loc;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radiusMeter) {
        // Any value under 100 is raised to 100, for example 50 becomes 100 while 250 stays 250.
        if (radiusMeter < 100.0) {
            PlacerLogger.d("PLGeofenceCircle: fromJson: radius is smaller then 100 meter , setting minimum value (100m)");
            radiusMeter = 100.0;
        }

        radius = radiusMeter;
    }

    public static PLGeofenceCircle fromJson(JSONObject geofenceCircleObj) {
        if (geofenceCircleObj == null) {
            return null;
        }
        PlacerLocation loc = new PlacerLocation(geofenceCircleObj.optJSONObject("loc"));
        // A missing radius reads as 0, which setRadius then raises to 100.
        double radius = geofenceCircleObj.optDouble("radius", 0);
        if (radius == 0) {
            PlacerLogger.d("PLGeofenceCircle: fromJson: radius is missing , setting default value (100m)");
        }

        PLGeofenceCircle newInstance = null;

        // Construction exceptions are logged and not rethrown, so callers get null on failure.
        try {
            newInstance = new PLGeofenceCircle(loc, radius);
        } catch (Exception e) {
            StringUtils.logException(e, StringBuilders.of("PLGeofenceCircle: fromJson: exception: "));
        }

        return newInstance;
    }

    public JSONObject getJSONObj() throws JSONException {
        JSONObject geofenceCircleObj = new JSONObject();
        // putOpt skips null values, so a null loc JSON leaves the "loc" key out.
        geofenceCircleObj.putOpt("loc", loc.getJSONObj());
        geofenceCircleObj.putOpt("radius", radius);

        return geofenceCircleObj;
    }
}
