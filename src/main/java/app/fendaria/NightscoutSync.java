/*
 * Imports diary data from a Nightscout server into the local EntryStore. The constructor reads
 * user-scoped preferences and calls configure, which sets the shared static address and secrets
 * and probes the status endpoint, leaving the auth headers in the headers map. sync asks the app's
 * own API for a start time and calls downloadRange, which fetches treatments and then sensor
 * entries; parseTreatments turns each JSON element into a LogEntry that is saved or merged into a
 * nearby entry. The time of the last accepted glucose row is kept in mLastEntryTime and posted
 * back afterwards.
 */
package app.fendaria;

import app.ui2.AppUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.database.EntryStore;
import app.database.LogEntry;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;
import api.ApiClient;
import app.oauth.util.CommonUtils;
import app.prefs.TaggedHolder;
import app.sync.ReportUtils;
import app.util.StringUtils;
import app.prefs.PrefsHelper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NightscoutSync {

    /**
     * Static, so the address and secrets written by configure are shared by every instance in the
     * process; each configure call with a non-blank address rewrites all three.
     */
    public static String baseUrl = "";
    public static String apiSecret = "";
    public static String apiSecretHash = "";
    public static volatile boolean initialized = false;

    /** Time of the last synced glucose entry, used to skip older sensor entries. */
    public long mLastEntryTime = 0;
    /** Headers for server requests. */
    public final HashMap headers = new HashMap();

    public final Context context;
    /**
     * Set by configure from the user-scoped interval preference, which defaults to 60 minutes.
     */
    public int syncIntervalMinutes;
    public final EntryStore database;
    /**
     * First parser tried for string timestamps in parseTreatments; loadPreferences sets it to GMT.
     */
    public final SimpleDateFormat isoDateFormat;
    /**
     * Day-only format for the treatments query; downloadRange sets it to the device time zone
     * before each use.
     */
    public final SimpleDateFormat dateFormat;

    public NightscoutSync(Context context) {
        database = EntryStore.getInstance(context);
        this.context = context;
        isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        // Must come after the formats are created, because loadPreferences sets the time zone on
        // isoDateFormat; it also calls configure, so the constructor makes a network status
        // request.
        loadPreferences();
    }

    /**
     * Populate a LogEntry with glucose values from a Nightscout JSON object.
     */
    public static void parseBgInfo(JSONObject json, LogEntry entry) {

        try {

            // A glucose field that reads as the text "null" counts as absent, and the sgv field is
            // tried instead.
            if(json.has("glucose") && !json.getString("glucose").equals("null")) {
                float glucose = (float) json.getDouble("glucose");

                // Explicit units decide the conversion: mg/dL is divided by 18.018, so 180 becomes
                // about 9.99 mmol/L, and any other unit string is stored unchanged.
                if(json.has("units")) {
                    // convert mg/dL to mmol/L
                    if(json.getString("units").toLowerCase().equals("mg/dl"))
                        glucose /= 18.018F;
                    entry.glucose = glucose;
                } else {
                    // values above 40 are treated as mg/dL
                    if(glucose > 40)
                        glucose /= 18.018F;
                    entry.glucose = glucose;
                }

                // Only the exact glucoseType "Sensor" marks a sensor reading; any other value, or
                // none, clears isSensor.
                entry.isSensor = json.has("glucoseType") && json.getString("glucoseType").equals("Sensor");
            } else {
                // Entries-API records carry sgv and use the same 40 threshold, so 110 becomes
                // about 6.1 while 5.5 stays 5.5, and they are always marked as sensor readings.
                if(json.has("sgv")) {
                    float glucose = (float) json.getDouble("sgv");
                    if(glucose > 40)
                        glucose /= 18.018F;
                    entry.glucose = glucose;
                    entry.isSensor = true;
                }
            }
        } catch (Exception e) {
            // JSON errors are printed and swallowed, so the entry keeps whatever fields were set
            // before the failure.
            e.printStackTrace();
        }
    }

    /**
     * Fills glucose, bolus and carbs from a treatment record; each field is optional and is
     * skipped when absent or when it reads as "null". The carbs value goes into insulinDose.
     */
    public static void parseFoodBolus(JSONObject json, LogEntry entry) {

        try {
            if (json.has("glucose") && !json.getString("glucose").equals("null"))
                parseBgInfo(json, entry);

            // parse insulin bolus
            if(json.has("insulin") && !json.getString("insulin").equals("null")) {
                try {
                    entry.bolus = (float) json.getDouble("insulin");
                    entry.activity = PreferenceHelper.getMedication1Id();
                } catch (NumberFormatException nfe) {}
            }

            // parse carbs
            if(json.has("carbs") && !json.getString("carbs").equals("null")) {
                try {
                    final String carbs = json.getString("carbs");
                    // Read as text through the localized-float helper, with an empty string giving
                    // 0; a NumberFormatException leaves insulinDose unchanged.
                    entry.insulinDose = (carbs == null || carbs.isEmpty()) ? 0 : AppUtils.parseLocalizedFloat(carbs);
                } catch (NumberFormatException nfe) {}
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // # Configuration
    public final String fetchStatus(String secret) {
        // The secret is written into the shared headers map before the request, so even a failed
        // probe leaves it as the secret that later requests send.
        headers.put("API-SECRET", secret);
        headers.put("Accept", "application/json");

        return CommonUtils.requestString(baseUrl + "/api/v1/status", "GET", headers, null, "", false, "application/json");
    }

    // # Configuration
    public final String configure(int intervalMinutes, final String address, final String secret) {
        // A blank or null address returns null before any static state changes, so the earlier
        // configuration stays and no request is made.
        if(address == null || address.trim().isEmpty())
            return null;

        String data = null;

        // remove trailing slash
        baseUrl = address.trim();
        if(baseUrl.endsWith("/")) baseUrl = StringUtils.trimEnd(1, 0, baseUrl);
        syncIntervalMinutes = intervalMinutes;


        apiSecret = secret;
        // Cleared before probing so a hash from an earlier configuration is not reused;
        // downloadRange falls back to apiSecret while this is null.
        apiSecretHash = null;

        // try current secret first
        try {
            // The plain secret is tried first, and the SHA-1 form only if this call throws.
            data = fetchStatus(apiSecret);
        } catch (Exception e) {
            // SHA1-encode the secret
            String secretHash;
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                digest.update(secret.getBytes(StandardCharsets.UTF_8));

                byte encrypted[] = digest.digest();
                StringBuilder sb = new StringBuilder();
                for (byte aEncrypted : encrypted) {
                    // Two lowercase hex digits per byte: adding 0x100 forces three digits and the
                    // first is dropped, so 0x0a gives 266, then "10a", then "0a".
                    sb.append(Integer.toString((aEncrypted & 0xff) + 0x100, 16).substring(1));
                }
                secretHash = sb.toString();
            } catch (Exception e2) {
                // If hashing fails, the second probe runs with a null secret.
                secretHash = null;
            }

            try {
                data = fetchStatus(secretHash);
                // Set only when the hashed probe returned without throwing.
                apiSecretHash = secretHash;
            } catch (Exception e3) {
                e3.getMessage();
            }
        }
        // Null when both probes throw, otherwise the body of the successful status request.
        return data;
    }

    // # Load preferences
    public final void loadPreferences() {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Every key is scoped to the current user, so another user gets a different address,
        // secret and interval.
        final String address = sharedPref.getString(PreferenceHelper.getUserScopedKey("PREF_NIGHTSCOUT_ADDRESS"), "");
        final String secret = sharedPref.getString(PreferenceHelper.getUserScopedKey("PREF_NIGHTSCOUT_SECRET"), "");
        final int syncIntervalMinutes = sharedPref.getInt(PreferenceHelper.getUserScopedKey("PREF_NIGHTSCOUT_SYNC_INTERVAL"), 60);
        final boolean allowPushToNightscout = sharedPref.getBoolean(PreferenceHelper.getUserScopedKey("PREF_NIGHTSCOUT_ALLOW_PUSH"), false);
        configure(syncIntervalMinutes, address, secret);
        final TimeZone tz = TimeZone.getTimeZone("GMT");
        isoDateFormat.setTimeZone(tz);
    }

    /**
     * Converts a Nightscout JSON array into LogEntry rows, walking it from the last element to the
     * first. entriesOnly turns on the 15-minute spacing check used for the entries API. Returns
     * how many elements had a readable timestamp, including rows later rejected as empty or too
     * close in time; elements without a usable date are skipped and not counted.
     */
    public final int parseTreatments(JSONArray response, boolean entriesOnly) throws JSONException {

        LogEntry row;
        int count = 0;
        for (int i = response.length() - 1; i >= 0; i--) {
            final JSONObject json = response.getJSONObject(i);
            row = new LogEntry();
            Date date = null;

            // Nightscout v2 reports "date" as Long, v1 "created_at" as String
            String createdAt;
            // Key order is date, then created_at, then dateString; an element with none of them is
            // dropped.
            if(json.has("date"))
                createdAt = json.getString("date");
            else if(json.has("created_at"))
                createdAt = json.getString("created_at");
            else if(json.has("dateString"))
                createdAt = json.getString("dateString");
            else {
                row = null;
                continue;
            }

            if(!json.has("date")) {
                try {
                    date = isoDateFormat.parse(createdAt);
                } catch (Exception e) {
                    // try a number of formats
                    final String ptrns[] = new String[] {
                            "yyyy-MM-dd'T'HH:mm:ss'Z'",
                            "yyyy-MM-dd'T'HH:mm:ssZ",
                            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                            "yyyy-MM-dd'T'HH:mm:ss.SS'Z'",
                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                            "yyyy-MM-dd'T'HH:mm:ss.SSSX",
                    };
                    System.out.println(createdAt);
                    // Patterns are tried in order and the first that parses wins; each runs in
                    // GMT, so strings ending in a literal Z are read as UTC.
                    for(final String check : ptrns) {
                        try {
                            final SimpleDateFormat dateFormat = new SimpleDateFormat(check);
                            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                            date = dateFormat.parse(createdAt);
                            break;
                        } catch (Exception e2) {
                            // continue
                        }
                    }
                    // right format not found - cannot parse date
                }
                // If no pattern parsed, the element is skipped and not counted.
                if(date == null) {
                    row = null;
                    continue;
                }
                row.timestamp = date.getTime();
            } else {
                // A date field is taken as epoch milliseconds; non-numeric text throws out of this
                // method to the caller.
                row.timestamp = Long.parseLong(createdAt);
            }

            row.activity = PreferenceHelper.getMedication1Id();
            row.carbSource = PreferenceHelper.getMedication2Id();
            // The time zone comes from the device, not from the Nightscout record.
            row.timeZoneId = TimeZone.getDefault().getID();
            row.sourceType = PreferenceHelper.getMealTimeCategory(row.timestamp, false);
            row.kind = PreferenceHelper.getCurrentUserId();
            row.deletedTime = PreferenceHelper.getDeviceId();

            // prefix notes with the Nightscout tag
            row.notes = "[Nightscout] ";

            // An empty event reaches the default branch, which reads glucose only.
            String event = "";
            if(json.has("eventType")) { // entries v1
                event = json.getString("eventType");
            } else {
                // Entries-API records have type but no eventType and are routed to the
                // entries_sync branch.
                if(json.has("type")) // entries v2
                    event = "entries_sync";
            }

            String notes = null;
            if(json.has("notes"))
                notes = json.getString("notes").trim();

            // row.notes is still only the prefix here, so the contains check skips notes that are
            // blank after trimming or are part of the prefix; for example "" is not appended.
            if (notes != null)
                if(!row.notes.contains(notes))
                    row.notes += notes;

            // Matching is on the lowercased event, so "Meal Bolus" and "meal bolus" take the same
            // branch.
            switch (event.toLowerCase()) {
                case "<none>": // carbs + insulin
                    parseFoodBolus(json, row);
                    break;
                case "entries_sync": // glucose record from the entries API

                    // parse basic information
                    try {
                        if (json.has("sgv")) {
                            float glucose = (float) json.getDouble("sgv");
                            if (glucose > 40) glucose /= 18.018F;
                            row.glucose = glucose;

                            row.isSensor = true;
                        }

                        // When both sgv and mgv are present, mgv is read second and wins, leaving
                        // isSensor false.
                        if (json.has("mgv")) {
                            float glucose = (float) json.getDouble("mgv");
                            if (glucose > 40) glucose /= 18.018F;
                            row.glucose = glucose;

                            row.isSensor = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                    // carbs
                case "snack bolus":
                case "meal bolus":
                    parseFoodBolus(json, row);
                    break;

                // insulin
                case "correction bolus":
                    parseFoodBolus(json, row);
                    break;

                // glucose
                case "bg check":
                    parseBgInfo(json, row);
                    break;

                case "question":
                    parseBgInfo(json, row);
                    break;

                case "announcement":
                    parseBgInfo(json, row);
                    break;

                // Repeats the parseFoodBolus steps inline and also reads the split-bolus fields.
                case "combo bolus": {

                    try {
                        if (json.has("glucose") && !json.getString("glucose").equals("null"))
                            parseBgInfo(json, row);

                        // parse insulin bolus
                        if(json.has("insulin") && !json.getString("insulin").equals("null")) {
                            try {
                                row.bolus = (float) json.getDouble("insulin");
                                row.activity = PreferenceHelper.getMedication1Id();
                            } catch (NumberFormatException nfe) {}
                        }

                        // parse carbs
                        if(json.has("carbs")) {
                            try {
                                final String carbs = json.getString("carbs");
                                row.insulinDose = (carbs == null || carbs.isEmpty()) ? 0 : AppUtils.parseLocalizedFloat(carbs);
                            } catch (NumberFormatException nfe) {}
                        }

                        // parse split boluses
                        if(json.has("splitExt")) {
                            if (json.getInt("splitExt")>0) {
                                // extraBolus is the extended part, so enteredinsulin 6 with
                                // insulin 4 gives 2; the duration is truncated into exerciseLevel,
                                // so 90.5 becomes 90.
                                row.extraBolus = (float) json.getDouble("enteredinsulin") - (float) json.getDouble("insulin");
                                row.exerciseLevel = Double.valueOf(json.getDouble("duration")).intValue();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

                case "temp basal":
                    try {
                        if(json.has("glucose"))
                            parseBgInfo(json, row);

                        if(json.has("absolute")) {
                            // An absolute rate sets isTest and stores the rate as basal.
                            row.isTest = true;
                            row.basal = (float)json.getDouble("absolute");
                            row.activity = PreferenceHelper.getMedication1Id();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case "insulin change":
                    parseBgInfo(json, row);
                    break;

                case "s start":
                    parseBgInfo(json, row);
                    break;

                // parse exercises
                case "exercise":
                    try
                    {
                        // If notes is missing, getString throws, the rest of this branch is
                        // skipped, and illness and location stay unset.
                        String exercise = json.getString("notes");

                        int secondaryType = 1;
                        try {
                            // The note text is the lookup key; a missing key unboxes null, throws,
                            // and leaves the index at 1.
                            secondaryType = (Integer) PreferenceHelper.secondaryIndexes.get(exercise);
                        } catch (Exception e) {}
                        row.illness = secondaryType;

                        if(json.has("duration"))
                            row.location = json.getInt("duration");
                        // tags gets the notes including the Nightscout prefix.
                        row.tags = row.notes;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case "d.a.d. alert":
                    parseBgInfo(json, row);
                    break;

                case "s change":
                    parseBgInfo(json, row);
                    break;

                case "site change":
                    parseFoodBolus(json, row);
                    break;

                case "carb correction":
                    parseFoodBolus(json, row);
                    break;

                case "note":
                    parseBgInfo(json, row);
                    // The duration text is appended directly after any notes, with no separator.
                    if(json.has("duration"))
                        row.notes += "Note duration: " + json.getString("duration");
                    break;

                // Nothing is parsed, so the row survives only if its notes hold more than the
                // prefix.
                case "profile switch":
                    break;

                default:
                    parseBgInfo(json, row);
                    break;
            }

            // add the result to database
            if(row != null) {

                // ignore sensor entries up to 15 minutes older than the last glucose entry
                // and entries without glucose, carbs, insulin or basal data and without notes
                boolean entryAccepted = true;

                // Any non-zero numeric field or note text beyond the prefix counts as data, so a
                // note-only record is still kept.
                final boolean isDataPresent = (row.glucose != 0 || row.insulinDose != 0 || row.getTotalBolus() != 0 || row.extraBolus !=0|| row.basal != 0) ||
                        !row.notes.trim().equals("[Nightscout]");
                // 900000 ms is 15 minutes: with mLastEntryTime at 10:00, a row at 10:10 fails and
                // one at 10:15 passes.
                final boolean isRecordTimeProper = row.timestamp >= mLastEntryTime + 900000L;
                if ((entriesOnly && !isRecordTimeProper) || !isDataPresent) {
                    entryAccepted = false;
                }

                if (entryAccepted) {

                    final long entryTime = row.timestamp;
                    final long MILLIS_TO_LOOKUP = 60 * 1000;
                    // findClosestEntry gets the row time and a 60000 ms window; the entry it
                    // returns is the merge candidate.
                    LogEntry glucose = database.findClosestEntry(entryTime, MILLIS_TO_LOOKUP);

                    // do not overwrite synced entries
                    if (glucose == null || glucose.isSynced) {
                        // New rows are saved with flagBits 1; a synced neighbour is left untouched
                        // and a separate entry is added next to it.
                        row.flagBits = 1;
                        database.saveEntry(row);
                    } else {
                        // update existing entry
                        boolean isSensorReading = false;
                        // The merged isSensor is true when the row brings no glucose and the
                        // existing entry was a sensor reading, or when the row is a sensor reading
                        // with glucose and the existing entry was a sensor reading or had none. A
                        // manual BG check merged into a sensor entry gives false.
                        if (row.glucose == 0 && glucose.isSensor) {
                            // use sensor glucose
                            isSensorReading = true;
                        }
                        if (row.isSensor && row.glucose > 0) {
                            // use latest sensor glucose or latest BG check for update
                            if (glucose.isSensor || glucose.glucose == 0)
                                isSensorReading = true;
                        }

                        glucose.flagBits = 1;
                        glucose.mergeFrom(row);
                        // Set after mergeFrom so the computed flag replaces whatever mergeFrom
                        // copied.
                        glucose.isSensor = isSensorReading;
                        database.updateEntry(glucose);
                    }

                    // remember last entry time so we can validate next records
                    if (row.glucose > 0) {
                        mLastEntryTime = row.timestamp;
                    }
                }
            }
            count++;
        }

        return count;
    }

    // # Data queries
    @SuppressWarnings("unchecked")
    public final int downloadRange(long from, long to) {

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        final long oneDay = 86400000L;

        // fetchStatus fills headers during configure whenever the address is non-blank, so this
        // branch runs only when no probe has run on this instance; it prefers the accepted hash.
        if(headers.isEmpty()) {
            headers.put("API-SECRET", apiSecretHash == null ? apiSecret : apiSecretHash);
            headers.put("Accept", "application/json");
        }

        int results = 0;
        JSONArray response;

        final TimeZone tz = TimeZone.getDefault();
        dateFormat.setTimeZone(tz);

        final String from_str = dateFormat.format(from);
        // A day is added to the end so records dated on the end day still fall under the $lte
        // bound.
        final String to_str = dateFormat.format(to + oneDay);

        // download treatments data
        try {
            // Treatments are filtered by created_at date strings and capped at 150; a failure here
            // is caught so the entries download still runs.
            response = CommonUtils.getJsonArray(baseUrl + "/api/v1/treatments?find[created_at][$gte]=" + from_str
                    + "&find[created_at][$lte]=" + to_str + "&count=150", headers);
            results = parseTreatments(response, false); // count = amount of parsed entries
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }

        // then download sensor readings
        try {
            final EntryStore db = EntryStore.getInstance (context);
            final LogEntry ns_entry = db.getNightscoutEntry();
            // Reset from the stored Nightscout entry before the entries pass, replacing any value
            // the treatments pass left; with no such entry, or one without glucose, the spacing
            // check starts from 0.
            if(ns_entry != null && ns_entry.glucose > 0.0f)
                mLastEntryTime = ns_entry.timestamp;
            else
                mLastEntryTime = 0;

            // Entries are filtered by raw epoch milliseconds rather than date strings, also capped
            // at 150.
            response = CommonUtils.getJsonArray(baseUrl + "/api/v1/entries?find[date][$gte]=" + from
                    + "&find[date][$lte]=" + to + "&count=150", headers);

            results += parseTreatments(response, true);
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }

        sharedPref.getBoolean(PreferenceHelper.getUserScopedKey("PREF_NIGHTSCOUT_ALLOW_PUSH"), false);

        return results;
    }

    /**
     * Downloads new Nightscout data when Nightscout sync is enabled and
     * a network connection is available.
     */
    public final void sync() {
        final Context context = this.context;
        try {
            if (!PreferenceHelper.isNightscoutEnabled())
                return;
            if (!PreferenceHelper.isNetworkConnected(context))
                return;

            // Get timestamp indicating the time of the last glucose entry we need to sync from
            final ApiClient apiClient = new ApiClient(context);
            final String url = "/diary/entries/get_nightscout_timestamp";

            String result = apiClient.getText(url);
            // The reply's last character is dropped before it is parsed as a long; an empty or
            // non-numeric reply throws and is handled by the outer catch.
            final long fromDate = Long.parseLong(result.substring(0, result.length() - 1));

            // Sync Nightscout data
            final int downloadedRecords = downloadRange(fromDate, PreferenceHelper.getServerTimeMillis());

            // Update the last glucose time
            if (mLastEntryTime > 0)
                CommonUtils.requestString(apiClient.baseUrl.concat("/diary/entries/set_nightscout_timestamp"),
                        "POST", apiClient.requestHeaders, apiClient.cookies, mLastEntryTime + "", true, "text/plain");

            // Refresh UI
            if (downloadedRecords > 0) {
                // Stats are reloaded and the further sync started only when at least one element
                // was counted, and the check time is saved only in that case.
                StatsEngine.getInstance(context).reloadStats();
                ReportUtils.startSync(
                        this.context,
                        false,
                        false,
                        false,
                        true,
                        false, false);

                final TaggedHolder p = PrefsHelper.edit(context);
                final String key = PreferenceHelper.getUserScopedKey("PREF_NIGHTSCOUT_LAST_CHECK_TIME");
                // Stored as server time, the same clock used for the download's end bound.
                p.putLongPref(PreferenceHelper.getServerTimeMillis(), key);
                p.commitEdits();

            }

        } catch (Exception e) {
            // Every exception in the sync path ends here, so a failure never reaches the caller.
            Log.e("NightscoutSync", "Nightscout sync failed", e);
        }
    }


}
