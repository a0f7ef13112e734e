package com.garrotix.comm.dto.cgm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The CGM calibration points, stored as JSON in the CGM_PREFS preferences.
 */
public class CGMCalibration {
    static final String PREF_CGM_CALIBRATION_POINTS = "CGM_PREF_CALIBRATION_POINTS";

    /** One calibration: the time in millis and the reference glucose (mmol/L). */
    public static class CalibrationPoint {
        public long t;
        public float g;
    }

    /** The stored calibration points, empty when there are none. */
    public static List<CalibrationPoint> getCalibrationPoints(Context context) {
        String json = context.getSharedPreferences("CGM_PREFS", Context.MODE_PRIVATE).getString(PREF_CGM_CALIBRATION_POINTS, null);
        List<CalibrationPoint> points = null;
        if (json != null) {
            points = new Gson().fromJson(json, new TypeToken<ArrayList<CalibrationPoint>>() {}.getType());
        }
        return points != null ? points : new ArrayList<CalibrationPoint>();
    }
}
