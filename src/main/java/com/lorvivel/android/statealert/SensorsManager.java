package com.lorvivel.android.statealert;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import com.lorvivel.android.utils.Logger;

/**
 * The sensors the SDK needs switched on, the system settings screen that switches each on, and a
 * look over them that reports those switched off.
 */
public final class SensorsManager {

    public static final int SENSOR_LOCATION = 0;
    public static final int SENSOR_WIFI = 1;
    public static final int SENSOR_BLUETOOTH = 2;

    private static final SensorsManager INSTANCE = new SensorsManager();

    private SensorsManager() {
    }

    public static SensorsManager getInstance() {
        return INSTANCE;
    }

    /** The settings action of the sensor; null for an unknown one. */
    public String getSensorAction(int sensor) {
        switch (sensor) {
            case SENSOR_LOCATION:
                return Settings.ACTION_LOCATION_SOURCE_SETTINGS;
            case SENSOR_WIFI:
                return Settings.ACTION_WIFI_SETTINGS;
            case SENSOR_BLUETOOTH:
                return Settings.ACTION_BLUETOOTH_SETTINGS;
            default:
                return null;
        }
    }

    /** Logs each sensor the SDK needs that is off: location, and a missing fine location permission. */
    public void notifyDisabledSensors(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Logger.log(context, Logger.Level.WARNING, Logger.Category.SERVICE, Logger.Type.SENSOR,
                    "SensorsManager", "notifyDisabledSensors()", "location is off");
        }
        if (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Logger.log(context, Logger.Level.WARNING, Logger.Category.SERVICE, Logger.Type.SENSOR,
                    "SensorsManager", "notifyDisabledSensors()", "fine location not granted");
        }
    }
}
