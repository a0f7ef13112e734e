/*
 * Decides from stored device place entries whether the device has arrived at a home or work place,
 * and if so records an arrival moment and registers a geofence around that place. The constructor
 * loads the entries from PreferenceStore into moments. generateMomentIfNeeded then matches entries
 * against placeId or placeType, pairs each match with located entries of the same placeKind lying
 * within 200 m, and for kinds 1 and 2 calls generateMoment and then addArrivalGeofence. Those
 * methods read context and build a CollectionPolicy from the stored remote config, so context must
 * be set before any of them run.
 */
package com.lorvivel.android.service;

import android.Manifest;
import text.StringBuilders;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;
import com.lorvivel.sdk.util.PlaceStateManager;
import com.lorvivel.wtf.CollectionPolicy;
import com.lorvivel.wtf.DeviceInfo;
import com.lorvivel.wtf.DeviceInfoCollector;
import com.lorvivel.wtf.GeofenceFailureListener;
import com.lorvivel.wtf.GeofenceHolder;
import com.lorvivel.wtf.GeofenceSuccessListener;
import com.lorvivel.wtf.MomentCreator;
import com.lorvivel.wtf.PermissionChecker;
import com.lorvivel.wtf.PreferenceStore;
import app.util.StringUtils;


import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MomentsDecider {

    /**
     * Entries parsed from the stored device infos, which generateMomentIfNeeded scans in two
     * nested passes; it stays null with the no-argument constructor.
     */
    public ArrayList<DeviceInfo> moments;
    public Context context;
    /**
     * placeId and placeType are the keys an entry must match to be treated as the current place,
     * and either one is enough.
     */
    public String placeId;
    public String placeType;


    public MomentsDecider(Context context, String placeId, String placeType) {
        this.context = context;

        // The collector is filled from the persisted device infos, and its collect result becomes
        // moments.
        DeviceInfoCollector deviceInfoCollector = new DeviceInfoCollector();
        deviceInfoCollector.load(PreferenceStore.getInstance(context).getDeviceInfos());
        this.moments = deviceInfoCollector.collect();
        this.placeId = placeId;
        this.placeType = placeType;
    }

    /**
     * Leaves every field null, so context, placeId, placeType and moments have to be assigned
     * before the other methods are used.
     */
    public MomentsDecider() {
    }

    /**
     * Wraps the node id under a key named after the action, so buildNodeJson("n1",
     * MomentAction.to) returns {"to":{"nodeId":"n1"}}. A JSONException from put is ignored, and
     * the object is returned as far as it was built.
     */
    public JSONObject buildNodeJson(String fromNodeId, MomentAction momentAction) {

        JSONObject momentLocationJson = new JSONObject();

        try {

            JSONObject locationJson = new JSONObject();
            locationJson.put("nodeId", fromNodeId);
            momentLocationJson.put(momentAction.name(), locationJson);

        } catch (JSONException e) {
        }

        return momentLocationJson;
    }

    /**
     * Does nothing without fine location permission, and catches any Throwable from the scan,
     * logging its message instead of propagating it.
     */
    public void generateMomentIfNeeded() {

        try {

            if (PermissionChecker.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Logger.log(context.getApplicationContext(),
                        Logger.Level.DEBUG, Logger.Category.DEFAULT,
                        Logger.Type.DEFAULT, "MomentsDecider",
                        "generateMomentIfNeeded", "ACCESS_FINE_LOCATION not granted");
                return;
            }

            // A null or empty list means there are no stored places, so no moment is produced.
            if (moments != null && moments.size() > 0) {

                for (int i = 0; i < moments.size(); i++) {
                    // The outer entry is the place the device is reported at, chosen when it
                    // matches either placeId or placeType.
                    DeviceInfo deviceInfo = moments.get(i);

                    /*
                    * find device place nodes
                    */
                    if ((deviceInfo.placeId != null && deviceInfo.placeId.equals(placeId)) ||
                            (deviceInfo.placeType != null && deviceInfo.placeType.equals(placeType))) {

                        /*
                        *  find from place based on device in the moment list
                        */
                        final int placeKind = deviceInfo.placeKind;
                        // The inner loop also visits the matched entry itself (k equal to i),
                        // whose distance to itself is 0. Every qualifying pair yields its own
                        // moment and geofence, so one call can produce several.
                        for (int k = 0; k < moments.size(); k++) {

                            DeviceInfo deviceInfoForMoments = moments.get(k);
                            /*
                             * Check whether if we found from place
                             */
                            if (deviceInfoForMoments.getLatitude() != null && deviceInfoForMoments.getLongitude() != null &&
                                    deviceInfoForMoments.placeKind == placeKind) {

                                /*
                                * check if the devices distance is less than 200 meters
                                */
                                double latA = deviceInfoForMoments.getLatitude();
                                double lonA = deviceInfoForMoments.getLongitude();

                                // getLatitude returns a boxed value, so if the matched entry has
                                // no coordinates, unboxing here throws a NullPointerException; the
                                // outer catch logs it and the scan ends.
                                double latB = deviceInfo.getLatitude();
                                double lonB = deviceInfo.getLongitude();

                                Location locationA = new Location("point A");
                                locationA.setLatitude(latA);
                                locationA.setLongitude(lonA);
                                Location locationB = new Location("point B");
                                locationB.setLatitude(latB);
                                locationB.setLongitude(lonB);

                                // Location.distanceTo returns metres, so the inner entry must lie
                                // under 200 m from the matched entry and come from the "location"
                                // source; for example, entries 150 m apart pass and entries 250 m
                                // apart do not.
                                if (locationA.distanceTo(locationB) < 200.0F && deviceInfoForMoments.source.equals("location")) {

                                    // placeKind 1 maps to a home arrival and 2 to a work arrival,
                                    // and other kinds are ignored. The moment is created before
                                    // the geofence is added.
                                    switch (deviceInfoForMoments.placeKind) {
                                        case 1:
                                            generateMoment("userArrivedHome", deviceInfoForMoments.nodeId);
                                            addArrivalGeofence(deviceInfoForMoments, "userArrivedHome");
                                            break;
                                        case 2:
                                            generateMoment("userArrivedToWork", deviceInfoForMoments.nodeId);
                                            addArrivalGeofence(deviceInfoForMoments, "userArrivedToWork");
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Logger.log(context.getApplicationContext(), Logger.Level.ERROR, Logger.Category.DEFAULT,
                    Logger.Type.DEFAULT, "MomentsDecider", "generateMomentIfNeeded",
                    StringBuilders.of("error: ").append(e.getMessage()).toString());
        }
    }

    /**
     * Registers one circular geofence with enter and exit transitions around the entry's
     * coordinates. Entries without coordinates, or with a latitude or longitude of exactly 0.0,
     * are skipped, although the GeofenceHolder has already been constructed.
     */
    public final void addArrivalGeofence(DeviceInfo deviceInfo, final String trigger) {

        final Context context = this.context;

        final GeofenceHolder geofenceHolder = new GeofenceHolder(context, deviceInfo.nodeId);

        if (deviceInfo.getLongitude() == null || deviceInfo.getLatitude() == null ||
                deviceInfo.getLongitude() == 0.0 || deviceInfo.getLatitude() == 0.0) {
            return;
        }

        final double latitude = deviceInfo.getLatitude();
        final double longitude = deviceInfo.getLongitude();

        CollectionPolicy collectionPolicy = new CollectionPolicy(PreferenceStore.getInstance(context).getRemoteConfig(), context);
        // The radius in metres is 150 unless the remote config is present, the policy is enabled
        // and relevant for this user, and moments_preferences carries a non-zero radius; for
        // example, {"moments_preferences":{"radius":300}} gives 300.
        int radius = 150;

        if (collectionPolicy.remoteConfig != null && collectionPolicy.isEnabled() && collectionPolicy.isRelevantForUser()) {
            JSONObject momentsPreferences = collectionPolicy.remoteConfig.optJSONObject("moments_preferences");
            if (momentsPreferences != null) {
                int configuredRadius = momentsPreferences.optInt("radius");
                // a missing or zero radius keeps the default
                if (configuredRadius != 0) {
                    Logger.log(collectionPolicy.context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT,
                            Logger.Type.DEFAULT, collectionPolicy.tag,
                            "getGeofenceRadius()", StringUtils.concat("Radius: ", configuredRadius));
                    radius = configuredRadius;
                }
            } else {
                Logger.log(collectionPolicy.context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT,
                        Logger.Type.DEFAULT, collectionPolicy.tag,
                        "getGeofenceRadius()", "Moments preferences does not exist");
            }
        } else {
            Logger.log(collectionPolicy.context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT,
                    Logger.Type.DEFAULT, collectionPolicy.tag,
                    "getGeofenceRadius()", "Either remote config is null or remote config is not relevant for this user");
        }

        // setExpirationDuration takes milliseconds, so 86400000 makes the fence expire after 24
        // hours.
        geofenceHolder.geofences.add(new Geofence.Builder()
                .setRequestId("idi")
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(86400000L)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build());

        GeofencingClient client = geofenceHolder.client;
        Context context1 = context;
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // INITIAL_TRIGGER_ENTER makes the request fire an enter transition at once if the device
        // is already inside the circle when the fence is added.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofenceHolder.geofences);
        GeofencingRequest intentService = builder.build();
        // Registration is asynchronous. Its outcome goes to the success and failure listeners,
        // which share the same holder, and geofence events are delivered through the holder's
        // PendingIntent.
        client.addGeofences(intentService, geofenceHolder.getPendingIntent(context1)).addOnSuccessListener(new GeofenceSuccessListener(geofenceHolder)).addOnFailureListener(new GeofenceFailureListener(geofenceHolder));

    }

    /**
     * Records a moment only when PlaceStateManager allows it and the remote-config policy permits
     * userArrivedBase; the current time in seconds serves as both its start and its end.
     */
    public final void generateMoment(String momentType, String nodeId){

        // getTime is in milliseconds, so integer division by 1000 gives whole seconds; for
        // example, 5123 becomes 5.
        long currentTime = LorvivelTimeStampUtil.getInstance().getTime(context) / 1000L;

        // the moment is always reported as "userArrivedBase"; momentType is only logged
        if (PlaceStateManager.getInstance(context).shouldAllow()
                && new CollectionPolicy(PreferenceStore.getInstance(context).getRemoteConfig(), context).isAllowed("userArrivedBase")) {

            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT,
                    Logger.Type.DEFAULT, "MomentsDecider", "generateMomentIfNeeded",
                    StringUtils.concat("generating moment: ", momentType));

            // The node JSON uses the to action, giving {"to":{"nodeId":...}}.
            MomentCreator.create(context, currentTime, currentTime, "userArrivedBase",
                    buildNodeJson(nodeId, MomentAction.to), false, "", "");
        }

        // The entrance flag is set whether or not a moment was created above.
        PlaceStateManager.getInstance(context).setEntrance(true);
    }


    /**
     * The constant names serve directly as JSON keys in buildNodeJson, so renaming them changes
     * the output.
     */
    public enum MomentAction { from, to }

}
