/*
 * Pulls glucose readings, calibrations and events from a remote CGM web API over OAuth, and saves
 * each one as a LogEntry, merging it into a stored entry that is close in time. The authorization
 * code, tokens and expiry live in static fields that are mirrored in the default
 * SharedPreferences. refreshAccessToken must run before any fetch, and fetchData does this before
 * it sets the bearer header. sync picks a time range and fetches readings, then calibrations, then
 * events; when anything arrived it reloads stats and requests a sync. Each instance keeps its own
 * request headers, date format and the time of the last saved entry.
 */
package com.garrotix.db.synchronization;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import android.preference.PreferenceManager;
import android.content.SharedPreferences;

import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;
import app.oauth.util.CommonUtils;
import com.garrotix.comm.dto.cgm.CGMData;
import com.garrotix.receivers.SyncService;
import com.lorvivel.wtf.SyncStatus;
import app.database.EntryStore;
import app.database.LogEntry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fendaria {

    public static String clientId = "YOUR_FENDARIA_CLIENT_ID";
    public static String clientSecret = "YOUR_FENDARIA_CLIENT_SECRET";
    /**
     * Kept percent-encoded because it is pasted unchanged into the login query string and into the
     * token form bodies.
     */
    public static String redirectUri = "diabm%3A%2F%2Fdexcom.authentication.callback";
    public static boolean authorized = false;

    public interface AuthListener {
        public void onAuthorizationChanged(boolean granted);
    }
    /**
     * Called only by onResume after a sign-in redirect; while it is null, no callback happens.
     */
    public static AuthListener authListener = null;

    /** The Fendaria web API address; the system property "fendaria.url" points it at another server. */
    private static String baseUrl = System.getProperty("fendaria.url", "https://sandbox-api.fendaria.com/v2");
    /**
     * Built once when the class loads, so later assignments to clientId or redirectUri do not
     * reach this URL.
     */
    private static String loginUrl = baseUrl + "/oauth2/login?client_id=" + clientId +
            "&redirect_uri=" + redirectUri + "&response_type=code&scope=offline_access";

    public static String tokenUrl = baseUrl + "/oauth2/token";

    private static String egvsUrl = baseUrl + "/users/self/egvs";
    private static String calibrationsUrl = baseUrl + "/users/self/calibrations";
    private static String eventsUrl = baseUrl + "/users/self/events";
    /**
     * The fetch methods fill these placeholders with formatted dates through replaceFirst.
     */
    private static String dateRangeQuery = "?startDate=#startDate#&endDate=#endDate#";

    public static String authorizationCode = "";
    public static String accessToken = "";
    public static String refreshToken = "";
    /**
     * Absolute time in milliseconds after which the token counts as expired; it is 0 until a token
     * response arrives in this process.
     */
    public static long tokenExpiry = 0;

    public static Context appContext = null;
    /**
     * initRequest puts this in UTC; fillEntryTime later swaps in a GMT instance, which has the
     * same zero offset, so request dates stay consistent.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    private EntryStore database = null;
    private int retryCount = 1;

    Timer syncTimer = null;
    /**
     * Starts at 0, so saveEntry's drop rule for bare events can never discard the first entry.
     */
    private long lastEntryTime = 0;

    private Map<String, String> requestHeaders = new HashMap<>();
    /**
     * Eleven minutes, passed to findClosestEntry as the window for finding a stored entry to merge
     * into.
     */
    private long mergeWindowMs = 11 * 60 * 1000;

    /**
     * Also sets the static appContext, which the static token methods use to read and write
     * preferences.
     */
    public Fendaria(Context context) {
        database =EntryStore.getInstance(context);
        appContext = context;
        initRequest();
    }

    /**
     * Any failure, even one missing field, is rethrown unchecked. That aborts fetchData before
     * calibrations and events are fetched, and sync then leaves the last sync time unchanged.
     * Readings already merged into the log stay there, but the CGMData batch is not saved.
     */
    private int fetchEgvs(String startDate, String endDate) {
        String url = egvsUrl + dateRangeQuery
                .replaceFirst("#startDate#", startDate)
                .replaceFirst("#endDate#", endDate);
        int egvCount = 0;

        try {
            JSONObject response = CommonUtils.getJson(url, requestHeaders, null);
            String units = response.getString("unit");
            JSONArray egvs = response.getJSONArray("egvs");
            CGMData cgmData = new CGMData(appContext);
            // Walks the array from its end, so saveEntry sees the entries in reverse array order;
            // this order matters because saveEntry compares each entry with the previous one it
            // handled.
            for (int i = egvs.length()-1; i >= 0; i--) {
                JSONObject egvObj = egvs.getJSONObject(i);
                LogEntry entry = fillEntryTime(egvObj, buildEntry(egvObj, units, false));
                cgmData.addSingleData(entry.timestamp, entry.glucose);
                saveEntry(entry);
                egvCount++;
            }
            cgmData.save();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return egvCount;
    }

    /**
     * For sensor readings the unit comes from the caller; for calibrations it is read from the
     * item itself, so the units argument is ignored.
     */
    private LogEntry buildEntry(JSONObject egvObj, String units, boolean calibration) throws JSONException {
        LogEntry entry = new LogEntry();

        if(!calibration) {
            // A missing trend or trendRate falls back to "unknown" instead of throwing.
            String trend = egvObj.has("trend") && egvObj.get("trend") != null
                    ? trendArrow(egvObj.getString("trend"))
                    : "unknown";
            String trendRate = egvObj.has("trendRate") && egvObj.get("trendRate") != null
                    ? egvObj.getString("trendRate")
                    : "unknown";
            entry.isSensor = true;
            entry.notes = "[Fendaria] Trend: " + trend + "; Trend rate: " + trendRate;
        } else {
            entry.notes = "[Fendaria] Calibration entry";
            units = egvObj.getString("unit");
        }

        float value = (float)egvObj.getDouble("value");
        // Provisional value: fillEntryTime recomputes it from the reading's own timestamp.
        entry.sourceType = PreferenceHelper.getMealTimeCategory(System.currentTimeMillis(), true);
        entry.kind = PreferenceHelper.getCurrentUserId();
        // Converts mg/dL to mmol/L, so 180 mg/dL becomes about 9.99; any other unit string keeps
        // the value unchanged.
        entry.glucose = units.equals("mg/dL") ? value / 18.018F : value;
        return entry;
    }

    /**
     * Matching is case-sensitive: only the seven exact names give arrows, and anything else yields
     * "unknown".
     */
    private String trendArrow(String trend) {
        if (trend.equals("doubleUp")) {
            return "\u2191\u2191";
        } else if (trend.equals("singleUp")) {
            return "\u2191";
        } else if (trend.equals("fortyFiveUp")) {
            return "\u2197";
        } else if (trend.equals("flat")) {
            return "\u2192";
        } else if (trend.equals("fortyFiveDown")) {
            return "\u2198";
        } else if (trend.equals("singleDown")) {
            return "\u2193";
        } else if (trend.equals("doubleDown")) {
            return "\u2193\u2193";
        } else {
            return "unknown";
        }
    }

    /**
     * The authorization code comes back through the redirect that onResume handles. This also sets
     * appContext, which refreshAccessToken needs for preferences.
     */
    public static void beginAuthorization(Activity activity) {
        openAuthorizationPage(activity);
        appContext = activity;
    }

    public static void openAuthorizationPage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(loginUrl));
        context.startActivity(intent);
    }

    /**
     * Missing state is loaded from preferences, and then a form body is chosen. With no access
     * token, the body is an authorization_code grant. With a token, a non-zero lastCheck and
     * server time past tokenExpiry, it is a refresh_token grant. An empty body keeps the current
     * token and sends no request. Preferences are read through appContext, not the context
     * argument, so appContext must already be set.
     */
    public static void refreshAccessToken(Context context, long lastCheck) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        if(Fendaria.authorizationCode.isEmpty()) {
            Fendaria.authorizationCode = prefs.getString("PREF_FENDARIA_AUTHORIZATION_CODE", "");
        }

        if(Fendaria.accessToken.isEmpty()) {
            Fendaria.accessToken = prefs.getString("PREF_FENDARIA_ACCESS_TOKEN", "");
            Fendaria.refreshToken = prefs.getString("PREF_FENDARIA_REFRESH_TOKEN", "");
        }

        String body = "";
        if(Fendaria.accessToken.isEmpty()) {
            body = "client_secret=" + clientSecret +
                    "&client_id=" + clientId +
                    "&code=" + authorizationCode +
                    "&grant_type=authorization_code" +
                    "&redirect_uri=" + redirectUri;
        }

        // Only a token response in this process sets tokenExpiry; the stored validity is never
        // read back. After a restart it is therefore 0, and a token loaded from preferences is
        // refreshed on the first check with a non-zero lastCheck.
        if(!Fendaria.accessToken.isEmpty() && lastCheck!=0) {
            long now = PreferenceHelper.getServerTimeMillis();
            long diff = now - tokenExpiry;
            if(diff > 0) {
                body = "client_secret=" + clientSecret +
                        "&client_id=" + clientId +
                        "&refresh_token=" + refreshToken +
                        "&grant_type=refresh_token" +
                        "&redirect_uri=" + redirectUri;
            }
        }

        if(!body.isEmpty()) {
            try {
                JSONObject response = CommonUtils.requestJsonObject(tokenUrl, "POST", null, null, body, false, "application/x-www-form-urlencoded");
                accessToken = response.getString("access_token");
                refreshToken = response.getString("refresh_token");
                // expires_in is in seconds; for example, 3600 sets the expiry one hour from now.
                tokenExpiry = System.currentTimeMillis() + response.getInt("expires_in") * 1000;
                PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                        .putString("PREF_FENDARIA_ACCESS_TOKEN", accessToken)
                        .putString("PREF_FENDARIA_REFRESH_TOKEN", refreshToken)
                        .putLong("PREF_FENDARIA_TOKEN_VALIDITY", tokenExpiry)
                        .commit();
            } catch (Exception e) {
                e.printStackTrace();
                // An empty token makes the next fetchData throw IllegalStateException.
                accessToken = "";
            }
        }
    }

    /**
     * Ignores null entries. Drops an entry with no dose, location, bolus or basal whose notes
     * contain "Event" when it lands less than 15 minutes after the last handled entry; for
     * example, a health event 10 minutes after a reading. Otherwise it merges the entry into the
     * closest stored one or inserts it, and both paths set flagBits to 1. A dropped entry does not
     * advance lastEntryTime.
     */
    private void saveEntry(LogEntry entry) {
        if (entry == null)
            return;

        // Skip bare events that arrive within 15 minutes of the previous entry
        if(entry.timestamp < lastEntryTime + (15 * 60 * 1000)
                && entry.insulinDose == 0 && entry.location == 0 && entry.bolus == 0 && entry.basal == 0
                && entry.notes.contains("Event"))
            return;

        LogEntry lastEntry = database.findClosestEntry(entry.timestamp, mergeWindowMs);

        if (lastEntry == null) {
            entry.flagBits = 1;
            Log.d("Fendaria", "Inserted entry ");
            database.saveEntry(entry);
        } else {
            lastEntry.flagBits = 1;
            // When a stored entry from this source receives an incoming entry with trend text, its
            // notes are cleared first, so mergeFrom starts from empty notes.
            if(lastEntry.notes.contains("[Fendaria]") && entry.notes.contains("Trend")) {
                lastEntry.notes = "";
            }
            lastEntry.mergeFrom(entry); LogEntry mergedEntry = lastEntry;
            Log.d("Fendaria", "Merged entry ");
            database.updateEntry(mergedEntry);
        }

        lastEntryTime = entry.timestamp;
    }

    public static void setAuthorized(boolean authorized) {
        Fendaria.authorized = authorized;
    }

    /**
     * Passes startTime as lastCheck, so a start of 0 skips the expiry check. Calibration and event
     * failures are only printed and counted as zero, while any glucose failure propagates to the
     * caller.
     */
    private int fetchData(long startTime, long endTime) {
        refreshAccessToken(appContext, startTime);
        if (accessToken.isEmpty()) throw new IllegalStateException("Fendaria access token unavailable");
        // Set after the refresh, so all three requests carry the newest token.
        requestHeaders.put("Authorization", "Bearer " + accessToken);

        String startDate = dateFormat.format(startTime);
        String endDate = dateFormat.format(endTime);

        int entryCount = 0;
        entryCount += fetchEgvs(startDate,endDate);
        entryCount += fetchCalibrations(startDate,endDate);
        entryCount += fetchEvents(startDate,endDate);

        return entryCount;
    }

    /**
     * Walks the array in reverse like fetchEgvs, but calibrations are not added to CGMData. An
     * error stops the loop and returns the count reached so far.
     */
    private int fetchCalibrations(String startDate, String endDate) {
        String url = calibrationsUrl + dateRangeQuery
        .replaceFirst("#startDate#", startDate)
        .replaceFirst("#endDate#", endDate);
        int entryCount = 0;
        try {
            JSONObject response = CommonUtils.getJson(url, requestHeaders, null);
            JSONArray calibrations = response.getJSONArray("calibrations");
            for (int i = calibrations.length()-1; i >= 0; i--) {
                JSONObject calibrationObj = calibrations.getJSONObject(i);
                LogEntry calibrationEntry = buildEntry(calibrationObj, "", true);
                fillEntryTime(calibrationObj, calibrationEntry);
                saveEntry(calibrationEntry);
                entryCount++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return entryCount;
    }

    /**
     * Passes a non-zero lastCheck, so the call either exchanges the stored code or refreshes an
     * expired token.
     */
    public static void startInitialSync(Context context) {
        refreshAccessToken(context, System.currentTimeMillis() - (30L * 24 * 60 * 60 * 1000));
    }

    /**
     * Skips deleted events; every other event is counted even if saveEntry then drops it. An event
     * of an unrecognised type, or an insulin event with another subtype, is saved with only the
     * note prefix, time and category fields.
     */
    private int fetchEvents(String startDate, String endDate) {
        String url = eventsUrl + dateRangeQuery
                .replaceFirst("#startDate#", startDate)
                .replaceFirst("#endDate#", endDate);
        int entryCount = 0;
        try {
            JSONObject response = CommonUtils.getJson(url, requestHeaders, null);
            JSONArray events = response.getJSONArray("events");
            for (int i = events.length()-1; i >= 0; i--) {
                JSONObject event = events.getJSONObject(i);
                String eventType = event.getString("eventType");
                if(eventType.equals("deleted"))
                    continue;

                LogEntry entry = new LogEntry();
                // saveEntry looks for this prefix when it decides whether to clear stored notes
                // before a merge.
                entry.notes = "[Fendaria] ";

                if(eventType.equals("carbs")) {
                    entry.insulinDose = (float)event.getDouble("value");
                } else if (eventType.equals("insulin")) {
                    String insulinType = event.has("eventSubType") && event.getString("eventSubType") != null
                            ? event.getString("eventSubType")
                            : "";

                    if(insulinType.equals("fastActing")) {
                        entry.bolus = (float)event.getDouble("value");
                        entry.activity = PreferenceHelper.getMedication2Id();
                    } else if(insulinType.equals("longActing")) {
                        entry.basal = (float)event.getDouble("value");
                        entry.carbSource = PreferenceHelper.getMedication1Id();
                    }
                } else if (eventType.equals("exercise")) {
                    entry.location = event.getInt("value");
                    entry.tags = event.getString("eventSubType");
                    entry.illness = 1;
                } else if (eventType.equals("health")) {
                    // A missing subtype leaves only the prefix, so the event does not match
                    // saveEntry's "Event" drop rule.
                    if(event.opt("eventSubType") != null)
                        entry.notes += "Event: " + event.getString("eventSubType");
                }

                entry.sourceType = PreferenceHelper.getMealTimeCategory(System.currentTimeMillis(), true);
                entry.kind = PreferenceHelper.getCurrentUserId();

                saveEntry(fillEntryTime(event,entry));
                entryCount++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return entryCount;
    }

    /**
     * Stores systemTime parsed as GMT as the timestamp, and builds a zone id from the whole-hour
     * gap between displayTime and systemTime.
     */
    private LogEntry fillEntryTime(JSONObject event, LogEntry entry) throws JSONException, ParseException {
        String systemTime = event.getString("systemTime");
        String displayTime = event.getString("displayTime");

        // Replaces the instance's formatter, so later fetchData calls format request dates with
        // this GMT instance.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        Date systemDate = dateFormat.parse(systemTime);
        int hourDiff = hoursBetween(systemTime, displayTime);
        // A displayTime 2 hours ahead gives "GMT+2", 5 hours behind gives "GMT-5", and no gap
        // gives "GMT+0".
        String zoneId = (hourDiff < 0 ? "GMT" : "GMT+") + hourDiff;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone(zoneId));
        calendar.setTimeInMillis(systemDate.getTime());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        entry.timestamp = systemDate.getTime();
        entry.sourceType = PreferenceHelper.getMealTimeCategory(entry.timestamp, true);
        entry.timeZoneId = zoneId;

        return entry;
    }

    /**
     * Clears the in-memory code and tokens, blanks the stored code, removes the stored tokens and
     * turns the feature preference off. Preferences go through appContext, not the context
     * argument.
     */
    public static void disconnect(Context context) {
        accessToken = "";
        refreshToken = "";
        authorizationCode = "";
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString("PREF_FENDARIA_AUTHORIZATION_CODE","").remove("PREF_FENDARIA_ACCESS_TOKEN").remove("PREF_FENDARIA_REFRESH_TOKEN").putBoolean("pref_use_fendaria", false).commit();
        setAuthorized(false);
    }

    /**
     * Parses both strings in the same zone, so their difference is the displayed offset. Division
     * truncates toward zero, so a 5.5-hour gap gives 5 and a -5.5-hour gap gives -5.
     */
    private int hoursBetween(String systemTime, String displayTime) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date systemDate = null;
        Date displayDate = null;
        try {
            systemDate = dateFormat.parse(systemTime);
            displayDate = dateFormat.parse(displayTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long diffMillis = displayDate.getTime() - systemDate.getTime();
        return (int)(diffMillis / (60 * 60 * 1000));
    }

    /**
     * Any exception from the token check or the glucose fetch reaches the caller.
     */
    public int fetchRange(long start, long end) throws Exception {
        return fetchData(start,end);
    }

    /**
     * Seeds the header with whatever token is in memory, possibly empty; fetchData overwrites it
     * after refreshing.
     */
    public void initRequest() {
        Fendaria.this.requestHeaders.put("Authorization", "Bearer " + accessToken);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Returns quietly when the feature is off or there is no network. The last sync time is stored
     * only after fetchRange succeeds, so a failed run retries the same range. Exceptions are
     * logged, not thrown.
     */
    public void sync() {
        try {
            if(!PreferenceHelper.isUseFendaria()) return;
            if(!PreferenceHelper.isNetworkConnected(appContext)) return;

            Log.i("Fendaria", "Syncing Fendaria ...");
            SyncStatus syncStatus = new SyncStatus(appContext);
            long startTime = syncStatus.getLastFendariaSync();
            if(startTime==0) {
                // The long literal is needed because 30 days is 2,592,000,000 ms, more than the
                // int maximum of 2,147,483,647.
                startTime = System.currentTimeMillis() - (30L * 24 * 60 * 60 * 1000);
            }

            long endTime = PreferenceHelper.getServerTimeMillis(); // now

            int records = fetchRange(startTime, endTime);

            syncStatus.setLastFendariaSync(endTime);

            Log.i("Fendaria", "Received fendaria entries. Count=" + records);
            // Stats reload and the sync request happen only when at least one entry was counted.
            if(records > 0) {
                StatsEngine.getInstance(appContext).reloadStats();
                SyncService.requestSync(appContext, false, false, false, true,
                        false, false, false);
            }
            PreferenceManager.getDefaultSharedPreferences(appContext).edit().putLong(PreferenceHelper.getUserScopedKey("PREF_FENDARIA_LAST_CHECK_TIME"), PreferenceHelper.getServerTimeMillis()).commit();
        } catch (Exception e) {
            Log.e("Fendaria", Log.getStackTraceString(e));
        }
    }

    /**
     * The sign-in redirect as an older version handled it in the activity that received it;
     * FendariaAuthenticationActivity does this now.
     */
    public void onResume(Activity activity) {
        if(activity.getIntent()!=null && activity.getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            Uri returnedUrl = activity.getIntent().getData();
            // The redirect is handled only when it carries a code; a redirect with only an error
            // parameter does nothing and the activity stays open.
            if(returnedUrl.getQueryParameter("code")!=null) {

                if(returnedUrl.getQueryParameter("error")!=null) {
                    String error = returnedUrl.getQueryParameter("error");
                    Log.e("Fendaria", "An error has occurred : " + error);
                } else {
                    Fendaria.authorizationCode = returnedUrl.getQueryParameter("code");
                    // The token exchange runs within this call, so afterwards a non-empty
                    // accessToken signals success.
                    startInitialSync(appContext);
                    // The code and feature flag are stored only when a listener is set; on success
                    // refreshAccessToken has already saved the tokens.
                    if(authListener!=null) {
                        if(!Fendaria.accessToken.isEmpty()) {
                            long now = PreferenceHelper.getServerTimeMillis();
                            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                                    .putLong(PreferenceHelper.getUserScopedKey("PREF_FENDARIA_LAST_CHECK_TIME"), now)
                                    .putString("PREF_FENDARIA_AUTHORIZATION_CODE", Fendaria.authorizationCode)
                                    .putString("PREF_FENDARIA_ACCESS_TOKEN", Fendaria.accessToken)
                                    .putString("PREF_FENDARIA_REFRESH_TOKEN", Fendaria.refreshToken)
                                    .putBoolean("pref_use_fendaria", true).commit();
                            authListener.onAuthorizationChanged(true);
                        } else {
                            authListener.onAuthorizationChanged(false);
                        }
                    }
                    // Finishes whether or not a listener was set or a token was obtained.
                    activity.finish();
                }

            }
        }

    }
}
