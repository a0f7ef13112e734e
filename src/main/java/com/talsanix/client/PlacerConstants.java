/*
 * Central store of fixed values for the client: HTTP header names, configuration-file keys, intent
 * action strings, monitor names, thread names, intent extra keys, request codes, server endpoints,
 * limits and timings in milliseconds. Most timings are built from the three base units
 * TIME_MILLIS_CONST_ONE_SECOND, ONE_MINUTE and ONE_HOUR, so changing a base unit rescales every
 * value derived from it. All fields are static final except ACTIVE_SERVER, which can be reassigned
 * at runtime. Intent actions and extra keys are matched by their string values, so editing a
 * string changes what senders and receivers agree on.
 */
package com.talsanix.client;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

/**
 * The target level is Ice Cream Sandwich, API 14, the same level as
 * MIN_API_LEVEL_SUPPORTED_BY_PLACER further down.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class PlacerConstants {

    /**
     * A compile-time constant, so other classes that test it are compiled against its value and
     * need rebuilding if it changes.
     */
    public static final boolean IS_PLACER_VERSION = true;

    /**
     * Reuses the logger's tag, so code using either name logs under one tag.
     */
    public static final String LOG_TAG = PlacerLogger.TAG;


    /**
     * Names of the custom HTTP headers for the app key, hosting-app details and UDID values; all
     * three share the P- prefix.
     */
    public static final String HTTP_HEADER_PLACER_APPKEY = "P-APPKEY";
    public static final String HTTP_HEADER_PLACER_HOSTING_APP_DETAILS = "P-APPINFO";
    public static final String HTTP_HEADER_PLACER_UDID = "P-UDID";

    /**
     * Keys looked up in the properties configuration; the key text, not the constant name, is what
     * has to match the file.
     */
    public static final String PROPERTIES_FILE_KEY_PLACER_APP_KEY = "placer_application_key";
    public static final String PROPERTIES_FILE_KEY_API_SERVER_BASE_URL = "server_base_url";
    public static final String PROPERTIES_FILE_KEY_LOGGING_LEVEL = "logging_level";
    /**
     * The key text is "advertising_id"; the constant name is spelled differently, and only the
     * string is looked up.
     */
    public static final String PROPERTIES_FILE_KEY_ADVERTSING_ID = "advertising_id";
    public static final String PROPERTIES_FILE_KEY_PUSH_ENABLED = "push_enabled";
    public static final String PROPERTIES_FILE_KEY_TRIGGER_NOTIFICATIONS = "trigger_notifications_enabled";
    public static final String PROPERTIES_FILE_KEY_INTERACTIVE_MODE = "interactive_mode";
    public static final String PROPERTIES_FILE_KEY_FORBIDDEN_DATA_KEYS = "forbidden_data_keys";
    public static final String PROPERTIES_FILE_KEY_OPTION_DISPLAY_NOTIFICATIONS = "option_display_notifications";
    public static final String PROPERTIES_FILE_KEY_OPTION_GPS_FOR_MINI_VISITS = "option_gps_for_mini_visits";
    public static final String PROPERTIES_FILE_KEY_OPTION_IMMEDIATE_REPORT_MINI_VISITS = "option_immediate_report_mini_visits";
    public static final String PROPERTIES_FILE_KEY_OPTION_ENTER_STATIC_BY_WIFI = "option_enter_static_by_wifi";
    public static final String PROPERTIES_FILE_KEY_OPTION_ENTER_STATIC_BY_BEACONS = "option_enter_static_by_beacons";
    public static final String PROPERTIES_FILE_KEY_MONITOR_POWER = "monitor_power";
    public static final String PROPERTIES_FILE_KEY_MONITOR_LOCATION = "monitor_location";
    public static final String PROPERTIES_FILE_KEY_MONITOR_WIFI_DATA = "monitor_wifi_data";
    public static final String PROPERTIES_FILE_KEY_MONITOR_INSTALLED_APPS = "monitor_installed_apps";
    public static final String PROPERTIES_FILE_KEY_MONITOR_BEACONS = "monitor_beacons";
    public static final String PROPERTIES_FILE_KEY_MONITOR_BEACONS_ENABLE_KITKAT = "monitor_beacons_enable_kitkat";
    /**
     * The constant says GMS_GEOFENCE, but the key text is "monitor_geofence".
     */
    public static final String PROPERTIES_FILE_KEY_MONITOR_GMS_GEOFENCE = "monitor_geofence";
    public static final String PROPERTIES_FILE_KEY_MAX_BEACONS_FILTERS = "max_beacons_filters";
    public static final String PROPERTIES_FILE_KEY_FLIGHT_DETECTION = "flight_detection";
    public static final String PROPERTIES_FILE_KEY_MAX_NUM_OF_GEOFENCES = "max_num_of_geofences";

    /**
     * Mode flag for opening shared preferences; MODE_MULTI_PROCESS asks the platform to reload the
     * file on access, so values written by another process of the app are seen.
     */
    public static final int SHARED_PREF_OPEN_MODE = Context.MODE_MULTI_PROCESS;

    /**
     * Broadcast action strings; most share the com.talsanix.action. prefix, and several constant
     * names differ from their text, e.g. LOCATION_GPS_REQUEST is "LOCATION_CHANGE_OWN_GPS".
     */
    public static final String INTENT_ACTION_TIMER_TRIGGER = "com.talsanix.action.TIMER_TRIGGER";
    public static final String INTENT_ACTION_TIMER_TRIGGER_ALARM = "com.talsanix.action.TIMER_TRIGGER_ALARM";
    public static final String INTENT_ACTION_TIMER_CANCEL_GPS = "com.talsanix.action.CANCEL_GPS";
    public static final String INTENT_ACTION_TIMER_CANCEL_INTERACTIVE = "com.talsanix.action.CANCEL_INTERACTIVE";
    public static final String INTENT_ACTION_LOCATION_CHANGE = "com.talsanix.action.LOCATION_CHANGE";
    public static final String INTENT_ACTION_LOCATION_CHANGE_PASSIVE = "com.talsanix.action.LOCATION_CHANGE_PASSIVE";

    public static final String INTENT_ACTION_LOCATION_GPS_REQUEST = "com.talsanix.action.LOCATION_CHANGE_OWN_GPS";
    /**
     * The string is "SEND_USER_UPDATE", which differs from INTENT_ACTION_USER_UPDATE further down,
     * so the two actions are never the same.
     */
    public static final String INTENT_ACTION_USER_INFO_CHANGED = "com.talsanix.action.SEND_USER_UPDATE";
    public static final String INTENT_ACTION_LOCATION_IMMEDIATE = "com.talsanix.action.LOCATION_IMMEDIATE";
    public static final String INTENT_ACTION_PUSH_CONSUMED = "com.talsanix.action.PUSH_CONSUMED";
    /**
     * This action text keeps the spelling PUSH_RECIVED, while MONITOR_NAME_PUSH_RECIVED has the
     * text "push_received".
     */
    public static final String INTENT_ACTION_PUSH_RECIVED ="com.talsanix.action.PUSH_RECIVED";

    public static final String INTENT_ACTION_LOCATION_REPORT = "com.talsanix.action.LOCATION_REPORT";
    /**
     * The text is "MONITOR_REPORT", without the FORCE word in the constant name.
     */
    public static final String INTENT_ACTION_FORCE_MONITOR_REPORT = "com.talsanix.action.MONITOR_REPORT";
    public static final String INTENT_ACTION_START_INTERACTIVE_MODE = "com.talsanix.action.START_INTERACTIVE";
    public static final String INTENT_ACTION_STOP_INTERACTIVE_MODE = "com.talsanix.action.STOP_INTERACTIVE";

    public static final String  INTENT_ACTION_TRIGGER_FIRED = "com.talsanix.action.TRIGGER_FIRED";
    public static final String INTENT_ACTION_DISABLE_PLACER = "com.talsanix.action.DISABLE_PLACER";
    public static final String INTENT_ACTION_ENABLE_PLACER = "com.talsanix.action.ENABLE_PLACER";
    /**
     * This is the platform's own connectivity broadcast action, not one of the com.talsanix action
     * strings.
     */
    public static final String INTENT_ACTION_CONNECTIVITY_CHANGE = android.net.ConnectivityManager.CONNECTIVITY_ACTION;
    public static final String INTENT_ACTION_LOGIN = "com.talsanix.action.LOGIN";
    public static final String INTENT_ACTION_REQUEST_WIFI_MONITOR = "com.talsanix.action.REQUEST_WIFI_MONITOR";
    /**
     * The text is shortened to "LOGIN_AND_SEND".
     */
    public static final String INTENT_ACTION_LOGIN_AND_SEND_MONITORS = "com.talsanix.action.LOGIN_AND_SEND";
    public static final String INTENT_ACTION_BEACONS_DETECTED = "com.talsanix.action.BEACON_DETECTED";
    public static final String INTENT_ACTION_BEACON_PACKET = "com.talsanix.action.BEACON_PACKET";
    public static final String INTENT_ACTION_FETCH_BEACONS_FROM_SERVER = "com.talsanix.action.FETCH_BEACONS_FROM_SERVER";
    public static final String INTENT_ACTION_STOP_BLE_SCAN = "com.talsanix.action.STOP_BLE_SCAN";
    public static final String INTENT_ACTION_REFRESH_NOTIFICATION = "com.talsanix.action.REFRESH_NOTIFICATION";
    /**
     * This one uses the com.talsanix.lifestats prefix rather than com.talsanix.action.
     */
    public static final String INTENT_ACTION_INTERACTIVE_LOCATION_RECEIVED = "com.talsanix.lifestats.INTERACTIVE_LOCATION_RCVD";

    /**
     * These two action texts repeat "INTENT_ACTION_" after the com.talsanix.action. prefix.
     */
    public static final String INTENT_ACTION_GEOFENCE_FIRED = "com.talsanix.action.INTENT_ACTION_GEOFENCE_FIRED";
    public static final String INTENT_ACTION_GEOFENCE_UPDATE = "com.talsanix.action.INTENT_ACTION_GEOFENCE_UPDATE";

    public static final String INTENT_ACTION_FETCH_GEOFENCES_FROM_SERVER = "com.talsanix.action.FETCH_GEOFENCES_FROM_SERVER";

    public static final String INTENT_ACTION_USER_UPDATE = "com.talsanix.action.USER_UPDATE";
    public static final String INTENT_ACTION_LOGGER_UPLOAD_FILES = "com.talsanix.action.LOGGER_UPLOAD_FILES";

    //Debug only: shows a notification
    public static final String DEBUG_INTENT_ACTION_SHOW_NOTIFICATION = "com.talsanix.action.DEBUG_SHOW_NOTIFICATION";

    /**
     * Monitor name strings; the text is what counts, e.g. INSTALLED_APPS is
     * "android_installed_apps" and BEACONS is "beacon_scan".
     */
    public static final String MONITOR_NAME_INFO_UPDATE = "info_update";
    public static final String MONITOR_NAME_POWER = "power_info";
    public static final String MONITOR_NAME_WIFI = "wifi_info";
    public static final String MONITOR_NAME_BLUETOOTH = "bluetooth";
    public static final String MONITOR_NAME_LOCATION = "location";
    public static final String MONITOR_NAME_LOCATION_PROVIDER_STATUS = "location_provider_status";
    public static final String MONITOR_NAME_TIMEZONE = "timezone";
    public static final String MONITOR_NAME_HEADSET = "headset";
    public static final String MONITOR_NAME_INSTALLED_APPS = "android_installed_apps";
    public static final String MONITOR_NAME_SCREEN = "screen_state";
    public static final String MONITOR_NAME_USER_PRESENT = "user_present";
    public static final String MONITOR_NAME_PHONE_USAGE = "phone_usage";
    public static final String MONITOR_NAME_DOCK = "dock";
    public static final String MONITOR_NAME_MEDIA = "media";
    public static final String MONITOR_NAME_APP_INFO = "app_info";
    public static final String MONITOR_NAME_APP_USAGE = "app_usage";
    public static final String MONITOR_NAME_PUSH_CONSUMED= "push_consumed";
    public static final String MONITOR_NAME_PUSH_RECIVED = "push_received";

    public static final String MONITOR_NAME_APP_USAGE_TRAIL = "app_usage_trail";
    public static final String MONITOR_NAME_BEACONS = "beacon_scan";
    public static final String MONITOR_NAME_GEOFENCE_GMS = "geofences";

    //Thread names
    public static final String THREAD_NAME_BG_THREAD_STOPBEACONS = "placer-bg-sb";
    /**
     * All thread names share the placer-bg prefix plus a short suffix, so they can be picked out
     * by prefix.
     */
    public static final String THREAD_NAME_BG_THREAD_JOBSCHEDULER = "placer-bg-js";
    public static final String THREAD_NAME_BG_THREAD_JOBSCHEDULER_JOBFINISHED = "placer-bg-js-jf";
    public static final String THREAD_NAME_BG_THREAD_CELLSIGNAL = "placer-bg-cs";
    public static final String THREAD_NAME_BG_THREAD_NETWORK_ONSUCCESS = "placer-bg-net-success";
    public static final String THREAD_NAME_BG_THREAD_NETWORK_ONERROR = "placer-bg-net-onerr";

    //Intent Extras Keys
    public static final String EXTRA_KEY_ENTER_STATIC = "enter_static_mode";
    /**
     * Intent extra keys; a sender and a receiver must use the same string for a value to be found.
     */
    public static final String EXTRA_KEY_IS_INTERACTIVE = "is_interactive";
    public static final String EXTRA_KEY_FLIGHT_STATUS = "is_flight";
    public static final String EXTRA_KEY_BEACONS_ENTER_STATIC = "beacons_enter_static";
    public static final String EXTRA_KEY_BEACONS_LOCATION = "beacons_location";
    public static final String EXTRA_KEY_ARRAY_OF_IBEACONS = "array_ibeacons";
    public static final String EXTRA_KEY_ARRAY_OF_EDDYSTONE_UID_BEACONS = "array_eddystone_uid";
    public static final String EXTRA_KEY_ARRAY_OF_EDDYSTONE_TLM_BEACONS = "array_eddystone_tlm";
    public static final String EXTRA_KEY_ARRAY_OF_EDDYSTONE_URL_BEACONS = "array_eddystone_url";
    public static final String EXTRA_KEY_NOTIFICATION_ID = "notification_id";
    public static final String EXTRA_KEY_IS_STATIC = "is_static";
    public static final String EXTRA_KEY_USER_ID = "extra_user_id";
    public static final String EXTRA_KEY_USER_DATA  = "user_data_map";
    public static final String EXTRA_KEY_DEBUG_STRING = "debug_string";
    public static final String EXTRA_KEY_FIRED_GEOFENCE = "fired_geofence";

    /**
     * A plain literal, not read from any build file, so it has to be updated by hand.
     */
    public static final String SDK_VERSION = "2.7.11.1";

    public static final boolean REQUEST_GPS_LOCATION_ON_ENTERING_STATIC = true;


    /**
     * A count, not a time; it shares the value 50 with REQUEST_CODE_IMMEDIATE_LOCATION only by
     * chance.
     */
    public static final int GPS_INVOKATIONS_MEMORY_COUNT = 50;


    /**
     * Request codes, all different (40 to 80); the platform treats PendingIntents with equal
     * intents and the same request code as one, so distinct codes keep them apart.
     */
    public static final int REQUEST_CODE_IMMEDIATE_LOCATION = 50;
    public static final int REQUEST_CODE_NETWORK_LOCATION = 40;
    public static final int REQUEST_CODE_GPS_LOCATION = 60;
    public static final int REQUEST_CODE_PASSIVE_LOCATION = 80;
    public static final int REQUEST_CODE_GEOFENCE_UPDATE = 70;
    /**
     * Minimum movement of one meter between location updates.
     */
    public static final float GMS_GPS_DISPLACEMENT_METERES = 1.0f;
    /**
     * TIME_MILLIS_CONST_ONE_MINUTE is declared further down, but a qualified forward reference to
     * a constant expression uses its value, so this is 60,000 ms, not 0; the same holds for the
     * other qualified references in this group.
     */
    public static final long TIME_MILLIS_GMS_GPS_EXPIRATION_DURATION = PlacerConstants.TIME_MILLIS_CONST_ONE_MINUTE;
    /**
     * 5 × 1,000 = 5,000 ms; the next two are 900,000 ms and 30,000 ms.
     */
    public static final long TIME_MILLIS_GMS_GPS_LOCATION_TIME_INTERVAL = PlacerConstants.TIME_MILLIS_CONST_ONE_SECOND * 5;
    public static final long TIME_MILLIS_CREATE_USER_DELAY = PlacerConstants.TIME_MILLIS_CONST_ONE_MINUTE * 15; // 15 minutes
    public static final long TIME_MILLIS_WAKE_UP_AFTER_CREATE_USER = PlacerConstants.TIME_MILLIS_CONST_ONE_SECOND * 30; // 30 seconds
    /**
     * Unlike its neighbours this is an int: 10 × 1000 = 10,000 ms.
     */
    public static final int TIME_MILLIS_GEOFENCING_NOTIFICATION_RESPONSIVENESS = 10 * 1000;

    /**
     * One hour is 3,600,000 ms; the 23-hour token age is 82,800,000 ms and the 6-hour leeway
     * window is 21,600,000 ms.
     */
    public static final long TIME_MILLIS_MIN_TIME_BETWEEN_LOGIN_ATTEMPTS = PlacerConstants.TIME_MILLIS_CONST_ONE_HOUR; //60 minutes
    public static final long TIME_MILLIS_MAX_ACCESS_TOKEN_AGE = PlacerConstants.TIME_MILLIS_CONST_ONE_HOUR * 23; // 23 hours
    public static final long TIME_MILLIS_LOGIN_LEEWAY_WINDOW = PlacerConstants.TIME_MILLIS_CONST_ONE_HOUR * 6; // 6 hours

    /**
     * ONE_HOUR must stay below ONE_MINUTE because it names it unqualified, and Java allows that
     * only for fields declared earlier.
     */
    public static final long TIME_MILLIS_CONST_ONE_MINUTE = 1000L * 60L;
    public static final long TIME_MILLIS_CONST_ONE_HOUR = TIME_MILLIS_CONST_ONE_MINUTE * 60L;
    public static final long TIME_MILLIS_CONST_ONE_SECOND = 1000L;
    /**
     * Both GPS timeouts are one minute, 60,000 ms.
     */
    public static final long TIME_MILLIS_GPS_TIMEOUT = TIME_MILLIS_CONST_ONE_MINUTE;
    public static final long TIME_MILLIS_GPS_TIMEOUT_HARD_LIMIT = TIME_MILLIS_CONST_ONE_MINUTE;
    /**
     * A bare 20 ms, not built from the base units.
     */
    public static final long TIME_MILLIS_IMMEDIATE_LOCATION_TIME_INTERVAL = 20;
    /**
     * 6 h = 21,600,000 ms; 10 min = 600,000 ms; 15 min = 900,000 ms.
     */
    public static final long TIME_MILLIS_MAX_INTERVAL_BETWEEN_REPORTS_MSEC = TIME_MILLIS_CONST_ONE_HOUR * 6L;
    public static final long TIME_MILLIS_MAX_INTERVAL_BETWEEN_REPORTS_ON_USERVIEW = TIME_MILLIS_CONST_ONE_MINUTE * 10;
    public static final long TIME_MILLIS_MAX_INTERVAL_BETWEEN_LOCATION_REPORTS = TIME_MILLIS_CONST_ONE_MINUTE * 15;
    /**
     * Computed in int: 1000 × 60 × 60 × 24 = 86,400,000 (one day), within int range, then widened
     * to long; multiplying further in int, for example by 30, would overflow before widening.
     */
    public static final long TIME_MILLIS_DEFAULT_DELAY_HATCHRATE = 1000 * 60 * 60 * 24;



    /**
     * Also int arithmetic: 1000 × 60 × 15 = 900,000 ms, the same as the KitKat periodic interval
     * and the backup alarm delay.
     */
    public static final long TIME_MILLIS_TIMED_MONITOR_TRIGGER = 1000 * 60 * 15; // 15 minutes
    /**
     * 180,000 ms between passive updates; both skip thresholds are 30,000 ms and the network
     * interval is 5,000 ms.
     */
    public static final long TIME_MILLIS_PASSIVE_PROVIDER_TIME_INTERVAL = TIME_MILLIS_CONST_ONE_MINUTE * 3;
    public static final long TIME_MILLIS_PASSIVE_PROVIDER_SKIP_THRESHOLD = TIME_MILLIS_CONST_ONE_SECOND * 30;
    public static final long TIME_MILLIS_NETWORK_PROVIDER_SKIP_THRESHOLD = TIME_MILLIS_CONST_ONE_SECOND * 30;
    public static final long TIME_MILLIS_NETWORK_PROVIDER_TIME_INTERVAL = TIME_MILLIS_CONST_ONE_SECOND * 5;
    /**
     * Distances in meters; a value of 0 sets no minimum movement, so updates are not held back by
     * distance.
     */
    public static final float DISTANCE_METERS_PASSIVE_PROVIDER_INTERVAL = 10;
    public static final float DISTANCE_METERS_NETWORK_PROVIDER_DISTANCE_INTERVAL = 0;
    public static final float DISTANCE_METERS_IMMEDIATE_LOCATION_DISTANCE_INTERVAL = 0;
    public static final boolean ALWAYS_REPORT_TO_SERVER = false;

    public static final int MIN_API_LEVEL_SUPPORTED_BY_PLACER = 14;

    /**
     * 10,000 ms.
     */
    public static final long TIME_MILLIS_WAKELOCK_TIMEOUT_FOR_NETWORK = TIME_MILLIS_CONST_ONE_SECOND * 10; // 10 seconds

    /**
     * 4 min = 240,000 ms, relaxed 9 min = 540,000 ms, window 3 min = 180,000 ms.
     */
    public static final long TIME_MILLIS_KITKAT_TIMERS_INTERVAL = TIME_MILLIS_CONST_ONE_MINUTE * 4;
    public static final long TIME_MILLIS_KITKAT_TIMERS_INTERVAL_RELAXED = TIME_MILLIS_CONST_ONE_MINUTE * 9;
    public static final long TIME_MILLIS_KITKAT_TIMERS_INTERVAL_WINDOW_DURATION = TIME_MILLIS_CONST_ONE_MINUTE * 3;
    public static final long TIME_MILLIS_KITKAT_TIMERS_PERIODIC_INTERVAL = TIME_MILLIS_CONST_ONE_MINUTE * 15; // 15 minutes
    /**
     * Delay 900,000 ms, window 300,000 ms.
     */
    public static final long TIME_MILLIS_BACKUP_ALARM_DELAY = TIME_MILLIS_CONST_ONE_MINUTE * 15; // 15 minutes
    public static final long TIME_MILLIS_BACKUP_ALARM_WINDOW = TIME_MILLIS_CONST_ONE_MINUTE * 5; // 5 minutes


    public static final String SERVER_KEY_NAME_APP_USER_ID = "app_user_id";
    /**
     * The OATH API and config entries include the https scheme, while the two SERVER_HOST_LOGGER
     * values are bare host names with no scheme.
     */
    public static final String SERVER_URL_API_OATH = "https://staging-api.example";
    public static final String SERVER_URL_API_PLACER_PROD = "";
    public static final String SERVER_URL_CONF_PLACER_PROD = "";
    public static final String SERVER_URL_CONF_OATH = "https://remote-config.example";
    public static final String SERVER_HOST_LOGGER_PLACER = "logging-api.example";
    public static final String SERVER_HOST_LOGGER_OATH = "staging-api.example";



    /**
     * Not final and not a compile-time constant, so it can be switched at runtime and readers see
     * its current value, not an inlined copy; it starts as the prod API constant.
     */
    public static String ACTIVE_SERVER = SERVER_URL_API_PLACER_PROD;

    /**
     * final fixes only the array reference; its single element can still be overwritten, since
     * arrays are mutable.
     */
    public static final String[] PLACER_REQUIRED_RUNTIME_PERMISSIONS = new String[] {
            ACCESS_FINE_LOCATION
    };

    /**
     * 180,000 ms.
     */
    public static final long TIME_MILLIS_MONITORED_BEACON_MAX_ABSENCE = TIME_MILLIS_CONST_ONE_MINUTE * 3; // 3 minutes

    public static final String MESSAGE_FOR_DEVELOPER_MISSING_GMS = "Google Play Services (GMS) not available. Please add it to improve location tracking, and reduce battery drain. Please contact info@sdk-vendor.example for further details";
    /**
     * Joined at compile time with MIN_GMS_REQUIRED_VERSION, declared further down; being a
     * constant, its value appears in the text, not 0.
     */
    public static final String MESSAGE_FOR_DEVELOPER_OUTDATED_GMS_VERSION = "Google Play Services (GMS) version is outdated. Please upgrade to version " + PlacerConstants.MIN_GMS_REQUIRED_VERSION + " or higher to improve location tracking, and reduce battery drain. Please contact info@sdk-vendor.example for further details";
    public static final String MESSAGE_FOR_DEVELOPER_GMS_MISSING = "Google Play Services (GMS) is missing. Please add it as a dependency for your app as it will improve location tracking, and reduce battery drain. Please contact info@sdk-vendor.example for further details";

    public static final int MIN_GMS_REQUIRED_VERSION = 8115000;
    /**
     * One hour, 3,600,000 ms.
     */
    public static final long TIME_MILLIS_PERSISTENCE_WATCHDOG_THRESHOLD = TIME_MILLIS_CONST_ONE_HOUR;
    public static final boolean USE_INEXACT_TIMERS = true;
    public static final boolean PERSISTENT_STATIC_MODE = true;
    /**
     * Default count limits: 50 geofences, 16 daily GMS geofence updates, 20 beacons fetched from
     * the server.
     */
    public static final int DEFAULT_LIMIT_FOR_GEOFENCES_COUNT = 50;
    public static final int DEFAULT_LIMIT_COUNT_FOR_DAILY_GMS_GEOFENCES_UPDATES = 16;
    public static final int DEFAULT_LIMIT_FOR_BEACONS_COUNT_FETCHED_FROM_SERVER = 20;

    /**
     * Up to 500 entries read from the database in one pass.
     */
    public static final int DEFAULT_LIMIT_AMOUNT_OF_TO_READ_FROM_DB_AT_ONCE = 500;
    public static final int DEFAULT_LIMIT_COUNT_FOR_DAILY_GPS_BURSTS = 8;

    public static final int DEFAULT_LIMIT_COUNT_FOR_REMOTE_API = 999;


}
