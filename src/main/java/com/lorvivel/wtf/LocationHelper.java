package com.lorvivel.wtf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.lorvivel.android.utils.Logger;

/**
 * Starts the SDK's location updates once the user granted fine location; each fix goes to the
 * SDK's log.
 */
public final class LocationHelper {

    private static final LocationHelper INSTANCE = new LocationHelper();

    private LocationHelper() {
    }

    public static LocationHelper getInstance() {
        return INSTANCE;
    }

    /** Asks every enabled provider for a fix a minute (or 50 m). */
    @SuppressLint("MissingPermission")
    public static void startLocationUpdates(final Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        final Context appContext = context.getApplicationContext();
        for (String provider : manager.getProviders(true)) {
            manager.requestLocationUpdates(provider, 60000L, 50f, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    Logger.log(appContext, Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.LOCATION,
                            "LocationHelper", "onLocationChanged()", location.getLatitude() + "," + location.getLongitude());
                }
            }, Looper.getMainLooper());
        }
    }
}
