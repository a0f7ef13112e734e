package com.lorvivel.android.statealert;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.lorvivel.android.utils.Logger;

/**
 * Looks over the device's sensors the SDK collects from and reports those switched off.
 */
public final class SensorsManager {

    private static final SensorsManager INSTANCE = new SensorsManager();

    private SensorsManager() {
    }

    public static SensorsManager getInstance() {
        return INSTANCE;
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
