package com.lorvivel.android.statealert;

import android.provider.Settings;

/**
 * The sensors the SDK needs switched on, and the system settings screen that switches each on.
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
}
