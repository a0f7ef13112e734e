/*
 * Keeps a local diary of log entries and Google Fit in step in both directions. syncGoogleFit
 * throttles itself, works out a read window from the stored last-sync time and starts asynchronous
 * reads of weight, sessions, activity segments and nutrition. The read listeners share one counter
 * and are given this object. processDataSets turns a read response into new or merged entries, and
 * saveFoodLogs groups food points into meals. syncGoogleFit then walks local candidate entries and
 * writes weights, activity sessions and nutrition points back to Fit. Activity ids go through
 * activityCodes one way and activityNames the other, and meal types are mapped in both directions.
 */
package app.fendaria;

import app.clicks.CallbackAdapter;
import app.database.EntryStore;
import app.database.LogEntry;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;
import app.listeners.GoogleFitConnectionCallbacks;
import app.listeners.GoogleFitConnectionListener;
import app.sync.ReportUtils;
import app.ui2.AppUtils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.gson.Gson;
import com.garrotix.R;
import com.garrotix.comm.dto.food.IngredientDetails;
import com.garrotix.comm.dto.food.LogEntryFood;
import com.garrotix.receivers.SyncWorker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class GoogleFitSync {
    /**
     * Set of activity names, filled in the static block with the single value "sleep".
     */
    public static final HashSet skippedTypes;
    public static boolean syncRunning;
    public final Context context;
    /**
     * Read and write permissions built in the constructor; getGoogleAccount passes them to fetch
     * the account that every Fit client call here uses.
     */
    public final FitnessOptions fitnessOptions;
    public GoogleSignInClient signInClient;
    public GoogleFitConnectionCallbacks diaryStore;
    public GoogleFitConnectionListener dataStore;
    /**
     * TimeSpan ranges; processDataSets drops any non-weight data point whose start falls inside
     * one, and syncGoogleFit empties the list in its finally block at the end of every run.
     */
    public final ArrayList skipRanges;

    /**
     * Maps a Google Fit activity string to the integer code stored in a log entry's illness field;
     * processDataSets looks codes up here, and a name not found falls back to 1.
     */
    public static final HashMap activityCodes;
    /**
     * Reverse of activityCodes, indexed by code, used by syncGoogleFit to turn an entry's illness
     * value back into a Fit activity id.
     */
    public static String[] activityNames;

    static {
        HashSet hashSet = new HashSet();
        skippedTypes = hashSet;
        hashSet.add("sleep");

        activityCodes = new HashMap();
        activityCodes.put("other", 1);
        activityCodes.put("aerobics", 2);
        activityCodes.put("football.australian", 3);
        activityCodes.put("skiing.back_country", 4);
        activityCodes.put("badminton", 5);
        activityCodes.put("baseball", 6);
        activityCodes.put("basketball", 7);
        activityCodes.put("volleyball.beach", 8);
        activityCodes.put("biathlon", 9);
        activityCodes.put("biking", 10);
        activityCodes.put("boxing", 11);
        activityCodes.put("calisthenics", 12);
        activityCodes.put("circuit_training", 13);
        activityCodes.put("cricket", 14);
        activityCodes.put("skiing.cross_country", 15);
        activityCodes.put("skating.cross", 16);
        activityCodes.put("curling", 17);
        activityCodes.put("dancing", 18);
        activityCodes.put("diving", 19);
        activityCodes.put("skiing.downhill", 20);
        activityCodes.put("elliptical", 21);
        activityCodes.put("ergometer", 22);
        activityCodes.put("fencing", 23);
        activityCodes.put("-FitnessActivities.FITNESS", 24);
        activityCodes.put("walking.fitness", 25);
        activityCodes.put("football.american", 26);
        activityCodes.put("frisbee_disc", 27);
        activityCodes.put("gardening", 28);
        activityCodes.put("golf", 29);
        activityCodes.put("gymnastics", 30);
        activityCodes.put("handball", 31);
        activityCodes.put("biking.hand", 32);
        activityCodes.put("hiking", 33);
        activityCodes.put("hockey", 34);
        activityCodes.put("horseback_riding", 35);
        activityCodes.put("housework", 36);
        activityCodes.put("ice_skating", 37);
        activityCodes.put("skating.indoor", 38);
        activityCodes.put("volleyball.indoor", 39);
        activityCodes.put("skating.inline", 40);
        activityCodes.put("running.jogging", 41);
        activityCodes.put("jump_rope", 42);
        activityCodes.put("kayaking", 43);
        activityCodes.put("kettlebell_training", 44);
        activityCodes.put("kickboxing", 45);
        activityCodes.put("skiing.kite", 46);
        activityCodes.put("kitesurfing", 47);
        activityCodes.put("martial_arts", 48);
        activityCodes.put("meditation", 49);
        activityCodes.put("martial_arts.mixed", 50);
        activityCodes.put("biking.mountain", 51);
        activityCodes.put("walking.nordic", 52);
        activityCodes.put("swimming.open_water", 53);
        activityCodes.put("p90x", 54);
        activityCodes.put("standup_paddleboarding", 55);
        activityCodes.put("paragliding", 56);
        activityCodes.put("pilates", 57);
        activityCodes.put("polo", 58);
        activityCodes.put("swimming.pool", 59);
        activityCodes.put("racquetball", 60);
        activityCodes.put("biking.road", 61);
        activityCodes.put("rock_climbing", 62);
        activityCodes.put("skiing.roller", 63);
        activityCodes.put("rowing", 64);
        activityCodes.put("rowing.machine", 65);
        activityCodes.put("rugby", 66);
        activityCodes.put("running", 67);
        activityCodes.put("sailing", 68);
        activityCodes.put("running.sand", 69);
        activityCodes.put("scuba_diving", 70);
        activityCodes.put("skateboarding", 71);
        activityCodes.put("skating", 72);
        activityCodes.put("skiing", 73);
        activityCodes.put("sledding", 74);
        activityCodes.put("snowboarding", 75);
        activityCodes.put("snowmobile", 76);
        activityCodes.put("snowshoeing", 77);
        activityCodes.put("football.soccer", 78);
        activityCodes.put("-FitnessActivities.SOFTBALL", 79);
        activityCodes.put("biking.spinning", 80);
        activityCodes.put("squash", 81);
        activityCodes.put("stair_climbing", 82);
        activityCodes.put("stair_climbing.machine", 83);
        activityCodes.put("biking.stationary", 84);
        activityCodes.put("strength_training", 85);
        activityCodes.put("surfing", 86);
        activityCodes.put("swimming", 87);
        activityCodes.put("table_tennis", 88);
        activityCodes.put("team_sports", 89);
        activityCodes.put("tennis", 90);
        activityCodes.put("treadmill", 91);
        activityCodes.put("running.treadmill", 92);
        activityCodes.put("walking.treadmill", 93);
        activityCodes.put("biking.utility", 94);
        activityCodes.put("volleyball", 95);
        activityCodes.put("wakeboarding", 96);
        activityCodes.put("walking", 97);
        activityCodes.put("water_polo", 98);
        activityCodes.put("weightlifting", 99);
        activityCodes.put("wheelchair", 100);
        activityCodes.put("windsurfing", 101);
        activityCodes.put("-FitnessActivities.WRESTLING", 102);
        activityCodes.put("yoga", 103);
        activityCodes.put("zumba", 104);

        // Sized one larger than the map so the highest code, 104, is a valid index; index 0 stays
        // null because no key maps to 0.
        activityNames = new String[activityCodes.size() + 1];
        Iterator<Map.Entry<String, Integer>> iter = activityCodes.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Integer> entry = iter.next();
            int code = entry.getValue();
            String name = entry.getKey();
            // Keys beginning with "-" still take their slot, but the reverse table stores "other"
            // there, so code 24, for example, is written to Fit as "other".
            if (name.startsWith("-")) {
                name = "other";
            }
            activityNames[code] = name;
        }
    }

    /**
     * Only sets up the permission set and the sign-in client; no Fit call is made until a sync or
     * insert method runs.
     */
    public GoogleFitSync(Context context) {
        this.signInClient = null;
        this.diaryStore = null;
        this.dataStore = null;
        this.skipRanges = new ArrayList();

        this.context = context;

        // Weight, activity segments, workout exercise and nutrition are requested for both read
        // and write, while step counts are read only, because this class only reads steps.
        fitnessOptions = FitnessOptions.builder()
                .addDataType(DataType.TYPE_WEIGHT)
                .addDataType(DataType.TYPE_WEIGHT, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_ACTIVITY_SEGMENT)
                .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_WORKOUT_EXERCISE)
                .addDataType(DataType.TYPE_WORKOUT_EXERCISE, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_NUTRITION)
                .addDataType(DataType.TYPE_NUTRITION, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_STEP_COUNT_DELTA)
                .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA)
                .build();

        // The sign-in client asks for email, profile and read/write scopes for activity, body and
        // nutrition data, which match the data types above.
        signInClient = GoogleSignIn.getClient(context,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestProfile()
                        .requestScopes(Fitness.SCOPE_ACTIVITY_READ_WRITE, Fitness.SCOPE_BODY_READ_WRITE, Fitness.SCOPE_NUTRITION_READ_WRITE)
                        .build());
    }

    /**
     * Only when add is 0 does this mark the step finished, if one was given, and start a follow-up
     * sync through ReportUtils; any other value does nothing.
     */
    public static void notifySyncDone(GoogleFitSync googleFitSync, GoogleFitSyncStep appObjectEntry, int add) {
        if (add == 0) {
            if (appObjectEntry != null) {
                appObjectEntry.finished();
            }

            HashSet<String> activeSyncs = SyncWorker.activeSyncs;
            ReportUtils.startSync(googleFitSync.context, false, false, false, true, false, false);
        }
    }

    /**
     * Returns -1 when the nutrients map has no such key, so a missing value stays apart from a
     * real zero; saveFoodLogs clamps it to 0 before adding totals.
     */
    public static float getNutrientValue(Value value, String key) {
        Float val = value.getKeyValue(key);
        if (val == null) {
            return -1F;
        }

        return val;
    }

    /**
     * Folds one meal's food list into a single log entry: it sums the nutrients, builds a bulleted
     * name list, maps the Fit meal type to a category and saves or merges the entry at startTime.
     */
    public static void saveFoodLogs(EntryStore entryStore, int mealActivityType, ArrayList foods, long startTime, String sourceName) {
        // get total values and compile list of names
        float totalCarbs = 0F;
        float totalProtein = 0F;
        float totalFat = 0F;
        float totalCalories = 0F;
        StringBuilder names = new StringBuilder();
        for (Object obj : foods) {
            LogEntryFood food = (LogEntryFood) obj;

            // Math.max keeps the -1 "missing" marker from lowering a total; carbs of -1 and 20 add
            // up to 20, not 19.
            totalCarbs += Math.max(0F, food.total_carbs);
            totalProtein += Math.max(0F, food.protein);
            totalFat += Math.max(0F, food.total_fat);
            totalCalories += Math.max(0F, food.calories);

            if (names.length() > 0) {
                names.append("\n");
            }
            // Each food gets its own bullet line, followed by its carbs when positive, for example
            // "•Toast (15g);".
            names.append("" + "\u2022" + food.name);
            if (food.total_carbs > 0) {
                names.append(" (");
                names.append(AppUtils.formatFloat(food.total_carbs, true, 1));
                names.append("g);");
            }
        }
        String totalNames = names.toString();

        // setFlag4 and the "[GoogleFit:" prefix in notes mark the entry as imported; the merge
        // checks below and in processDataSets test for that prefix.
        LogEntry entry = new LogEntry(startTime);
        entry.setFlag4();
        entry.sourceName = sourceName;
        // map the Google Fit meal type to the entry category
        switch (mealActivityType) {
            // -1 means the point had no meal type, so the category is taken from the time of day;
            // Fit values 1, 2 and 3 become 11, 12 and 13, snack becomes 0 and anything else
            // becomes 8.
            case -1:
                entry.sourceType = PreferenceHelper.getMealTimeCategory(startTime, false);
                break;
            case 1: // breakfast
                entry.sourceType = 11;
                break;
            case 2: // lunch
                entry.sourceType = 12;
                break;
            case 3: // dinner
                entry.sourceType = 13;
                break;
            case 4: // snack
                entry.sourceType = 0;
                break;
            default:
                entry.sourceType = 8;
        }
        // Carbs, protein, fat and calories go into insulinDose, sugar, fiberUnits and pulse;
        // insertNutritionData reads the same four fields back when it writes totals.
        entry.insulinDose = totalCarbs;
        entry.sugar = totalProtein;
        entry.fiberUnits = totalFat;
        // Calories are cut to a whole number, so 245.8 is stored as 245.
        entry.pulse = (int) totalCalories;
        entry.notes = "[GoogleFit: " + sourceName + "]\n" + totalNames;
        entry.flagBits = 1;

        // save foods json
        Gson gson = new Gson();
        // The full food list is kept as JSON; on upload, syncGoogleFit parses it back into one
        // nutrition point per ingredient.
        entry.foodsJson = gson.toJson(foods);

        // look for existing entry at the same time
        LogEntry existingEntry = entryStore.getEntryAtTime(startTime);
        // An existing entry at the same time is merged only if it is not itself an import, so a
        // repeat sync of the same meal leaves it alone. If no entry exists, a new one is saved.
        if (existingEntry != null) {
            if (existingEntry.notes == null || !existingEntry.notes.contains("[GoogleFit:")) {
                existingEntry.mergeFrom(entry);
                entryStore.updateEntry(existingEntry);
            }
        } else {
            entryStore.saveEntry(entry);
        }
    }

    /**
     * The account for this app's fitness options, passed to every history and sessions client this
     * class creates.
     */
    public GoogleSignInAccount getGoogleAccount() {
        return GoogleSignIn.getAccountForExtension(context, fitnessOptions);
    }

    /**
     * Builds a session insert for one local activity entry. A raw activity-segment data source
     * owned by this app package holds one data point spanning startTime to endTime, and the
     * session id is the entry id as text. notes must not be null; syncGoogleFit passes an empty
     * string when there are no tags.
     */
    public SessionInsertRequest buildSessionRequest(long entryId, String name, String activityId, String notes, long startTime, long endTime) {
        // raw data source of this app for activity segments
        DataSource ds = new DataSource.Builder()
                .setAppPackageName(context.getPackageName())
                .setDataType(DataType.TYPE_ACTIVITY_SEGMENT)
                .setType(DataSource.TYPE_RAW)
                .build();

        // one data point covering the whole session
        DataPoint dp = DataPoint.builder(ds)
                .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                .setActivityField(Field.FIELD_ACTIVITY, activityId)
                .build();

        DataSet ds2 = DataSet.builder(ds)
                .add(dp)
                .build();

        // For "other" the Fit activity carries no type, so the local name goes into the
        // description: name "Climbing" with notes "hard" gives "Climbing: hard", and empty notes
        // give just "Climbing".
        if (activityId.equalsIgnoreCase("other")) {
            notes = name + (notes.isEmpty() ? "" : ": " + notes);
        }

        // session with its name, description, identifier, activity and time range
        Session session = new Session.Builder()
                .setName(name)
                .setDescription(notes)
                .setIdentifier("" + entryId)
                .setActivity(activityId)
                .setStartTime(startTime, TimeUnit.MILLISECONDS)
                .setEndTime(endTime, TimeUnit.MILLISECONDS)
                .build();

        // The session and its single activity data set are sent together, so Fit stores both in
        // one request.
        return new SessionInsertRequest.Builder()
                .setSession(session)
                .addDataSet(ds2)
                .build();
    }

    /**
     * Writes one nutrition data point to Fit for a log entry, either for a single ingredient or,
     * when ingredientDetails is null, for the entry's stored totals.
     */
    public void insertNutritionData(LogEntry entry, int ingredientIdx, IngredientDetails ingredientDetails) {

        DataSource ds = new DataSource.Builder()
                .setAppPackageName(context)
                .setDataType(DataType.TYPE_NUTRITION)
                .setType(DataSource.TYPE_RAW)
                .build();

        String foodName;
        // With no ingredient details, the point is labeled with a generic localized food name.
        if (ingredientDetails != null) {
            foodName = ingredientDetails.getDisplayName() + " " + ingredientDetails.getServingDisplay();
        } else {
            foodName = context.getString(R.string.food_entry);
        }

        Map<String, Float> curValues = new HashMap<>();
        // A full ingredient supplies nine nutrients. The totals path can supply only the four sums
        // that saveFoodLogs stores: fat, protein, carbs and calories.
        if (ingredientDetails != null) {
            // copy values from ingredient object
            curValues.put("fat.total", ingredientDetails.getTotalFat());
            curValues.put("sodium", ingredientDetails.getSodium());
            curValues.put("fat.saturated", ingredientDetails.getSaturatedFat());
            curValues.put("protein", ingredientDetails.getProtein());
            curValues.put("carbs.total", ingredientDetails.getTotalCarb());
            curValues.put("cholesterol", ingredientDetails.getCholesterol());
            curValues.put("calories", ingredientDetails.getCalories());
            curValues.put("sugar", ingredientDetails.getSugars());
            curValues.put("dietary_fiber", ingredientDetails.getFiber());
        } else {
            // log entry totals
            float totalCalories = entry.pulse;
            float totalCarbs = entry.insulinDose;
            float totalProtein = entry.sugar;
            float totalOther = entry.fiberUnits;
            curValues.put("fat.total", totalOther);
            curValues.put("protein", totalProtein);
            curValues.put("carbs.total", totalCarbs);
            curValues.put("calories", totalCalories);
        }

        // Google Fit meal type: 1 breakfast, 2 lunch, 3 dinner, 4 snack
        int mealType = 4;
        // Reverses the category mapping of saveFoodLogs: 1, 2 and 11 become breakfast, 3, 4 and 12
        // lunch, 5, 6 and 13 dinner, and every other category stays snack (4).
        switch (entry.sourceType) {
            case 1:
            case 2:
            case 11:
                mealType = 1;
                break;
            case 3:
            case 4:
            case 12:
                mealType = 2;
                break;
            case 5:
            case 6:
            case 13:
                mealType = 3;
                break;
        }

        // Adding ingredientIdx milliseconds gives each ingredient of one entry its own timestamp:
        // three ingredients of an entry at T are written at T, T+1 and T+2.
        DataPoint dp = DataPoint.builder(ds)
                .setField(Field.FIELD_FOOD_ITEM, foodName)
                .setField(Field.FIELD_MEAL_TYPE, mealType)
                .setField(Field.FIELD_NUTRIENTS, curValues)
                .setTimestamp(entry.timestamp + ingredientIdx, TimeUnit.MILLISECONDS)
                .build();

        DataSet ds2 = DataSet.builder(ds)
                .add(dp)
                .build();

        // The insert runs asynchronously; the caller does not wait, and the result goes only to
        // the success or failure callback.
        GoogleSignInAccount googleAccount = getGoogleAccount();
        Fitness.getHistoryClient(context, googleAccount)
                .insertData(ds2)
                .addOnSuccessListener(new CallbackAdapter(7))
                .addOnFailureListener(new CallbackAdapter(6));
    }

    /**
     * Writes one weight value at the given time through a raw weight data source owned by this
     * app, without waiting for the result.
     */
    public void insertWeightData(long time, float weight) {
        DataSource d = new DataSource.Builder()
                .setAppPackageName(context)
                .setDataType(DataType.TYPE_WEIGHT)
                .setType(DataSource.TYPE_RAW)
                .build();
        DataPoint dp = DataPoint.builder(d)
                .setField(Field.FIELD_WEIGHT, weight)
                .setTimestamp(time, TimeUnit.MILLISECONDS)
                .build();
        DataSet ds2 = DataSet.builder(d)
                .add(dp)
                .build();

        GoogleSignInAccount googleAccount = getGoogleAccount();
        Fitness.getHistoryClient(context, googleAccount)
                .insertData(ds2)
                .addOnSuccessListener(new CallbackAdapter(5))
                .addOnFailureListener(new CallbackAdapter(4));
    }

    /**
     * Runs one sync. It returns "" when throttled, null once all reads have been started and all
     * uploads queued, or an error message if anything throws. Reads and writes finish later, on
     * their own callbacks.
     */
    public String syncGoogleFit(Context context, EntryStore entryStore, GoogleFitSyncStep appObjectEntry, boolean checkTimeout) {
        Cursor dataCursor = null;
        try {
            String error;
            try {
                // check too frequent calls
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                long lastSync = prefs.getLong("PREF_GOOGLE_FIT_LAST_SYNC", 0L);
                long timeNow = System.currentTimeMillis();
                final long MIN_SYNC_INTERVAL_MS = 3 * 60 * 1000;
                // Skips runs closer than three minutes apart unless checkTimeout is set. A last
                // sync 2 minutes ago returns "" at once and changes nothing.
                if ((timeNow < lastSync + MIN_SYNC_INTERVAL_MS) && !checkTimeout) {
                    return "";
                }
                // checkTimeout also posts a progress update to the UI thread, so in that case the
                // context must be an Activity or the cast throws.
                if (checkTimeout) {
                    ((Activity) context).runOnUiThread(new ProgressRunnable(appObjectEntry, 0));
                }

                // save 'last sync' time
                prefs.edit().putLong("PREF_GOOGLE_FIT_LAST_SYNC", timeNow).apply();

                // determine sync days range
                // always sync minimum 3 days
                Calendar start = Calendar.getInstance();
                // The first sync reads from a fixed early start date. Later syncs go back to
                // midnight three days before the last sync, so a last sync on Wednesday afternoon
                // reads from Sunday 00:00.
                if (lastSync == 0L) {
                    start.set(2014, Calendar.FEBRUARY, 1);
                } else {
                    start.setTimeInMillis(lastSync);
                    AppUtils.setStartOfDay(start);
                    start.add(Calendar.DATE, -3);
                }

                long startTime = start.getTimeInMillis();

                final GoogleSignInAccount googleAccount = getGoogleAccount();
                final String[] activityNames2 = this.context.getResources().getStringArray(R.array.activity_exercise_entries);
                // Activity segments need the activity-recognition permission on Android 10 and
                // later. Without it that read is not issued, and the counter starts at 3 instead
                // of 4.
                boolean needRecognitionPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                        androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED;
                int numQueries = needRecognitionPermission ? 3 : 4;
                // Every read listener receives this same counter, set to the number of reads
                // actually issued.
                final AtomicInteger counter = new AtomicInteger(numQueries);

                // read weight
                DataReadRequest dataRequest = new DataReadRequest.Builder()
                        .read(DataType.TYPE_WEIGHT)
                        .setTimeRange(startTime, timeNow, TimeUnit.MILLISECONDS)
                        .build();
                Fitness.getHistoryClient(context, googleAccount)
                        .readData(dataRequest)
                        .addOnSuccessListener(new DataReadListener(this, entryStore, appObjectEntry, counter, 0))
                        .addOnFailureListener(new CounterFailureListener(this, appObjectEntry, counter, 0));

                // read exercise sessions
                SessionReadRequest readRequest = new SessionReadRequest.Builder()
                        .setTimeInterval(startTime, timeNow - 60000L, TimeUnit.MILLISECONDS)
                        .readSessionsFromAllApps()
                        .build();
                // Sessions from all apps are read up to one minute before now, while the other
                // reads run up to now.
                Fitness.getSessionsClient(context, googleAccount)
                        .readSession(readRequest)
                        .addOnSuccessListener(new SessionReadListener(this, entryStore, appObjectEntry, counter, 1))
                        .addOnFailureListener(new CounterFailureListenerAlt(this, appObjectEntry, counter, 0));

                // The activity-segment read runs only when the permission check above found no
                // permission missing.
                if (!needRecognitionPermission) {
                    // read activity segments
                    dataRequest = new DataReadRequest.Builder()
                            .read(DataType.TYPE_ACTIVITY_SEGMENT)
                            .setTimeRange(startTime, timeNow, TimeUnit.MILLISECONDS)
                            .build();
                    Fitness.getHistoryClient(context, googleAccount)
                            .readData(dataRequest)
                            .addOnSuccessListener(new DataReadListener(this, entryStore, appObjectEntry, counter, 1))
                            .addOnFailureListener(new CounterFailureListener(this, appObjectEntry, counter, 1));
                }

                // read nutrition data
                dataRequest = new DataReadRequest.Builder()
                        .read(DataType.TYPE_NUTRITION)
                        .setTimeRange(startTime, timeNow, TimeUnit.MILLISECONDS)
                        .build();
                // The nutrition response goes to a SessionReadListener with index 0, while the
                // session read above uses index 1.
                Fitness.getHistoryClient(context, googleAccount)
                        .readData(dataRequest)
                        .addOnSuccessListener(new SessionReadListener(this, entryStore, appObjectEntry, counter, 0))
                        .addOnFailureListener(new CounterFailureListenerAlt(this, appObjectEntry, counter, 1));

                // write my entries to fit
                dataCursor = entryStore.queryGoogleFitCandidates();
                // Walks every candidate the store returns; the uploads below are queued one by one
                // and not awaited.
                dataCursor.moveToFirst();
                while (!dataCursor.isAfterLast()) {
                    LogEntry entry = EntryStore.entryFromCursor(dataCursor);
                    // Entries with flag bit 0x10 are skipped, and nothing is uploaded or marked
                    // for them.
                    if ((entry.flags & 0x10L) != 0L) {
                        dataCursor.moveToNext();
                        continue;
                    }
                    boolean updated = false;

                    // insert weight
                    if (entry.weight != 0) {
                        insertWeightData(entry.timestamp, entry.weight);
                        updated = true;
                    }

                    // insert sports session
                    if (entry.illness != 0 && entry.location > 0) {
                        // location holds minutes and illness holds the activity code, which
                        // indexes both the localized names and the Fit ids. 45 minutes gives an
                        // end time 2,700,000 ms after the start.
                        int minutes = entry.location;
                        String activityName = activityNames2[entry.illness];
                        String activityId = activityNames[entry.illness];
                        String title = entry.tags != null ? entry.tags : "";
                        SessionInsertRequest req = buildSessionRequest(entry.entryId, activityName, activityId, title, entry.timestamp, entry.timestamp + minutes * 60000);
                        insertSession(req);
                        updated = true;
                    }

                    // insert food
                    float entryTotal = entry.pulse + entry.insulinDose + entry.sugar + entry.fiberUnits;
                    // Food is uploaded only when the four stored totals add up to more than zero.
                    if (entryTotal > 0) {
                        if (entry.foodsJson == null || entry.foodsJson.trim().isEmpty()) {
                            // no foods, just one entry
                            insertNutritionData(entry, 0, null);
                        } else {
                            // insert each ingredient
                            int ingrCount = 0;
                            // Each parsed ingredient is written as its own point, and its position
                            // becomes the millisecond offset in insertNutritionData.
                            for (Object details : entry.parseIngredients()) {
                                insertNutritionData(entry, ingrCount, (IngredientDetails) details);
                                ingrCount++;
                            }
                        }
                        updated = true;
                    }

                    // Only entries that actually had something written are marked with the Google
                    // Fit source, keyed by their external id.
                    if (updated) {
                        entryStore.setGoogleFitSource(entry.externalId);
                    }

                    dataCursor.moveToNext();
                }
                // Reaching here means all reads were started and all uploads queued, not that they
                // succeeded.
                error = null;
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any exception, such as the Activity cast or a cursor error, ends the run and is
                // returned as a message rather than thrown.
                error = "Data synchronization failed: " + ex.getMessage();
            }
            return error;
        } finally {
            // Runs on every exit, including the throttled return: it empties the skip ranges and
            // closes the cursor if one was opened.
            skipRanges.clear();
            if (dataCursor != null) {
                dataCursor.close();
            }
        }
    }

    /**
     * Turns one Fit read response into log entries. Food points are grouped into meals for
     * saveFoodLogs, weights are saved or merged, and running, walking or step data becomes
     * activity entries.
     */
    public void processDataSets(EntryStore entryStore, DataReadResponse dataReadResult) {
        List<DataSet> dataSets = dataReadResult.getDataSets();

        for (DataSet dataSet : dataSets) {
            int numPoints = dataSet.getDataPoints().size();
            if (numPoints == 0) {
                continue;
            }

            // skip internal entries
            String appSource = dataSet.getDataSource().getAppPackageName();
            // Data sets with no package or with this app's own package are skipped, so points this
            // app uploaded are not imported back.
            if (appSource == null || appSource.equals(context.getPackageName())) {
                continue;
            }

            // Meal-grouping state for this data set: lastTrainingTime is the timestamp of the
            // previous food point, and mealDataType and lastDataSource belong to the meal being
            // built.
            long lastTrainingTime = 0L;
            int mealDataType = -1;
            ArrayList<LogEntryFood> tmpFoodList = new ArrayList<LogEntryFood>();
            String lastDataSource = "";

            for (DataPoint dataPoint : dataSet.getDataPoints()) {
                // skip internal entries
                String originSource = dataPoint.getOriginalDataSource().getAppPackageName();
                // Checked per point as well, because a data set from another app can still hold
                // points that came from this app.
                if (originSource != null && originSource.equals(context.getPackageName())) {
                    continue;
                }
                long startTime = dataPoint.getStartTime(TimeUnit.MILLISECONDS);
                // Cuts the start down to a whole second, so 12,345,678,901 ms becomes
                // 12,345,678,000 ms, matching the entry times used by getEntryAtTime.
                startTime = startTime - (startTime % 1000L); // make even time for secs/msecs
                long endTime = dataPoint.getEndTime(TimeUnit.MILLISECONDS);
                // Whole minutes, rounded down: a 4 minute 59 second span counts as 4.
                long duration = (endTime - startTime) / 60000L;

                String activityName = "";
                int steps = 0;
                // Scans the point's field list for an activity name and a step count; types
                // without those fields leave "" and 0.
                for (Field field : dataPoint.getDataType().getFields()) {
                    if (field.getName().equalsIgnoreCase("activity")) {
                        activityName = dataPoint.getValue(field).asActivity();
                    } else if (field.getName().equalsIgnoreCase("activity")) {
                    } else if (field.getName().equalsIgnoreCase("steps")) {
                        steps = dataPoint.getValue(field).asInt();
                    }
                }

                // normalize data types
                boolean isFood = dataPoint.getDataType().getName().equals(DataType.TYPE_NUTRITION.getName());
                boolean isWeight = dataPoint.getDataType().getName().equals(DataType.TYPE_WEIGHT.getName());
                boolean isRunning = activityName.equalsIgnoreCase("running");
                boolean isWalking = activityName.equalsIgnoreCase("walking");
                // More than 300 steps counts as a walk even when no activity name is present.
                boolean isWalkingLimited = steps > 300;

                // Points that are none of running, walking, weight, food or a step walk are
                // ignored.
                if (isRunning || isWalking || isWeight || isFood || isWalkingLimited) {
                    if (isFood) {
                        // start new list of food data points, if the current meal ended
                        long curTime = dataPoint.getTimestamp(TimeUnit.MILLISECONDS);
                        // A gap of more than five minutes since the previous food point closes the
                        // current meal. Points at 12:00, 12:03 and 12:20 form two meals: the first
                        // saved at 12:03, the second at 12:20.
                        if (lastTrainingTime > 0 && (curTime - lastTrainingTime) > 5 * 60 * 1000) {
                            saveFoodLogs(entryStore, mealDataType, tmpFoodList, lastTrainingTime, lastDataSource);
                            tmpFoodList.clear();
                        }
                        // The meal takes the time, source and meal type of its latest point, and
                        // the flush above ran before they were overwritten.
                        lastTrainingTime = curTime;
                        lastDataSource = originSource;
                        Value mealType = dataPoint.getValue(Field.FIELD_MEAL_TYPE);
                        // An unset meal type becomes -1, which saveFoodLogs turns into a category
                        // from the time of day.
                        mealDataType = !mealType.isSet() ? -1 : mealType.asInt();
                        String foodName = dataPoint.getValue(Field.FIELD_FOOD_ITEM).asString();
                        Value nutrValuesObj = dataPoint.getValue(Field.FIELD_NUTRIENTS);
                        // A food point with nutrients joins the current meal and skips the entry
                        // code below; the meal is saved only on the next gap or at the end of the
                        // data set.
                        if (nutrValuesObj != null) {
                            LogEntryFood food = new LogEntryFood();
                            food.quantity = 1F;
                            food.name = foodName;
                            food.food_id = 0L;
                            food.input_id = System.currentTimeMillis();
                            food.food_type = "food";
                            food.brand = null;
                            food.has_ingredients = false;
                            food.glycemic_index = -1;
                            food.external_source_code = 10;
                            food.external_source_id = "";
                            food.photo_id = null;
                            food.serving = "serving";
                            food.serving_id = 0L;
                            food.serving_input_id = System.currentTimeMillis();
                            food.serving_size = 1F;
                            // Each nutrient is -1 when the point lacks it, and saveFoodLogs leaves
                            // those out of the totals.
                            food.calories = getNutrientValue(nutrValuesObj, "calories");
                            food.total_fat = getNutrientValue(nutrValuesObj, "fat.total");
                            food.saturated_fat = getNutrientValue(nutrValuesObj, "fat.saturated");
                            food.trans_fat = getNutrientValue(nutrValuesObj, "fat.trans");
                            food.total_carbs = getNutrientValue(nutrValuesObj, "carbs.total");
                            food.fiber = getNutrientValue(nutrValuesObj, "dietary_fiber");
                            food.sugars = getNutrientValue(nutrValuesObj, "sugar");
                            food.protein = getNutrientValue(nutrValuesObj, "protein");
                            food.sodium = getNutrientValue(nutrValuesObj, "sodium");
                            food.cholesterol = getNutrientValue(nutrValuesObj, "cholesterol");
                            tmpFoodList.add(food);
                            continue;
                        }
                    }

                    // Shared start for weight and activity points. Activity points overwrite
                    // sourceType with 15 below; weight entries keep the time-of-day category.
                    LogEntry entry = new LogEntry(startTime);
                    entry.setFlag4();
                    entry.sourceName = originSource;
                    entry.sourceType = PreferenceHelper.getMealTimeCategory(startTime, false);
                    entry.notes = "[GoogleFit: " + originSource + "]";
                    if (isWeight) {
                        entry.weight = dataPoint.getValue(Field.FIELD_WEIGHT).asFloat();
                        float weight;
                        // entry.weight keeps Fit's kilogram value; only the value passed to
                        // storeLastWeight is converted. With imperial units, 80 kg is passed as
                        // about 176.4 lb.
                        if (PreferenceHelper.isUnitsMetric()) {
                            weight = entry.weight;
                        } else {
                            StatsEngine statsEngine = StatsEngine.instance;
                            weight = entry.weight / 0.45359236F; // kg to lb
                        }

                        // As with meals, the weight is merged only into an entry that is not an
                        // earlier import. The weight field is set again after mergeFrom so the
                        // imported value is kept.
                        LogEntry existingEntry = entryStore.getEntryAtTime(startTime);
                        if (existingEntry != null) {
                            if (existingEntry.notes == null || !existingEntry.notes.contains("[GoogleFit:")) {
                                existingEntry.mergeFrom(entry);
                                existingEntry.weight = entry.weight;
                                existingEntry.flagBits = 1;
                                entryStore.updateEntry(existingEntry);
                                entryStore.storeLastWeight(existingEntry, weight);
                            }
                        } else {
                            entry.flagBits = 1;
                            entryStore.saveEntry(entry);
                            entryStore.storeLastWeight(entry, weight);
                        }

                        // skip skipRanges overlap check for weight entries
                        continue;
                    } else {
                        // skip points inside the skip ranges
                        boolean skip = false;
                        // A point is dropped when its start lies within any range, ends included.
                        for (Object obj : skipRanges) {
                            TimeSpan range = (TimeSpan) obj;
                            if (startTime >= range.startTime && startTime <= range.endTime) {
                                skip = true;
                                break;
                            }
                        }
                        if (skip) {
                            continue;
                        }
                        // A step walk is renamed "walking" so it maps to the walking code and also
                        // falls under the five-minute minimum below.
                        if (isWalkingLimited) {
                            activityName = "walking";
                            isWalking = true;
                        }
                        // skip walking shorter than 5 minutes
                        if (isWalking && duration < 5) {
                            continue;
                        }
                    }

                    // normalize data
                    entry.sourceType = 15;
                    // Names not found in activityCodes are stored as 1, the "other" code.
                    Integer code = (Integer) activityCodes.get(activityName);
                    entry.illness = (code != null) ? code : 1;
                    // && binds tighter than ||, so step counts replace minutes when a span is over
                    // 90 minutes with under 5000 steps, or over 180 minutes at all. A 200-minute
                    // span with 12,000 steps stores 120, and a 60-minute run stores 60.
                    if (duration > 90L && steps < 5000 || duration > 180L) {
                        // calculate by steps
                        entry.location = steps / 100;
                    } else {
                        entry.location = (int) duration; // store minutes
                    }
                    // The raw step count is kept in the tags for step-based walks, and
                    // syncGoogleFit later sends tags as the session description.
                    if (isWalkingLimited) {
                        entry.tags = "Steps: " + steps;
                    }

                    // save, or merge into an existing entry at the same time
                    LogEntry existingEntry = entryStore.getEntryAtTime(startTime);
                    // An activity is merged only into an entry at the same time that has no
                    // activity yet; an entry that already has one is left alone and the point is
                    // dropped.
                    if (existingEntry != null) {
                        // merge only into entries without an activity
                        if (existingEntry.illness == 0) {
                            existingEntry.mergeFrom(entry);
                            existingEntry.flagBits = 1;
                            entryStore.updateEntry(existingEntry);
                        }
                    } else {
                        entry.flagBits = 1;

                        entryStore.saveEntry(entry);
                    }
                }
            }
            // process last meal
            if (tmpFoodList.size() > 0) {
                // The last meal of each data set has no following gap to close it, so it is saved
                // here.
                saveFoodLogs(entryStore, mealDataType, tmpFoodList, lastTrainingTime, lastDataSource);
                tmpFoodList.clear();
            }
        }
    }

    /**
     * Sends a session built by buildSessionRequest under the current Fit account, without waiting
     * for the result.
     */
    public void insertSession(SessionInsertRequest req) {
        GoogleSignInAccount googleAccount = getGoogleAccount();
        Fitness.getSessionsClient(context, googleAccount)
                .insertSession(req)
                .addOnSuccessListener(new CallbackAdapter(3))
                .addOnFailureListener(new CallbackAdapter(2));
    }
}
