/*
 * Imports Fitbit activities and weight logs into the EntryStore as LogEntry rows, merging into an
 * existing entry found within five minutes. The constructor reads the saved token and builds the
 * Bearer header that every request reuses. sync() runs two separate blocks, activities then
 * weight. Each block reads a user-scoped last-check time, requests at most 30 days back, saves
 * each JSON item through saveActivity or saveWeight, and stores the last returned timestamp as the
 * next check time. A failure in one block is logged and does not stop the other, and a report sync
 * is started at the end.
 */
package app.fendaria;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.database.EntryStore;
import app.database.LogEntry;
import app.oauth.util.CommonUtils;
import app.prefs.TaggedHolder;
import app.insulin.PreferenceHelper;
import app.prefs.PrefsHelper;
import app.sync.ReportUtils;
import com.garrotix.receivers.SyncWorker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FitBitSync {

    /**
     * Maps a Fitbit activityTypeId to the integer stored in LogEntry.illness. saveActivity uses 1
     * for any id not present.
     */
    public static final ParamMap activityTypes = new ParamMap();

    // Fitbit activityTypeId -> stored activity code; later puts overwrite earlier ones
    static {
        // Several ids share one code, such as these three, which all map to 2.
        activityTypes.put(90004, 2);
        activityTypes.put(90005, 2);
        activityTypes.put(315, 2);

        activityTypes.put(15020, 5);
        activityTypes.put(15620, 6);
        activityTypes.put(15040, 7);
        activityTypes.put(15725, 8);
        activityTypes.put(90001, 10);
        activityTypes.put(15100, 11);
        activityTypes.put( 2020, 12);
        activityTypes.put( 2040, 13);
        activityTypes.put(15150, 14);
        activityTypes.put(90015, 15);
        activityTypes.put(15170, 17);
        activityTypes.put( 3031, 18);
        activityTypes.put(18090, 19);
        activityTypes.put(19150, 20);
        activityTypes.put(90017, 21);
        activityTypes.put(15200, 23);
        activityTypes.put(15210, 26);
        activityTypes.put(15240, 27);
        activityTypes.put( 8245, 28);
        activityTypes.put(15255, 29);
        activityTypes.put(15300, 30);
        activityTypes.put(15320, 31);
        activityTypes.put(90012, 33);
        activityTypes.put(15360, 34);
        activityTypes.put(15370, 35);
        activityTypes.put(90006, 36);
        activityTypes.put(19030, 37);
        activityTypes.put(15711, 39);
        activityTypes.put(12020, 41);
        activityTypes.put(12025, 41);

        activityTypes.put(15551, 42);
        activityTypes.put(18100, 43);
        activityTypes.put(55002, 45);
        activityTypes.put(15430, 48);
        activityTypes.put( 7075, 49);
        activityTypes.put( 1009, 51);
        activityTypes.put(18300, 53);
        activityTypes.put(18110, 55);
        activityTypes.put(53001, 57);
        activityTypes.put(53002, 57);
        activityTypes.put(53003, 57);

        activityTypes.put(15510, 58);
        activityTypes.put(15530, 60);
        activityTypes.put(17120, 62);
        activityTypes.put(90014, 64);
        activityTypes.put(90003, 65);
        activityTypes.put(15560, 66);
        activityTypes.put(90009, 67);
        activityTypes.put(18120, 68);
        activityTypes.put(18200, 70);
        activityTypes.put(15580, 71);
        activityTypes.put(19160, 73);
        activityTypes.put(19200, 76);
        activityTypes.put(19190, 77);
        activityTypes.put(15605, 78);
        activityTypes.put(15640, 79);
        activityTypes.put(55001, 80);
        activityTypes.put(15650, 81);
        activityTypes.put(18220, 86);
        activityTypes.put(90024, 87);
        activityTypes.put(15660, 88);
        activityTypes.put(15680, 90);
        activityTypes.put(90019, 91);

        // 15711 was already put with 39 above. This second put replaces it, so a lookup of 15711
        // yields 95.
        activityTypes.put(15711, 95);

        // In the same way, 90003 first maps to 65 and ends as 97 after this put.
        activityTypes.put(90003, 97);
        activityTypes.put(18360, 98);
        activityTypes.put( 2050, 99);
        activityTypes.put(15730, 102);
        activityTypes.put(52001, 103);
        activityTypes.put(56001, 104);
    }

    public final Context context;
    /**
     * Used by saveActivity for start times that carry an offset such as +01:00 instead of a
     * literal Z. The parsed offset fixes the instant.
     */
    public final SimpleDateFormat isoOffsetFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
    /**
     * The Z here is quoted text, not a zone pattern. The constructor sets this format to UTC so
     * such times are read as UTC and not in the device zone.
     */
    public final SimpleDateFormat isoUtcFormat    = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    public String username = "";
    public String token = "";
    public EntryStore store = null;

    /**
     * Built once in the constructor, so a token saved later is not picked up by this instance.
     */
    public HashMap headers;


    /** The Fitbit Web API address; the system property "fitbit.url" points it at another server. */
    public static String apiUrl() {
        return System.getProperty("fitbit.url", "https://api.fitbit.com");
    }

    public FitBitSync(Context ctx) {
        context = ctx;
        store = EntryStore.getInstance(ctx);

        // Missing preferences give empty strings, not null, so the header below can always be
        // built.
        SharedPreferences fitBitPreferences = ctx.getSharedPreferences("FitBitPrefs", Context.MODE_PRIVATE);
        token = fitBitPreferences.getString("garrotix.com.FITBIT.OAUTH2.TOKEN", "");
        username = fitBitPreferences.getString("garrotix.com.FITBIT.USERNAME", "");

        headers = new HashMap();
        headers.put("Authorization", "Bearer " + token);
        // Without this, the quoted Z would match but the time would be read in the device's
        // default zone.
        isoUtcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Builds the note text for an activity: the [FitBit] marker, then one "Label:value; " pair for
     * each present field. For example, {activityName: Walk, calories: 120, steps: 0} gives
     * "[FitBit]; Activity:Walk; Calories:120; ", because steps is 0. saveActivity and saveWeight
     * search for this marker so that an entry is not tagged twice.
     */
    public static String describe(JSONObject json) {
        String notes = "[FitBit]; ";
        notes += appendField(json, "activityName", "Activity");
        notes += appendField(json, "calories", "Calories");
        notes += appendField(json, "distance", "Distance (km)");
        notes += appendField(json, "steps", "Steps");
        return notes;
    }

    /**
     * Returns "" when the key is absent, when the value is exactly "0" or empty, or when getString
     * throws, so the caller can concatenate the result without checks. Only the exact text "0" is
     * skipped; "0.0" would be kept.
     */
    public static String appendField(JSONObject json, String key, String outputKey) {
        if (json.has(key)) {
            try {
                String val = json.getString(key);
                if (!val.equals("0") && !val.equals("")) {
                    return outputKey + ":" + json.getString(key) + "; ";
                }
            }
            catch (JSONException e) {
            }
        }
        return "";
    }

    /**
     * Turns one activity JSON object into a LogEntry and either saves it or merges it, returning
     * its timestamp so sync() can record progress. The duration is stored in minutes in location,
     * and the activity code in illness.
     */
    public final long saveActivity(JSONObject json) throws JSONException {

        LogEntry entry = new LogEntry();

        // duration
        entry.location = (int)(json.getLong("activeDuration") / 60000);

        // activity - SAVE IN ILLNESS
        Integer activityId = json.getInt("activityTypeId");
        entry.illness = activityTypes.containsKey(activityId) ? (Integer) activityTypes.get(activityId) : 1;

        // date:time
        Date start = null;
        // Times containing Z go to the UTC format and all others go to the offset format.
        String startTime = json.getString("originalStartTime");
        if (!startTime.contains("Z")) {
            try {
                start = isoOffsetFormat.parse(startTime);
            }
            catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            try {
                start = isoUtcFormat.parse(startTime);
            }
            catch (ParseException e) {
                e.printStackTrace();
            }
        }
        entry.timestamp = start.getTime();
        entry.timeZoneId = TimeZone.getDefault().getID();
        entry.sourceType = PreferenceHelper.getMealTimeCategory(entry.timestamp, false);
        entry.kind = PreferenceHelper.getCurrentUserId();
        entry.deletedTime = PreferenceHelper.getDeviceId();

        // do we have an entry in that time frame?
        LogEntry oldEntry = store.findClosestEntry(entry.timestamp, 1000 * 60 * 5);
        // An entry found within five minutes absorbs the activity instead of a new row being
        // added. The description is set only when the old notes lack [FitBit], so importing the
        // same activity again does not add a second description.
        if (oldEntry != null) {
            if (oldEntry.notes == null || !oldEntry.notes.contains("[FitBit]")) {
                entry.notes = describe(json);
            }
            oldEntry.flagBits = 1;
            oldEntry.mergeFrom(entry);
            store.updateEntry(oldEntry);
        } else {
            entry.notes = describe(json);
            entry.flagBits = 1;
            store.saveEntry(entry);
        }

        // Returns the Fitbit start time even when the data was merged into an older entry, so
        // sync() records the Fitbit time and not the matched entry's time.
        return entry.timestamp;
    }

    /**
     * Saves one weight log the same way saveActivity saves an activity. Here the timestamp comes
     * from separate date and time strings, and the note is only the [FitBit] marker.
     */
    public final long saveWeight(JSONObject json) throws JSONException {
        LogEntry entry = new LogEntry();

        if (json.has("weight")) {
            // getInt truncates a fractional weight, so 72.6 becomes 72. A value of 0 or less
            // leaves entry.weight at its default.
            int weight = json.getInt("weight");
            // insulinOnBoard receives the weight from the user's preferences, not the Fitbit
            // value.
            entry.insulinOnBoard = PreferenceHelper.getWeightKg();
            entry.weight = ((weight > 0) ? weight : entry.weight);
        }

        // time
        String time = json.getString("date") + " " + json.getString("time");
        // A new formatter is made on each call with no time zone set, so the date and time are
        // read as device-local.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            entry.timestamp = sdf.parse(time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        entry.timeZoneId = TimeZone.getDefault().getID();
        entry.sourceType = PreferenceHelper.getMealTimeCategory(entry.timestamp, false);
        entry.kind = PreferenceHelper.getCurrentUserId();
        entry.deletedTime = PreferenceHelper.getDeviceId();

        // is there an entry at the time?
        LogEntry oldEntry = store.findClosestEntry(entry.timestamp, 1000 * 60 * 5);
        if (oldEntry != null) {
            if (oldEntry.notes == null || !oldEntry.notes.contains("[FitBit]")) {
                // Puts the marker on its own line after the existing notes, or uses it alone when
                // there were no notes.
                oldEntry.notes = (oldEntry.notes == null) ? "[FitBit]" : oldEntry.notes + "\n[FitBit]";
            }
            oldEntry.flagBits = 1;
            oldEntry.mergeFrom(entry);
            store.updateEntry(oldEntry);
        } else {
            entry.notes = "[FitBit]";
            entry.flagBits = 1;
            // save new entry
            store.saveEntry(entry);
        }

        return entry.timestamp;
    }

    /**
     * Each section has its own try block, so a failure in the activity import still lets the
     * weight import run, and the report sync starts either way.
     */
    public final void sync() {
        /////////////////////// ACTIVITIES
        try {
            SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
            String prefLastCheckKey = PreferenceHelper.getUserScopedKey("PREF_Fitbit_LAST_CHECK_TIME_ACTIVITIES");
            // The default places the first run 30 days back. The check below also caps a stored
            // time that is older than that.
            long lastCheck = sPref.getLong("" + prefLastCheckKey, System.currentTimeMillis() - 1000L * 3600L * 24 * 30);    // within last 30 days

            // within last 30 days
            if (System.currentTimeMillis() - lastCheck > 1000L * 3600L * 24 * 30) {
                // For example, a stored check time 45 days old is moved forward to exactly 30 days
                // ago, so at most 30 days are requested.
                lastCheck = System.currentTimeMillis() - 1000L * 3600L * 24 * 30;
            }

            // afterDate uses only the day of lastCheck, in the device zone. With sort=desc and
            // limit=100, at most 100 activities are fetched per run.
            String urlStr = apiUrl() + "/1/user/-/activities/list.json?offset=0&limit=100&sort=desc&afterDate=" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(lastCheck));
            JSONObject json = CommonUtils.requestJsonObject(urlStr, "GET", headers, null, "", false, null);

            // This stays 0 when the list is empty or a JSONException ends parsing, and 0 is then
            // stored. On the next run, that 0 is older than 30 days and gets capped to 30 days
            // back.
            long lastTime = 0L;

            try {
                JSONArray arr = json.getJSONArray("activities");

                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    // The list is sorted descending, so after the loop this holds the timestamp of
                    // the oldest activity returned, not the newest.
                    lastTime = saveActivity(obj);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            TaggedHolder pref = PrefsHelper.edit(context);
            pref.putLongPref(lastTime, PreferenceHelper.getUserScopedKey("PREF_Fitbit_LAST_CHECK_TIME_ACTIVITIES"));
            pref.commitEdits();

            String response = json.toString();
        }
        catch (Exception e) {
            Log.e("FitBitSync", "Activity sync failed", e);

        }

        /////////////////////// WEIGHT
        try {
            SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
            String prefLastCheckKey = PreferenceHelper.getUserScopedKey("PREF_Fitbit_LAST_CHECK_TIME_WEIGHT");
            // With no stored value, the range starts 30 days back, the same as in the activity
            // block.
            long lastCheck = sPref.getLong("" + prefLastCheckKey, System.currentTimeMillis() - 1000L * 3600L * 24 * 30);    // within last 30 days

            // within last 30 days
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

            Date start;
            Date end = new Date();
            String startDate;
            String endDate = sdf.format(end);

            // Here the 30-day cap is applied to the start date. A check 10 days old starts the
            // range 10 days back, and one 40 days old starts it 30 days back.
            if (end.getTime() - lastCheck > 1000L * 3600 * 24 * 30) {
                start = new Date(end.getTime() - 1000L * 3600 * 24 * 30);
                startDate = sdf.format(start);
            } else {
                start = new Date();
                start.setTime(lastCheck);
                startDate = sdf.format(start);
            }

            // Both ends of the range are whole days in the device zone, so logs from the first day
            // can be returned again. saveWeight then looks those up with findClosestEntry.
            String urlStr = apiUrl() + "/1/user/-/body/log/weight/date/" + startDate + "/" + endDate + ".json";
            JSONObject json = CommonUtils.requestJsonObject(urlStr, "GET", headers, null, "", false, null);

            long lastTime = 0L;

            try {
                JSONArray arr = json.getJSONArray("weight");

                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    // Each log's timestamp overwrites the last, so the final log in response order
                    // sets the next check time.
                    lastTime = saveWeight(obj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            TaggedHolder pref = PrefsHelper.edit(context);
            pref.putLongPref(lastTime, PreferenceHelper.getUserScopedKey("PREF_Fitbit_LAST_CHECK_TIME_WEIGHT"));
            pref.commitEdits();
        } catch (Exception e) {
            Log.e("FitBitSync", "Weight sync failed", e);

        }

        HashSet syncs = SyncWorker.activeSyncs;
        // Runs after both imports, whether or not either one succeeded.
        ReportUtils.startSync(context, false, false, false, true, false, false);
    }

}
