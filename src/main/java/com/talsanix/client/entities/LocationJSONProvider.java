/*
 * Converts an android Location to and from a flat JSON object keyed mProvider, mLat, mLon,
 * mAccuracy, mTime, mSpeed and mBearing; the two static methods use the same key names.
 */
package com.talsanix.client.entities;

import android.location.Location;

import com.talsanix.utils.JsonOptionals;

import org.json.JSONObject;

public final class LocationJSONProvider {

	// - forbid instantiation
	private LocationJSONProvider() {
	}

	public static Location deserialize(JSONObject raw_location) {

		if (raw_location == null) {
			return null;
		}

		// - build up the location object with all mandatory fields
		String provider = raw_location.optString("mProvider", null);
		// The provider is the one required key, since a Location cannot be constructed without it,
		// so null is returned.
		if (provider == null) {
			return null;
		}

		Location location = new Location(provider);
		location.setLatitude(raw_location.optDouble("mLat"));
		location.setLongitude(raw_location.optDouble("mLon"));

		// - set optionals
		location.setAccuracy(JsonOptionals.getFloat(raw_location, "mAccuracy", null));
		location.setTime(raw_location.optLong("mTime"));
		location.setSpeed(JsonOptionals.getFloat(raw_location, "mSpeed", null));
		location.setBearing(JsonOptionals.getFloat(raw_location, "mBearing", null));

		return location;
	}

	public static JSONObject serialize(Location location) {

		if (location == null) {
			return null;
		}

		// Any exception while filling the object leaves retval null, so callers get null rather
		// than a partial object.
		JSONObject retval = null;
		try {
			final JSONObject raw_location = new JSONObject();

			raw_location.putOpt("mProvider", location.getProvider());
			raw_location.putOpt("mLat", location.getLatitude());
			raw_location.putOpt("mLon", location.getLongitude());
			// Accuracy, speed and bearing are stored as strings of their float values, not as
			// numbers.
			raw_location.putOpt("mAccuracy", String.valueOf(location.getAccuracy()));
			raw_location.putOpt("mTime", location.getTime());
			raw_location.putOpt("mSpeed", String.valueOf(location.getSpeed()));
			raw_location.putOpt("mBearing", String.valueOf(location.getBearing()));

			retval = raw_location;
		} catch (Exception e) {
		}

		return retval;
	}
}
