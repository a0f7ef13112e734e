/*
 * Builds the full URL of each server call by joining a base URL to fixed paths, and holds the
 * server's error codes. The URLs start from PlacerConstants.ACTIVE_SERVER when the class loads.
 * Init swaps in a server URL stored in PlacerStorage and rebuilds every URL field, so it has to
 * run before callers read them. Paths containing %s take a place id, which PLACES_UPDATE fills in,
 * or callers format GET_ALT_VENUES themselves.
 */
package com.talsanix.client.comm;

import android.content.Context;

import com.talsanix.client.PlacerConstants;
import com.talsanix.client.PlacerStorage;

public class Endpoints {
    private static final String ALTERNATIVE_VENUES_BY_PLACE_ID = "/2/sdk/places/%s/venues";
    /**
     * Init can replace this base URL. Each URL field below is a string joined from it once, not a
     * live view, which is why Init rebuilds them all.
     */
    private static String BASE_URL = PlacerConstants.ACTIVE_SERVER;
    private static final String GRAPH_API_BEACONS_FETCH = "/2/sdk/beacons_monitor";
    private static final String GRAPH_API_EVENTS_GET = "/2/events";
    private static final String GRAPH_API_GEOFENCES_FETCH = "/2/sdk/geofences/get";
    private static final String GRAPH_API_GEOFENCE_CHECK = "/2/users/geofences/check";
    private static final String GRAPH_API_MONITOR_REPORT = "/2/monitor/report";
    private static final String GRAPH_API_PLACES_GET = "/2/places";
    private static final String GRAPH_API_PLACE_UPDATE = "/2/places/%s/update";
    private static final String GRAPH_API_USERS_CREATE = "/2/users/create";
    private static final String GRAPH_API_USERS_LOGIN = "/2/users/login";
    private static final String GRAPH_API_USERS_UPDATE = "/2/users/update";
    /**
     * Error codes returned by the server; BlockingRequest logs in and retries on 1002 and 1004.
     */
    public static final int SRV_ERR_CODE_APP_DISABLED = 6001;
    public static final int SRV_ERR_CODE_APP_NOT_EXISTS = 3003;
    public static final int SRV_ERR_CODE_INVALID_PRIVATE_KEY = 1003;
    public static final int SRV_ERR_CODE_MISSING_ACCESS_TOKEN = 1004;
    public static final int SRV_ERR_CODE_USER_ALREADY_EXISTS = 1006;
    public static final int SRV_ERR_CODE_USER_NOT_EXISTS = 3002;
    public static final int SRV_ERR_CODE_USER_NOT_LOGGED_IN = 1002;
    /**
     * These initializers read BASE_URL, which is declared above them and so is set first during
     * static initialization.
     */
    public static String USER_CREATE = (BASE_URL + GRAPH_API_USERS_CREATE);
    public static String USER_LOGIN = (BASE_URL + GRAPH_API_USERS_LOGIN);
    public static String PLACES_GET = (BASE_URL + GRAPH_API_PLACES_GET);
    public static String EVENTS_GET = (BASE_URL + GRAPH_API_EVENTS_GET);
    public static String MONITOR_REPORT = (BASE_URL + GRAPH_API_MONITOR_REPORT);
    /**
     * Kept private and reached only through PLACES_UPDATE, which fills in its %s.
     */
    private static String PLACES_UPDATE_TEMPLATE = (BASE_URL + GRAPH_API_PLACE_UPDATE);
    public static String GEOFENCE_CHECK = (BASE_URL + GRAPH_API_GEOFENCE_CHECK);
    public static String GET_BEACONS = (BASE_URL + GRAPH_API_BEACONS_FETCH);
    public static String GET_GEOFENCES = (BASE_URL + GRAPH_API_GEOFENCES_FETCH);
    public static String GET_ALT_VENUES = (BASE_URL + "/2/sdk/places/%s/venues");

    public Endpoints() {
    }

    public static void Init(Context context) {
        String serverUrl = PlacerStorage.getServerUrl(context);
        // Nothing changes when no URL is stored or it equals the current base. A caller that read
        // a URL string before Init keeps the old value.
        if (serverUrl != null && !BASE_URL.equals(serverUrl)) {
            BASE_URL = serverUrl;
            USER_CREATE = BASE_URL + GRAPH_API_USERS_CREATE;
            USER_LOGIN = BASE_URL + GRAPH_API_USERS_LOGIN;
            MONITOR_REPORT = BASE_URL + GRAPH_API_MONITOR_REPORT;
            PLACES_UPDATE_TEMPLATE = BASE_URL + GRAPH_API_PLACE_UPDATE;
            PLACES_GET = BASE_URL + GRAPH_API_PLACES_GET;
            EVENTS_GET = BASE_URL + GRAPH_API_EVENTS_GET;
            GEOFENCE_CHECK = BASE_URL + GRAPH_API_GEOFENCE_CHECK;
            GET_ALT_VENUES = BASE_URL + ALTERNATIVE_VENUES_BY_PLACE_ID;
            GET_BEACONS = BASE_URL + GRAPH_API_BEACONS_FETCH;
            GET_GEOFENCES = BASE_URL + GRAPH_API_GEOFENCES_FETCH;
        }
    }

    /**
     * For example, with base B and id "42" the result is B/2/places/42/update.
     */
    public static String PLACES_UPDATE(String str) {
        return String.format(PLACES_UPDATE_TEMPLATE, new Object[]{str});
    }
}
