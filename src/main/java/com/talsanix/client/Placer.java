package com.talsanix.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.talsanix.client.comm.BlockingRequest;
import com.talsanix.client.comm.Endpoints;
import com.talsanix.client.comm.EventsResponse;
import com.talsanix.client.comm.NetworkRequestQueue;
import com.talsanix.client.comm.PlacerObjectRequest;
import com.talsanix.client.comm.PlacesResponse;
import com.talsanix.client.comm.VenuesResponse;
import com.talsanix.client.entities.Event;
import com.talsanix.client.entities.Place;
import com.talsanix.client.entities.SDK_STATE;
import com.talsanix.client.entities.VenueInfo;
import com.talsanix.library.pvolley.VolleyError;
import com.talsanix.library.pvolley.toolbox.RequestFuture;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

/**
 * Placer SDK interface
 */
public class Placer {

	/* Intent extra carrying the trigger event */
	public static final String EXTRA_TRIGGER_EVENT = "com.talsanix.extra.EXTRA_TRIGGER_EVENT";

	public static final String PLACER_ACTION_NAME_GEOFENCE_TRIGGER = "com.talsanix.action.TRIGGER_FIRED";

	public static final String PLACER_ACTION_NAME_BEACON_DETECTED = "com.talsanix.action.BEACON_DETECTED";

	public static final int PLACER_REQUEST_RUNTIME_PERMISSIONS_CODE = 914537;

	/**
	 * Set only by activateWithKey. The other entry points treat null as "not activated" and return
	 * null, false or nothing instead of throwing.
	 */
	private static Context sAppContext = null;

	/**
	 * Starts Placer data collection. To stop Placer call
	 * {@code Placer.deactivate(Context)}}
	 *
	 * @param applicationContext
	 *            application context
	 */
	public static void activate(Context applicationContext) {
		activateWithKey(applicationContext, null);
	} // activate

	/**
	 * Starts Placer data collection with the given app key. If no key is
	 * supplied, it is read from placer.properties. To stop Placer call
	 * {@code Placer.deactivate(Context)}}
	 *
	 * @param appContext
	 *            context
	 *
	 * @param key
	 *            app key
	 */
	public static void activateWithKey(Context appContext, String key) {
		PlacerLogger
				.i("Initializing Placer v2.7.11.1");

		// A static field holds the application context rather than the caller's activity, so that
		// activity is not kept alive.
		Context context = appContext.getApplicationContext();
		if (context == null) {
			PlacerLogger
					.errorWithLogcat("Placer initialization failed - 'applicationContext' argument is null");
			return;
		}

		// This is stored before the key is validated, so a rejected key still leaves the context
		// set for later calls.
		sAppContext = context;
		Properties prop = null;

		// The properties file is read only when no key is passed in. Its logging level is applied
		// only on this path.
		if (TextUtils.isEmpty(key)) {
			PlacerLogger
					.w("Placer: activateWithKey: appkey was not supplied as argument. falling back to placer.properties file");
			prop = ClientContext.loadProperties(sAppContext);
			if (prop != null) {
				key = prop.getProperty("placer_application_key");
				String logLevel = prop.getProperty("logging_level");
				PlacerLogger.handleLoggerValueFromProperties(sAppContext, logLevel);
			}
		}
		// The key is trimmed, so a key of only spaces is rejected just like a null or empty one.
		String apiKey = key == null ? null : key.trim();
		if (TextUtils.isEmpty(apiKey)) {
			PlacerLogger
					.errorWithLogcat("Placer initialization failed - supplied appkey is invalid");
			return;
		}

		String prefAppKey = PlacerStorage.getAppKey(sAppContext);
		// Only the first activation with a new key stores it. Repeating a call with the same key
		// changes nothing here.
		if (!apiKey.equals(prefAppKey)) {
			PlacerStorage.setAppKey(sAppContext, apiKey);
			// A key change, as opposed to a first-time store, clears the logged-in flag and resets
			// the scheduler timestamp to 0.
			if (prefAppKey != null) {
				PlacerLogger.w("Placer: activateWithKey: app key change detected");
				PlacerStorage.setBooleanValue(sAppContext,
						"is_logged_in", false);

				ActionScheduler scheduler = ActionScheduler
						.getInstance(sAppContext);
				scheduler.resetTimestamp(0L);
			}
		}
		// The suffix test ignores case, so a key ending in "OATH" also selects the alternate
		// server URLs.
		if (apiKey.toLowerCase().endsWith("oath")) {
			PlacerLogger
					.d("Placer: activateWithKey: app key has suffix 'oath'. Setting matching URLs.");
			PlacerStorage.setApiServerUrl(sAppContext,
					"https://gateway.example");
			PlacerStorage.setConfigUrl(sAppContext,
					"https://remote-config.example");
			PlacerStorage.setApiHost(sAppContext,
					"gateway.example");
		} else {
			PlacerStorage.setApiServerUrl(sAppContext,
					"https://collector.example");
			PlacerStorage.setConfigUrl(sAppContext, "");
			PlacerStorage.setApiHost(sAppContext, "collector.example");
		}
		// The properties are loaded at most once per call. They are reused if the key fallback
		// above already read them.
		if (prop == null) {
			prop = ClientContext.loadProperties(sAppContext);
		}
		// This override runs after the suffix branch, so a valid server_base_url wins over the URL
		// set there.
		if (prop != null) {
			String baseUrl = prop.getProperty("server_base_url");
			if (baseUrl != null) {
				PlacerLogger
						.d("Placer: activateWithKey: overriding API server name with value from placer.properties - "
								+ baseUrl);
				if (baseUrl.startsWith("https://") && !baseUrl.endsWith("/")) {
					PlacerStorage.setApiServerUrl(sAppContext, baseUrl);
				} else {
					PlacerLogger
							.errorWithLogcat("server_base_url was set in placer.properties but is not of form \"https://[host]\"  - "
									+ "please note: server must accept SSL (https) and there shouldn't be any trailing slashes.");
				}
			}
		}
		// This moves a PAUSED or DEACTIVATED state to ACTIVE. A state that is already ACTIVE is
		// not rewritten.
		if (!isActive(sAppContext)) {
			PlacerLogger
					.i("Placer: activateWithKey: SDK_STATE changed to ACTIVE");
			PlacerStorage.setSdkState(sAppContext, SDK_STATE.ACTIVE);
		}

		ActionScheduler scheduler = ActionScheduler.getInstance(context);
		// The enable action is scheduled on every call, even when the SDK was already active.
		scheduler.scheduleAction("com.talsanix.action.ENABLE_PLACER", 0L, 0L);
	}

	/**
	 * Returns a list of alternative venue info matching a Place.
	 *
	 * @param placeId
	 *            place ID
	 *
	 * @return returns a list of name of alternative venue for a given place
	 */
	public static List<VenueInfo> getAlternativeVenues(
			String placeId) {
		// Returns null when the SDK is not activated, when no token is stored, when the response
		// is missing, or on any exception.
		Context appContext = sAppContext;
		if (appContext == null) {
            PlacerLogger
					.errorWithLogcat("ERROR - Placer.getAlternativeVenues(String) - must be called after activation");
			return null;
		}

		if (placeId == null) {
            PlacerLogger
					.errorWithLogcat("Placer: getAlternativeVenues: Place ID is null");
			return null;
		}
		List<VenueInfo> result = null;
		try {
			// This call must come before the request is built, because it hands the stored token
			// to PlacerObjectRequest.
			if (!verifyAccessToken()) {
                PlacerLogger
						.errorWithLogcat("Placer: getAlternativeVenues: remote user is still pending. please try again later");
				return null;
			}

			BlockingRequest<VenuesResponse> request = new BlockingRequest<VenuesResponse>();

			Map<String, String> params = new HashMap<String, String>();
			params.put("matcher", "true");

			ClientContext.prepareRequest(sAppContext);

			String endpoint = String.format(Endpoints.GET_ALT_VENUES, placeId);
			VenuesResponse place = request.performRequest(sAppContext,
					endpoint, VenuesResponse.class, params);
			if (place != null) {
				result = place.getData();
			} else {
                PlacerLogger
						.errorWithLogcat("Placer: getAlternativeVenues: response is empty");
			}
		} catch (Exception e) {
            PlacerLogger
					.errorWithLogcat("Placer: getAlternativeVenues: exception - "
							+ e.getMessage());
		}
		return result;
	}

	/**
	 * Sets the SDK state to deactivated and schedules disabling Placer.
	 *
	 * @param context
	 *            context
	 */
	public static void deactivate(Context context) {
		// Uses the passed context, not sAppContext, so it works before activation. sAppContext
		// stays set, so the getters keep working afterwards.
		PlacerStorage.setSdkState(context, SDK_STATE.DEACTIVATED);

		ActionScheduler scheduler = ActionScheduler.getInstance(context);
		scheduler.scheduleAction("com.talsanix.action.DISABLE_PLACER", 0L, 0L);
	}

	/**
	 * Synchronously return place events occurring between start and end dates
	 *
	 * @param start
	 *            start date
	 * @param end
	 *            end date
	 * @return list of Events or <code>null</code> if failed
	 */
	public static List<Event> getEvents(Date start, Date end) {
		Context appContext = sAppContext;
		if (appContext == null) {
			PlacerLogger
					.errorWithLogcat("ERROR - Placer.getEvents(Date, Date) - must be called after activation");
			return null;
		}
		// A null place ID means no place filter.
		return getEventsForPlace(null, start, end);
	}

	/**
	 * Synchronously return place events occurring between start and end dates
	 * for a specific place
	 *
	 * @param placeId
	 *            place identifier
	 * @param start
	 *            start date
	 * @param end
	 *            end date
	 * @return list of Events or <code>null</code> if failed
	 */
	public static List<Event> getEventsForPlace(String placeId, Date start,
			Date end) {
		Context appContext = sAppContext;
		if (appContext == null) {
			PlacerLogger
					.errorWithLogcat("ERROR - Placer.getEventsForPlace(String, Date, Date) - must be called after activation");
			return null;
		}
		List<Event> result = null;
		try {
			if (!verifyAccessToken()) {
				PlacerLogger
						.errorWithLogcat("Placer: getEventsForPlace: remote user is still pending. please try again later");
				return null;
			}

			Map<String, String> params = new HashMap<String, String>();
			ClientContext.putDateRange(params, start, end);
			params.put("matcher", "true");
			// An empty ID is treated like null, so no place_id parameter is sent.
			if (!TextUtils.isEmpty(placeId)) {
				params.put("place_id", placeId);
			}
			// Results are capped at 999 per call, and no paging is done.
			params.put("limit",
					Integer.toString(999));

			ClientContext.prepareRequest(sAppContext);

			BlockingRequest<EventsResponse> request = new BlockingRequest<EventsResponse>();
			EventsResponse eventsResponse = request.performRequest(
					sAppContext, Endpoints.EVENTS_GET,
					EventsResponse.class, params);
			if (eventsResponse != null) {
				result = eventsResponse.getData();
			} else {
				PlacerLogger
						.errorWithLogcat("Placer: getEventsForPlace: response is empty");
			}
		} catch (Exception e) {
			PlacerLogger
					.errorWithLogcat("Placer: getEventsForPlace: exception - "
							+ e.getMessage());
		}
		return result;
	}

	/**
	 * This API returns a list of runtime permissions that the SDK needs to gather data.<br/>
	 * In order for the SDK to gather the best data on the user, the app needs to make sure all runtime permissions are accepted.<br/>
	 *
	 * Use {@link #showRuntimePermissionsDialog(Activity)} to request them when needed.
	 *
	 * @param context - context to be used in order to get the required permissions
	 * @return the permissions that are not granted yet
	 */
	public static String[] getListOfMissingRuntimePermissions(Context context) {
		// Mandatory and optional permissions are added to the configuration before the required
		// set is read from it. Swapping these steps would leave the set incomplete.
		PlacerConfiguration configuration = ClientContext
				.getConfiguration(context.getApplicationContext());
		PermissionHelper.addMandatoryPermissions(context.getApplicationContext(), configuration);
		PermissionHelper.addOptionalPermissions(context.getApplicationContext(), configuration);
		Set<String> placerRequiredPermissions = PermissionHelper.getRequiredPermissions(configuration);
		List<String> permissions = new ArrayList<String>();

		for (String permission : placerRequiredPermissions) {
			// Checks each permission against this process. Any result other than granted counts as
			// missing.
			int permissionValue = context.getApplicationContext().checkCallingOrSelfPermission(permission);
			if (permissionValue != PackageManager.PERMISSION_GRANTED) {
				PlacerLogger.d(PlacerLogger.TAG, "Placer: getListOfMissingRuntimePermissions: will check for: " + permission);
				permissions.add(permission);
			}
		}

		// Never null. When every permission is already granted, the array is empty.
		String[] missingPermissionsArray = permissions.toArray(new String[permissions.size()]);
		PlacerLogger.d(PlacerLogger.TAG, "Placer: getListOfMissingRuntimePermissions: total missing: " + missingPermissionsArray.length);
		return missingPermissionsArray;
	}

	/**
	 * Gets current user's places
	 *
	 * @param wantedDateFrom
	 *            start date
	 * @param wantedDateTo
	 *            end date
	 * @return list of Places or <code>null</code> if failed
	 */
	public static List<Place> getPlaces(Date wantedDateFrom,
			Date wantedDateTo) {
		Context appContext = sAppContext;
		if (appContext == null) {
			PlacerLogger
					.errorWithLogcat("ERROR - Placer.getPlaces(Date, Date) - must be called after activation");
			return null;
		}
		List<Place> result = null;
		try {
			if (!verifyAccessToken()) {
				PlacerLogger
						.errorWithLogcat("Placer: getPlaces: remote user is still pending. please try again later");
				return null;
			}

			Map<String, String> params = new HashMap<String, String>();
			ClientContext.putDateRange(params, wantedDateFrom, wantedDateTo);
			params.put("is_active", "true");
			params.put("limit",
					Integer.toString(999));
			params.put("matcher", "true");

			ClientContext.prepareRequest(sAppContext);

			BlockingRequest<PlacesResponse> request = new BlockingRequest<PlacesResponse>();
			PlacesResponse placesResponse = request.performRequest(
					sAppContext, Endpoints.PLACES_GET, PlacesResponse.class,
					params);
			if (placesResponse != null) {
				result = placesResponse.getData();
			} else {
				PlacerLogger.errorWithLogcat("Placer: getPlaces: response is empty");
			}
		} catch (Exception e) {
			PlacerLogger.errorWithLogcat("Placer: getPlaces: exception - "
					+ e.getMessage());
		}
		return result;
	}

	public static String getUserId() {
		Context appContext = sAppContext;
		if (appContext == null) {
			PlacerLogger
					.errorWithLogcat("ERROR - Placer.getUserId() - must be called after activation");
			return null;
		}
		return PlacerStorage.getUserId(appContext);
	}

	public static Map<String, String> getUserInfo() {
		Context appContext = sAppContext;
		if (appContext == null) {
			PlacerLogger
					.errorWithLogcat("ERROR - Placer.getUserInfo() - must be called after activation");
			return null;
		}
		return PlacerStorage.getUserInfo(appContext);
	}

	/**
	 * Returns the SDK version string.
	 */
	public static String getVersion() {
		// This must stay in step with the version written in the activation log line.
		return "PlacerSDK 2.7.11.1";
	}

	/**
	 * Returns {@code true} if the SDK is in 'active' state
	 *
	 * @param context
	 *            context
	 * @return {@code true} if in active state
	 */
	public static boolean isActive(Context context) {
		// A missing stored state reads as DEACTIVATED. The stored value is the enum ordinal, so
		// reordering SDK_STATE changes what stored values mean.
		return PlacerStorage.getIntValue(context, "sdk_state",
				SDK_STATE.DEACTIVATED.ordinal()) == SDK_STATE.ACTIVE.ordinal();
	}

	/**
	 * Returns {@code true} if the SDK is in 'paused' state
	 *
	 * @param context
	 *            context
	 * @return {@code true} if in paused state
	 */
	public static boolean isPaused(Context context) {
		return PlacerStorage.getIntValue(context, "sdk_state",
				SDK_STATE.DEACTIVATED.ordinal()) == SDK_STATE.PAUSED.ordinal();
	}

	private static void sendActionToReceiver(String action) {
		Context appContext = sAppContext;
		if (appContext == null) {
			PlacerLogger
					.e("Placer: sendActionToReceiver: sAppContext is null");
			return;
		}
		try {
			// The intent names the receiver class and this app's package, so it reaches only this
			// app. Failures are logged, not thrown.
			Intent intent = new Intent(appContext, PlacerReceiver.class);
			intent.setAction(action);
			intent.setPackage(appContext.getPackageName());
			appContext.sendBroadcast(intent);
		} catch (Exception e) {
			PlacerLogger.e("Placer: sendActionToReceiver: exception - " + e.getMessage());
		}
	}

	/**
	 * Send a sensor monitor report immediately
	 */
	public static void sendMonitorsNow() {
		if (sAppContext == null) {
			PlacerLogger
					.errorWithLogcat("Placer: sendMonitorsNow: Please call Placer.activate() first");
		} else {
			sendActionToReceiver("com.talsanix.action.MONITOR_REPORT");
		}
	}

	/**
	 * Contacts server to update specified place details - e.g. update phone
	 * number of place, update name, etc.
	 *
	 * @param place
	 *            object containing the place's new details
	 * @return {@code true} if request was enqueued successfully; {@code false}
	 *         otherwise
	 */
	public static boolean sendPlaceUpdate(Place place) {
		Context appContext = sAppContext;
		if (appContext == null) {
			PlacerLogger
					.errorWithLogcat("ERROR - Placer.sendPlaceUpdate(Place) - must be called after activation");
			return false;
		}

		boolean result = false;
		if (place != null) {
			try {
				if (!verifyAccessToken()) {
					PlacerLogger
							.errorWithLogcat("Placer: sendPlaceUpdate: remote user is still pending. please try again later");
					return false;
				}

				// A null place is handled by the else branch, so getId is only called on a
				// non-null place.
				String endpoint = Endpoints.PLACES_UPDATE(place.getId());
				RequestFuture<JSONObject> future = RequestFuture.newFuture();

				// method 1 is POST
				PlacerObjectRequest objectRequest = new PlacerObjectRequest(
						1, endpoint, place.toJSON(), future,
						future);
				NetworkRequestQueue.add(objectRequest);

				// True means only that the request was queued. The server result goes to the
				// future, which is never read here.
				result = true;
			} catch (Exception e) {
                if (e.getCause() instanceof VolleyError) {
                    PlacerLogger.e((VolleyError) e.getCause());
                }
                PlacerLogger.e(e);
            }
        } else {
            PlacerLogger
                    .errorWithLogcat("Placer: sendPlaceUpdate: argument is null");
		}
		return result;
	}

	/**
	 * Sets the arbitrary user information for current user.
	 *
	 * @param userInfo
	 *            the user info as key-value pairs
	 */
	public static void sendUserInfo(Map<String, String> userInfo) {
		Context appContext = sAppContext;
		if (appContext == null) {
			PlacerLogger
					.errorWithLogcat("ERROR - Placer.sendUserInfo(Map<String, String>) - must be called after activation");
			return;
		}

		if (userInfo == null) {
			PlacerLogger
					.errorWithLogcat("ERROR - Placer.sendUserInfo(Map<String, String>) - argument is null");
			return;
		}

		Set<Map.Entry<String, String>> entrySet = userInfo.entrySet();
		// An empty map is rejected as well as a null one, so nothing is stored or scheduled for
		// it.
		if (entrySet.isEmpty()) {
			PlacerLogger
					.errorWithLogcat("ERROR - Placer.sendUserInfo(Map<String, String>) - argument map is empty");
			return;
		}

		// The info is stored before the update is scheduled, so the scheduled action can read the
		// new values.
		PlacerStorage.setUserInfo(appContext, userInfo);

		ActionScheduler scheduler = ActionScheduler.getInstance(appContext);
		scheduler.scheduleAction("com.talsanix.action.SEND_USER_UPDATE", 0L,
				3600000L);

		PlacerLogger.d("Placer: sendUserInfo: done");
	}

	/**
	 * Sets the class that receives notifications from Placer.
	 *
	 * @param context - context
	 * @param clsName - name of the class that will handle Placer's notifications
	 */
    public static void setNotificationsReceiver(Context context, String clsName) {
        if (!TextUtils.isEmpty(clsName)) {
			ClientContext.setNotificationsReceiver(context.getApplicationContext(), clsName);
        }
    }

	/**
	 * Sets arbitrary logged-in user identifier for current user.
	 *
	 * @param userId
	 *            the user identifier
	 */
	public static void setUserId(String userId) {
		Context appContext = sAppContext;
		if (appContext == null) {
			PlacerLogger
					.errorWithLogcat("ERROR - Placer.setUserId(String) - must be called after activation");
			return;
		}

		PlacerLogger.d("Placer: setUserId: userId - " + userId);
		if (!TextUtils.isEmpty(userId)) {
			String prefUserId = PlacerStorage.getUserId(appContext);
			// An update is scheduled only when the ID changes. Passing the stored ID again does
			// nothing.
			if (TextUtils.isEmpty(prefUserId) || !userId.equals(prefUserId)) {
				PlacerStorage.setUserId(appContext, userId);

				ActionScheduler scheduler = ActionScheduler
						.getInstance(appContext);
				scheduler.scheduleAction(
						"com.talsanix.action.SEND_USER_UPDATE", 0L,
						3600000L);

				PlacerLogger.d("Placer: setUserId: done");
			}
		} else {
			PlacerLogger
					.errorWithLogcat("Placer: setUserId: provided userId is null or empty");
		}
	}

	/**
	 * Sets arbitrary user information for current user.
	 *
	 * @param userInfo
	 *            the user info as key-value pairs
	 */
	public static void setUserInfo(Map<String, String> userInfo) {
		Context appContext = sAppContext;
		if (appContext == null) {
			PlacerLogger
					.errorWithLogcat("ERROR - Placer.setUserInfo(String) - must be called after activation");
			return;
		}
		// Only adds the activation check. The null and empty checks happen in sendUserInfo.
		sendUserInfo(userInfo);
	}

	/**
	 * If {@link #getListOfMissingRuntimePermissions(Context)} returns a list of missing permissions,
	 * you can call this method from any activity in the currently relevant screen
	 *
	 * @param currentActivity - The activity in which the dialog will be shown
	 */
	public static void showRuntimePermissionsDialog(Activity currentActivity) {
		String [] missingPermissionsArray = getListOfMissingRuntimePermissions(currentActivity);
        // Nothing is requested when the list is empty. The app must match
        // PLACER_REQUEST_RUNTIME_PERMISSIONS_CODE in its permission-result callback.
        if (missingPermissionsArray.length > 0) {
            // You have to implement the onRequestPermissionResult callback in order to know when Placer got all the permissions granted
            currentActivity.requestPermissions(missingPermissionsArray, PLACER_REQUEST_RUNTIME_PERMISSIONS_CODE);
        }
	}

	/**
	 * Starts tracking events.
	 */
	public static void startInteractiveMode() {
		PlacerLogger.d("Placer: startInteractiveMode");
		if (sAppContext == null) {
			PlacerLogger
					.errorWithLogcat("Placer: startInteractiveMode: Please call Placer.activate() first");
		} else {
			sendActionToReceiver("com.talsanix.action.START_INTERACTIVE");
		}
	}

	/**
	 * Stops tracking events.
	 */
	public static void stopInteractiveMode() {
		PlacerLogger.d("Placer: stopInteractiveMode");
		if (sAppContext == null) {
			PlacerLogger
					.errorWithLogcat("Placer: stopInteractiveMode: Please call Placer.activate() first");
		} else {
			sendActionToReceiver("com.talsanix.action.STOP_INTERACTIVE");
		}
	}

	private static boolean verifyAccessToken() {
		Context appContext = sAppContext;
		if (appContext == null) {
			PlacerLogger
					.e("Placer: verifyAccessToken: sAppContext is null");
			return false;
		}

		String accessToken = PlacerStorage.getAccessToken(appContext);
		if (TextUtils.isEmpty(accessToken)) {
			PlacerLogger
					.e("Placer: verifyAccessToken: accesstoken is null or empty");
			return false;
		}
		// This is a side effect on a static field: every later PlacerObjectRequest uses the token
		// set here.
		PlacerObjectRequest.setAccessToken(accessToken);
		return true;
	}

}
