/*
 * Wraps one monitor reading (a JSON value) with its timestamp, monitor type, session and per-item
 * serial numbers and an internal key. toJson renders it as type name, formatted time, both serials
 * and the value. The constructor rejects a missing type and any type without a handler class.
 */
package com.talsanix.client.entities;

import com.talsanix.client.PlacerConstants;
import com.talsanix.client.PlacerException;
import com.talsanix.client.PlacerLogger;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitorJsonEnvelope {
    public static final int UNDEFINED_SERIAL = -1;

    /**
     * SimpleDateFormat keeps mutable state, so this single shared instance is only used inside a
     * lock on itself. The pattern prints milliseconds and a numeric zone offset in the device's
     * default zone.
     */
    private static SimpleDateFormat mDateFormatter =
	new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    private JSONObject mValue;
    private long      mTimestamp;
    private MonitorType mType;
    private int       mSessionSerial;
    private int       mSerial;

    /**
     * Internal id of the monitor, returned by getInternalId()
     */
    private String mKey;


    /**
     * Both serials start at UNDEFINED_SERIAL and the key is null; the session serial should be set
     * before toJson, or an error is logged and -1 is written.
     */
    public MonitorJsonEnvelope(long time, MonitorType type, JSONObject value) {
        this(time, type, value, UNDEFINED_SERIAL, UNDEFINED_SERIAL, null);
    }

    public MonitorJsonEnvelope(long time, MonitorType type, JSONObject value, int session_serial, int serial, String key) {
	if (type == null) {
	    throw new PlacerException("Cannot add a monitor without a type");
	}

	mTimestamp = time;
	mType = type;
	mValue = value;
	mSessionSerial = session_serial;
	mSerial = serial;
	mKey = key;

	// This throws NullPointerException after the fields are assigned, for types declared without a
	// handler, such as MediaFiles, PushRecived and PushConsumed.
	Objects.requireNonNull(type.getHandler());
    }

    public String getInternalId() {
	return mKey;
    }

    public MonitorType getMonitorType(){
        return mType;   
    }

    public int getSerialNumber() {
	return mSerial;
    }

    public int getSessionSerialNumber() {
        return mSessionSerial;
    }

    public long getTime() {
        return mTimestamp;
    }

    public JSONObject getValue() {
	return mValue;
    }

    public void setSerialNumber(int serial) {
	mSerial = serial;
    }

    public void setSessionSerialNumber(int serial) {
        mSessionSerial = serial;
    }

    public void setTime(long time){
	mTimestamp = time;
    }

    public JSONObject toJson() {
        JSONObject ret = new JSONObject();

	// Check that the session serial number is set
	if (mSessionSerial == UNDEFINED_SERIAL) {
	    PlacerLogger.e("ERROR ERROR ERROR ERROR ERROR - empty serial");
	}

        try {
            ret.put("type", mType.getName());
            String time;
            synchronized (mDateFormatter) {
                time = mDateFormatter.format(mTimestamp);
            }
            ret.put("time", time);
            ret.put("serial", mSerial);
            ret.put("session_serial", mSessionSerial);
            // org.json drops the key when the value is null, so the envelope then has no value
            // entry.
            ret.put("value", mValue);

            return ret;
        } catch (JSONException e) {
            PlacerLogger.e(PlacerConstants.LOG_TAG, "Failed to create JSON envelope for monitor object");
            e.printStackTrace();
        }

        // Null is returned only when a put fails.
        return null;
    }
}
