/*
 * Extends Location with a serial number and a session serial number kept in the extras Bundle,
 * plus a binary form and a JSON form. toByteArray writes an identifier and a version before the
 * standard Location parcel, and makeLocationFromByteArray checks both before reading it back, so
 * bytes round-trip only through this pair. The Parcelable CREATOR reads a plain Location with no
 * header, matching writeToParcel. toJson and toString share one static date formatter, guarded by
 * a lock.
 */
package com.talsanix.client.entities;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;

import com.talsanix.client.PlacerLogger;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationJson extends Location {

	// -- consts
	private static final String TAG = "LocationJson";

	// - extras key names
	private static final String EXTRAS_RUNNING_SERIAL_NUMBER = "serial_num";
	private static final String EXTRAS_SESSION_SERIAL_NUMBER = "session_serial_num";
	private static final String EXTRAS_WORKSPACE = "workspace";
	private static final String EXTRAS_WIFI_ACTIVE_NETWORK = "wifi_active_network";
	private static final String EXTRAS_WIFI_SCAN_RESULTS = "wifi_networks_scan";
	private static final String EXTRAS_PLACER_VERSION = "sdk_version";

	private static final int LOCATION_DATA_VERSION = 1;
	/**
	 * These two ints are written before the parcel data; a mismatch on reading means the bytes are
	 * not in this format, and null is returned.
	 */
	private static final int LOCATION_DATA_IDENTIFIER = 0x11223344;

	/**
	 * SimpleDateFormat is not thread-safe, so every use of this shared instance is inside a
	 * synchronized block on it.
	 */
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat mDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

	// - utils
	private Bundle getExtrasExt() {
		// Returns the existing extras or a fresh Bundle, so getters never see null. Setters must
		// call setExtras, because a fresh Bundle is not attached to the location.
		Bundle localBundle = getExtras();
		if (localBundle == null) {
			localBundle = new Bundle();
		}
		return localBundle;
	}

	// Static functions
	public static LocationJson makeLocationFromByteArray(byte[] byteArray) {

		Parcel parcel = Parcel.obtain();
		try {
			// A null array throws NullPointerException here, and the catch turns it into a null
			// result; the parcel is recycled on every path.
			parcel.unmarshall(byteArray, 0, byteArray.length);
			parcel.setDataPosition(0);
			return makeLocationFromParcel(parcel);
		} catch (RuntimeException e) {
			PlacerLogger.e(TAG, "Failed to read location object!");
			e.printStackTrace();
			return null;
		} finally {
			parcel.recycle();
		}
	}

	private static LocationJson makeLocationFromParcel(Parcel parcel) {

		try {
			// The identifier is read first and the version only if the identifier matched, the
			// same order toByteArray writes them.
			if (parcel.readInt() != LOCATION_DATA_IDENTIFIER) {
				PlacerLogger.e(TAG, "Invalid location data ID!");
				return null;
			} else if (parcel.readInt() != LOCATION_DATA_VERSION) {
				PlacerLogger.e(TAG, "Invalid location data version!");
				return null;
			}

			Location location = Location.CREATOR.createFromParcel(parcel);

			return new LocationJson(location);
		} catch (RuntimeException e) {
			PlacerLogger.e(TAG, "Failed to read location object!");
			e.printStackTrace();
			return null;
		}
	}

	public static final Creator<LocationJson> CREATOR = new Creator<LocationJson>() {

		@Override
		public LocationJson createFromParcel(Parcel source) {

			// Reads the plain Location data written by writeToParcel, which has no header.
			LocationJson location = new LocationJson(Location.CREATOR.createFromParcel(source));

			return location;
		}

		@Override
		public LocationJson[] newArray(int size) {
			return new LocationJson[size];
		}
	};

	// Object functions
	public LocationJson(Location l) {
		super(l);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getSerialNumber() {

		Bundle localBundle = getExtrasExt();
		// Bundle.getInt returns 0 when the key was never set.
		return localBundle.getInt(EXTRAS_RUNNING_SERIAL_NUMBER);
	}

	public int getSessionSerialNumber() {

		Bundle localBundle = getExtrasExt();
		return localBundle.getInt(EXTRAS_SESSION_SERIAL_NUMBER);
	}

	public void setSerialNumber(int serial_num) {

		Bundle localBundle = getExtrasExt();
		localBundle.putInt(EXTRAS_RUNNING_SERIAL_NUMBER, serial_num);
		setExtras(localBundle);
	}

	public void setSessionSerialNumber(int session_serial_num) {

		Bundle localBundle = getExtrasExt();
		localBundle.putInt(EXTRAS_SESSION_SERIAL_NUMBER, session_serial_num);
		setExtras(localBundle);
	}

	public byte[] toByteArray() {

		Parcel localParcel = Parcel.obtain();
		// The two header ints must come before the Location data, because makeLocationFromParcel
		// expects exactly this layout.
		localParcel.writeInt(LOCATION_DATA_IDENTIFIER);
		localParcel.writeInt(LOCATION_DATA_VERSION);
		writeToParcel(localParcel, 0);

		byte[] data = localParcel.marshall();
		localParcel.recycle();
		return data;
	}

	public JSONObject toJson() {

		// Creates a JSON object from a location object
		final JSONObject json_location = new JSONObject();
		final JSONObject loc = new JSONObject();

		try {
			json_location.put("provider", getProvider());
			synchronized (mDateFormatter) {
				// The pattern gives milliseconds and a numeric zone offset such as +0000.
				json_location.put("time", mDateFormatter.format(getTime()));
			}
			if (hasAccuracy()) {
				json_location.put("accuracy", getAccuracy());
			}
			if (hasBearing()) {
				json_location.put("course", getBearing());
			}
			if (hasSpeed()) {
				json_location.put("speed", getSpeed());
			}
			if (hasAltitude()) {
				json_location.put("altitude", getAltitude());
			}

			// Coordinates go in a nested "loc" object under the keys "long" and "lat".
			loc.put("long", getLongitude());
			loc.put("lat", getLatitude());
			json_location.put("loc", loc);

			// Add the bundle's extras
			Bundle bundle = getExtras();
			if (bundle != null) {
				String strValue = bundle.getString(EXTRAS_WIFI_ACTIVE_NETWORK);
				if (strValue != null) {
					json_location.put(EXTRAS_WIFI_ACTIVE_NETWORK, strValue);
				}

				strValue = bundle.getString(EXTRAS_WIFI_SCAN_RESULTS);
				if (strValue != null) {
					json_location.put(EXTRAS_WIFI_SCAN_RESULTS, strValue);
				}

				// debug_string, followed by ", enterStatic=true" when enter_static_mode is true,
				// becomes workspace.debug_info. For example, "gps" with the flag set gives "gps,
				// enterStatic=true". Nothing is added when the result is empty.
				String debugString = "";

				if (bundle.containsKey("debug_string")) {
					debugString = bundle.getString("debug_string");
				}

				if (bundle.containsKey("enter_static_mode") && bundle.getBoolean("enter_static_mode")) {
					debugString += ", enterStatic=true";
				}

				if (!TextUtils.isEmpty(debugString)) {

					JSONObject workspace = new JSONObject();
					workspace.put("debug_info", debugString);
					json_location.put(EXTRAS_WORKSPACE, workspace);
				}

				// is_static and is_interactive are written only when true, while is_flight is
				// copied as an int whenever the key exists.
				if (bundle.getBoolean("is_static", false)) {
					json_location.put("is_static", true);
				}
				if (bundle.containsKey("is_flight")) {
					json_location.put("is_flight", bundle.getInt("is_flight", 0));
				}
				if (bundle.getBoolean("is_interactive", false)) {
					json_location.put("is_interactive", true);
				}
			}
		} catch (JSONException e) {
			PlacerLogger.e(TAG, "Failed to create JSON from location object");
			return null;
		}

		return json_location;
	}

	@Override
	public String toString() {

		String timeStamp;
		synchronized (mDateFormatter) {
			timeStamp = mDateFormatter.format(getTime());
		}
		return String.format("[Serial: %d, Time: %s, lng: %f, lat: %f, accuracy: %f, provider: %s]",
				getSerialNumber(),
				timeStamp,
				getLongitude(),
				getLatitude(),
				getAccuracy(),
				getProvider());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes only the Location data; the identifier and version header is added by
		// toByteArray, not here.
		super.writeToParcel(dest, flags);
	}

}
