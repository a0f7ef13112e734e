/*
 * Holds the state of one glucose sensor and persists it as a single Gson JSON string in shared
 * preferences under PREF_CGM_SENSOR. load reads that string, or starts from a blank sensor when
 * none is stored. When the start time is set and getSensorRemainingTime has run out, load marks
 * the sensor STATE_EXPIRED, but only while its state is STATE_OK or
 * STATE_CONNECTED_TO_TRANSMITTER. updateState runs load, overwrites state, then saves, so each
 * state change rewrites the whole stored object.
 */
package com.garrotix.comm.dto.cgm;

import app.prefs.TaggedHolder;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import app.prefs.PrefsHelper;

import java.util.Calendar;

public class CGMSensor {

    /**
     * State codes kept in the state field, numbered 0 to 9; 0 is the default for a new sensor.
     */
    public static final int STATE_OK = 0;
    public static final int STATE_EXPIRED = 1;
    public static final int STATE_DISCONNECTED_FROM_TRANSMITTER = 2;
    public static final int STATE_CONNECTED_TO_TRANSMITTER = 3;
    public static final int STATE_TRANSMITTER_NOT_READY = 4;
    public static final int STATE_TRANSMITTER_BATTERY_LOW = 5;
    public static final int STATE_SENSOR_NOT_READY = 6;
    public static final int STATE_SENSOR_NOT_YET_STARTED = 7;
    public static final int STATE_SENSOR_FAILED = 8;
    public static final int STATE_SENSOR_STARTING = 9;

    public String id;
    public int state = 0;
    public String type = "Libre";

    public long startTime;

    public CGMSensor() {}

    public CGMSensor(String id, String type, long startTime, int state) {
        this.id = id;
        this.type = type;
        this.startTime = startTime;
        this.state = state;

        // A start time of 0 means no start is recorded, so such a sensor is forced to STATE_OK
        // whatever state was passed in. A set start time whose lifetime has run out forces
        // STATE_EXPIRED instead.
        if (startTime > 0 && getSensorRemainingTime() <= 0) {
            this.state = STATE_EXPIRED;
        } else if (startTime == 0) {
            this.state = STATE_OK;
        }
    }

    /**
     * Measures the time from startTime to now with seconds and milliseconds zeroed, so the result
     * only changes in whole minutes. It turns negative once that time exceeds the lifetime
     * constant. With startTime 0 it is the lifetime minus the current epoch time, which is why
     * callers check startTime > 0 first.
     */
    public long getSensorRemainingTime() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // sensor lifetime in milliseconds
        return 1206600000L - (c.getTimeInMillis() - startTime);
    }

    static final String PREF_CGM_SENSOR = "PREF_CGM_SENSOR";

    public static CGMSensor load(Context context) {
        String json = PreferenceManager.getDefaultSharedPreferences(context).getString("" + PREF_CGM_SENSOR, null);

        CGMSensor sensor;
        if (json != null) {
            Gson gson = new Gson();
            sensor = gson.fromJson(json, CGMSensor.class);

        } else {
            sensor = new CGMSensor();
        }

        if (sensor.startTime > 0 && sensor.getSensorRemainingTime() <= 0) {
            // Other states, such as disconnected or failed, are kept even after expiry, so a
            // stored fault state is not replaced by STATE_EXPIRED.
            if (sensor.state == STATE_OK || sensor.state == STATE_CONNECTED_TO_TRANSMITTER) {
                sensor.state = STATE_EXPIRED;
            }
        }

        return sensor;
    }

    public static CGMSensor updateState(Context context, int state) {
        // load may already have switched the state to STATE_EXPIRED; the state passed in then
        // replaces it before saving.
        CGMSensor sensor = load(context);
        sensor.state = state;
        sensor.save(context);
        return sensor;
    }

    public void save(Context context) {
        Gson gson = new Gson();
        TaggedHolder editor = PrefsHelper.edit(context);
        editor.putStringIfEnabled(PREF_CGM_SENSOR, gson.toJson(this), true);
        editor.commitEdits();
    }
}
