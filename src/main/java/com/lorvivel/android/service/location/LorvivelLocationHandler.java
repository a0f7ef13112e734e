package com.lorvivel.android.service.location;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;

import com.lorvivel.android.database.LocationsLoggingTableHandler;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.wtf.SavedLocation;
import com.lorvivel.wtf.LocationReporter;
import com.lorvivel.wtf.TimeUtils;
import com.lorvivel.wtf.LocationStore;
import com.lorvivel.wtf.ServiceUtils;
import com.lorvivel.wtf.SyncManager;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * Job service that logs each location fix, records it, optionally requests a sync, pushes accurate
 * fixes and saves the newest fix as the last known location.
 */
public class LorvivelLocationHandler extends JobIntentService {

    //handle location events

    @Nullable
    public static SavedLocation getLastKnownLocation2(final Context context) {

        // Returns null when nothing has been saved yet or the saved JSON can't be read; failures
        // are logged here rather than thrown.
        final SharedPreferences prefs = context.getSharedPreferences("LOCATION_PREFS_NAME", Context.MODE_PRIVATE);

        try {

            final String locationString = prefs.getString("KEY_LOCATION", null);

            if (locationString == null) {
                return null;
            }

            final JSONObject location = new JSONObject(locationString);

            return SavedLocation.fromJson(location);

        } catch (final Exception e) {

            Logger.log(context, Logger.Level.ERROR, Logger.Category.SERVICE, "LocationUpdatesIntentService", "getLastKnownLocation()", e);
        }

        return null;
    }

    public static void enqueueLocationUpdate(final Context context, final Intent intent) {
        // JobIntentService requires the same job id on every enqueue for this class, so keep this
        // number stable.
        enqueueWork(context, LorvivelLocationHandler.class, 802160646, intent);
    }

    public void pushLocation(final Context context, final double lat, final double lng) {

        LocationReporter.getInstance().reportLocation(context, lat, lng);
    }

    protected void saveLastKnownLocation(final Context context, final SavedLocation location) {

        final SharedPreferences settings = context.getSharedPreferences("LOCATION_PREFS_NAME", Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = settings.edit();

        editor.putString("KEY_LOCATION", location.toJson().toString());

        // commit() writes synchronously, so the location is persisted before this method returns.
        editor.commit();
    }

    public void handleLocationUpdate2(final Intent intent, Context context) {

        final Logger logger = Logger.getInstance(context);

        ServiceUtils.onServiceStarted(context);

        // Intents without the location extra are ignored.
        if (intent != null && intent.getExtras() != null && intent.hasExtra("com.lorvivel.android.location.ACTION_LOCATION_CHANGE")) {

            final Location newLocation = (Location) intent.getExtras().get("com.lorvivel.android.location.ACTION_LOCATION_CHANGE");

            if (newLocation != null) {

                Calendar.getInstance().getTimeInMillis();

                final long locationUpdateTimestamp = newLocation.getTime();

                logger.write(Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.LOCATION, "LocationUpdatesIntentService", "handleLocationUpdate()", null);

                // getElapsedRealtimeNanos() exists only from API 17, so older devices keep the
                // reported time as is.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                    // Replace an implausible fix time with one derived from the elapsed realtime clock
                    if (!TimeUtils.isValidTimestamp(locationUpdateTimestamp)) {
                        newLocation.setTime(TimeUtils.elapsedNanosToTimestamp(newLocation.getElapsedRealtimeNanos()));
                    }
                }

                // This runs after the time correction so the store sees the corrected timestamp.
                LocationStore.getInstance(getApplicationContext()).update(newLocation);

                final double lat = newLocation.getLatitude(), lng = newLocation.getLongitude();

                final String source = intent.getExtras().getString("com.lorvivel.android.location.ACTION_LOCATION_CHANGE_SOURCE");

                final String log = "location update: lng = " + lng + " lat = " + lat + " accuracy " + newLocation.getAccuracy() + " time = " + newLocation.getTime() + " source = " + source;

                logger.write(Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.LOCATION, "LocationUpdatesIntentService", "handleLocationUpdate()", log);

                int sourceInt = intent.getIntExtra("LOCATION_UPDATE_SOURCE", -1);

                LocationsLoggingTableHandler.LocationSource enumSource = LocationsLoggingTableHandler.LocationSource.none;

                // The extra carries a LocationSource ordinal and must be -1 or a valid index.
                if (sourceInt == -1) {

                    enumSource = LocationsLoggingTableHandler.LocationSource.none;

                } else {

                    enumSource = LocationsLoggingTableHandler.LocationSource.values()[sourceInt];
                }

                if (enumSource == null) {

                    enumSource = LocationsLoggingTableHandler.LocationSource.none;
                }

                LocationsLoggingTableHandler.getInstance().insertLocation(context, newLocation, enumSource);

                if (intent.getBooleanExtra("com.lorvivel.android.EXTRA_FORCE_SYNC", false)) {

                    // A forced sync is requested only when a sync source is also supplied; -1 maps
                    // to NotDefined.
                    if (intent.hasExtra("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE")) {

                        int syncSourceInt = intent.getIntExtra("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", -1);

                        SyncSource syncSource = syncSourceInt == -1 ? SyncSource.NotDefined : SyncSource.values()[syncSourceInt];

                        SyncManager.getInstance().sync(getApplication(), true, syncSource, new SyncType[] { SyncType.SILENT_PUSH_LOCATION });
                    }
                }

                float accuracy = newLocation.getAccuracy();

                // getAccuracy() is a radius in metres, and a fix with no accuracy reports 0.0,
                // which passes this check.
                if (accuracy <= 50.0F) {

                    pushLocation(context, newLocation.getLatitude(), newLocation.getLongitude());
                }

                // Saved whatever its accuracy, so the last known location can be less precise than
                // the last pushed one.
                saveLastKnownLocation(context, SavedLocation.fromLocation(newLocation));
            }
        }
    }

    @Override
    public void onHandleWork(@NonNull Intent intent) {

        Thread.currentThread().setName("LorvivelLocationHandlerThread");

        handleLocationUpdate2(intent, getApplicationContext());
    }
}
