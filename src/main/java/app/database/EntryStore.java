/*
 * Keeps the app's logbook entries, user profiles, categories, medications and food data (foods,
 * servings, ingredients, favorites and recent foods) in a local SQLite database, and maps between
 * table rows and transfer objects. Each record type has a pair of helpers, one that builds
 * ContentValues or binds a compiled statement for writing and one that rebuilds the object from a
 * cursor row by column name. Callers share one instance from getInstance, and almost every method
 * calls ensureOpen before touching the database, so a closed connection is reopened on demand.
 * Most entry queries add the current-user fragment from userFilter and skip soft-deleted rows with
 * "deleted IS NULL"; methods that return a Cursor leave closing it to the caller.
 * getEntriesWithBasalRates and buildBasalEntries share a time-ordered entry cache that grows
 * backwards and forwards as callers ask for new ranges, and syncEnabled decides whether writes
 * raise the auto-sync preference flag.
 */
package app.database;

import app.ui2.UiHelper;
import app.ui2.AppUtils;
import app.insulin.PreferenceHelper;
import app.insulin.BasalRateUtils;
import app.prefs.TaggedHolder;
import app.prefs.PrefsHelper;
import app.util.StringUtils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.garrotix.comm.dto.Category;
import com.garrotix.comm.dto.Medication;
import com.garrotix.comm.dto.ServerSettings;
import com.garrotix.comm.dto.ServerUser;
import com.garrotix.comm.dto.UserProfile;
import com.garrotix.comm.dto.food.FavoriteFood;
import com.garrotix.comm.dto.food.Food;
import com.garrotix.comm.dto.food.FoodDetails;
import com.garrotix.comm.dto.food.Ingredient;
import com.garrotix.comm.dto.food.IngredientDetails;
import com.garrotix.comm.dto.food.RecentFood;
import com.garrotix.comm.dto.food.Serving;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Only getInstance and ensureOpen are synchronized; the cache fields, syncEnabled and the database
 * reference are plain public state, so callers that touch the cache from several threads must
 * order those calls themselves.
 */
public final class EntryStore {

    public static final Object PLACEHOLDER = null;
    /**
     * Assigned once by getInstance under the class lock; volatile so a thread that reads it sees
     * the constructed store.
     */
    public static volatile EntryStore instance;

    public final DatabaseHelper dbHelper;

    /**
     * Reassigned by ensureOpen whenever it is null or no longer open, so a closed connection is
     * replaced by the helper's writable database before use.
     */
    public volatile SQLiteDatabase database;
    /**
     * The application context, used for preferences, photo directories, the package name and
     * string lookup.
     */
    public Context            appContext = null;

    /* Rolling cache of entries used for the basal rate events. */
    public long                  cacheStart = -1;
    /**
     * Exclusive upper bound of the span held in cachedEntries; this start value never matters
     * because the first getEntriesWithBasalRates call sees cacheStart == -1 and overwrites it.
     */
    public long                  cacheEnd = System.currentTimeMillis();
    /**
     * Stored entries covering [cacheStart, cacheEnd) in ascending time order; the generated
     * half-hour basal slots are never put here, they only go to InsulinCatalog.buildEvents.
     */
    public ArrayList<LogEntry>   cachedEntries = new ArrayList<>();

    /**
     * When true, updateEntry, saveEntry, the category and medication writers, insertRecentFood and
     * saveFoodDetails raise the AUTO_SYNC_MUST_COMMIT preference after writing; when false the
     * preference is left alone.
     */
    public boolean syncEnabled = false;

    /**
     * Counts live entries, categories and medications of the current user, plus non-deleted foods
     * that have any owner user, and reports data when StringUtils.sum of the four counts is
     * positive. A count query that fails contributes 0 through countRows.
     */
    public final boolean hasData() {
        int entries = countRows(S_ENTRIES_TABLE, userFilter() + " AND deleted IS NULL");
        int food = countRows("food", "user_id IS NOT NULL AND is_deleted=0");
        int categories = countRows("categories_table", userFilter() + " AND deleted=0");
        int medications = countRows("medications_table", userFilter() + " AND deleted=0");
        return StringUtils.sum(entries, food, categories, medications) > 0;
    }

    /**
     * Repairs servings stored with serving_input_id 0 by giving each a distinct negative id, after
     * dropping ingredients that reference serving input id 0. Returns true when anything was
     * removed or repaired.
     */
    public final boolean fixOrphanServings() {

        ensureOpen();

        // Ingredients pointing at serving input id 0 are removed first; any removal already makes
        // the result true.
        boolean hasError = database.delete(S_INGREDIENT,  S_COMPONENT_SERVING_INPUT_ID + "=0", null) > 0;

        Cursor cursor = null;
        try {
            // In rowid order, so the row read is always the first orphan not yet given its id.
            cursor = database.rawQuery("SELECT * FROM serving WHERE " + S_SERVING_INPUT_ID + "=0 ORDER BY rowid" , null);
            // No orphan servings: the result reflects only the ingredient cleanup.
            if ( cursor.getCount() == 0 ) return hasError;

            // New ids are negative and count down from minus the server time, e.g. a server time
            // of 1,700,000 gives -1,700,000 to the first orphan and -1,700,001 to the second, so
            // orphans repaired in one run never share an id.
            long input_id = - PreferenceHelper.getServerTimeMillis();

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Any repaired serving makes the result true.
                hasError = true;
                Serving serving = servingFromCursor( cursor );
                serving.serving_input_id = input_id--;

                ensureOpen();
                // The row is picked as the lowest rowid still at id 0; each update takes that row
                // out of the set, so on the next pass the subquery moves on to the orphan the
                // cursor now points at.
                database.update(S_SERVING, servingValues(serving), "rowid=(SELECT MIN(rowid) FROM " + S_SERVING + " WHERE " + S_SERVING_INPUT_ID + "=0)", null);

                cursor.moveToNext();
            }

        }
        finally {
            closeCursor(cursor);
        }

        return hasError;
    }
    /**
     * Finds entries that share both user_id and input_id with another row and rewrites each such
     * group in one transaction through saveEntries. Returns the number of rows found in duplicate
     * groups, not the number of groups, and returns that count even when the rewrite is rolled
     * back.
     */
    public final int fixDuplicateEntries() {

        ArrayList<LogEntry> entries   = new ArrayList<>();
        ArrayList<LogEntry> unsynced  = new ArrayList<>();
        ArrayList<LogEntry> synced    = new ArrayList<>();

        ensureOpen();

        int fixed = 0;
        Cursor cursor = null;
        try {
            // The inner select lists every (user_id, input_id) pair that occurs more than once;
            // joining on both keeps only rows in such a pair, deleted rows included. Sorting by
            // user, input id and rowid puts each group together with its oldest row first.
            cursor = database.rawQuery(
                "select * from " + S_ENTRIES_TABLE + " inner join (select " + S_USER_ID + ", " + S_INPUT_ID + " from " + S_ENTRIES_TABLE
                        + " group by " + S_USER_ID + ", " + S_INPUT_ID + " having count(" + S_INPUT_ID + ") > 1) as a on "
                        + S_ENTRIES_TABLE + "." + S_INPUT_ID + "=a." + S_INPUT_ID + " and a." + S_USER_ID + " = " + S_ENTRIES_TABLE + "." + S_USER_ID
                        + " order by " + S_ENTRIES_TABLE + "." + S_USER_ID + ", " + S_ENTRIES_TABLE + "." + S_INPUT_ID + ", " + S_ENTRIES_TABLE+ "." + S_ROWID,
                null);

            fixed = cursor.getCount();
            // No duplicates: nothing is written and no transaction is opened.
            if ( fixed == 0) return 0;

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                LogEntry entry = entryFromCursor( cursor );
                entries.add( entry );
                cursor.moveToNext();
            }
        }
        finally {
            closeCursor( cursor );
        }

        // All rows are read and the cursor closed before the transaction starts, so the updates
        // below never run while that cursor is open.
        try {
            beginTransaction();

            Iterator<LogEntry> iterator = entries.iterator();
            long lastId =   0;
            int user    =  -1;
            long newId  =  -1;
            while (iterator.hasNext()) {
                LogEntry entry = iterator.next();

                // A group ends when the input id or the user changes; the -1 checks skip the test
                // on the first row. entry.kind holds user_id and entry.entryId holds input_id, as
                // read by entryFromCursor.
                if ( ( newId != -1 && entry.entryId != newId) || (user != -1 && entry.kind != user) ) {
                    // lastId carries the highest id handed out so far into the next group, so new
                    // ids keep rising across groups.
                    lastId = saveEntries(lastId, user, newId, unsynced, synced);
                }

                // isSynced is read from the deleted column, so rows already marked deleted go to
                // the synced list and live rows to unsynced.
                if (entry.isSynced) synced.add( entry ); else unsynced.add( entry );

                newId  = entry.entryId;
                user   = entry.kind;
            }

            // The loop never closes the last group, so it is flushed here; with the lists empty
            // because no rows were read this point is never reached.
            saveEntries(lastId, user, newId, unsynced, synced);

            markTransactionSuccessful();
        }
        catch (Exception ex) {
            // Any exception skips markTransactionSuccessful, so endTransaction rolls back the
            // rewrite of every group together.
            Log.getStackTraceString(ex);
        }
        finally {
            endTransaction();
        }

        return fixed;
    }

    /**
     * Returns the stored entries of the current user in [start, end), first loading any part of
     * that span the cache lacks. Each newly loaded span is turned into entries plus half-hour
     * basal slots and passed to used.buildEvents; spans already cached are not rebuilt. If end
     * precedes start the result is empty.
     */
    public final ArrayList<LogEntry> getEntriesWithBasalRates(Date start, Date end, InsulinCatalog used) {

        // Empty cache: a zero-width span is placed at the requested start so both extension steps
        // measure from there.
        if ( cacheStart == -1 ) { cacheStart = start.getTime(); cacheEnd = start.getTime() ; }

        /* Set up a fresh cache range if the requested range is far before the cached one. */
        if ( start.getTime() < cacheStart && end.getTime() < cacheStart && (cacheStart - end.getTime()) > 5*(24*3600*1000)  ) {
            // The gap limit is 5 × 86,400,000 = 432,000,000 ms; a request ending more than five
            // days before the cached span starts rebuilds the cache from scratch rather than
            // loading every day in between, while a closer request is filled backwards below.
            resetCache();
            cacheStart = start.getTime();
            cacheEnd = start.getTime();
        }

        /* 1. Extend the cache backwards, starting from the last basal rate before the range. */
        /*-------------------------------------------------------------------------------------*/
        if ( start.getTime() < cacheStart  ) {
            // The newest live basal entry strictly before start gives the rate already in force
            // when the loaded span begins; sensor rows are not excluded here.
            String query = "SELECT * FROM " + S_ENTRIES_TABLE + " WHERE deleted IS NULL AND basal>0" + " AND entry_datetime" + "<" + start.getTime() + andUserFilter() + " ORDER BY " + S_ENTRY_DATETIME + DESC_LIMIT_1;
            LogEntry lastStartBasal = null;

            ensureOpen();

            Cursor cursor = database.rawQuery(query, null);
            try {
                if ( cursor.moveToFirst() ) lastStartBasal = entryFromCursor( cursor );
            }
            finally {
                closeCursor( cursor );
            }

            // Only an entry flagged is_basal_rate (isTest) sets a running rate; an unflagged basal
            // dose before start leaves it at 0, so no slots are made until a flagged entry
            // appears.
            float lastBasalRate = ( lastStartBasal != null && lastStartBasal.isTest ) ? lastStartBasal.basal : 0;

            // The backward load covers only [start, cacheStart), so entries already cached are not
            // read twice.
            Date tempEnd = new Date( cacheStart );

            cursor = queryEntriesRange(start, tempEnd, true, false);
            try {
                // addAtEnd false inserts the new entries in front of the cached ones, keeping the
                // list in time order.
                ArrayList<LogEntry> basalInsulinEntries = buildBasalEntries(cursor, false, lastBasalRate, start, tempEnd );
                used.buildEvents( basalInsulinEntries, false );
                // Moved only after the events are built, so the next call treats [start, old
                // cacheStart) as cached.
                cacheStart = start.getTime();
            }
            finally {
                closeCursor( cursor );
            }
        }

        /* 2. Extend the cache forwards, starting from the last cached basal rate. */
        /*--------------------------------------------------------------------------*/
        if ( end.getTime() >= cacheEnd ) {
            /* Use the latest basal rate for the unfinished part. */
            int i = cachedEntries.size();
            float lastBasalRate = 0;
            while ( i>0 && cachedEntries.get(i-1).basal<=0 ) i--;
            if ( i>0 && cachedEntries.get(i-1).basal>0 ) {
                LogEntry entry = cachedEntries.get(i-1);
                if (entry.isTest) lastBasalRate = entry.basal;
            }

            // The forward load covers only [cacheEnd, end).
            Date tempStart = new Date( cacheEnd );

            Cursor cursor = queryEntriesRange(tempStart, end, true, false );
            try {
                // In forward mode no slots are generated between tempStart and the first newly
                // read entry; gaps are filled from that entry onwards.
                ArrayList<LogEntry> basalInsulinEntries = buildBasalEntries(cursor, true, lastBasalRate, tempStart, end );
                used.buildEvents( basalInsulinEntries, true );
                // Advanced after the events are built, so the next call starts loading from here.
                cacheEnd = end.getTime();
            }
            finally {
                closeCursor( cursor );
            }

        }

        /* 3. Fill the range with cached entries. */
        /*----------------------------------------*/
        int i = Collections.binarySearch( cachedEntries, new LogEntry(start.getTime()) );
        int j = Collections.binarySearch( cachedEntries, new LogEntry(end.getTime()) );
        if ( i < 0 ) i = -i - 1;
        if ( j < 0 ) j = -j - 1;

        ArrayList<LogEntry> filtered = new ArrayList<>();
        while (i < j) filtered.add(cachedEntries.get(i++));
        return filtered;
    }

    /**
     * Reads every row of the cursor, which must be in ascending time order, adding each entry to
     * the returned list and to cachedEntries, and fills the gaps between entries with
     * InsulinCatalog half-hour slots at the running basal rate. addAtEnd chooses between appending
     * to the cache and inserting at its front. The trailing gap up to end is filled as well, and
     * the slots appear only in the returned list.
     */
    public final ArrayList<LogEntry> buildBasalEntries(Cursor cursor, boolean addAtEnd, float lastBasalRate, Date start, Date end) {

        ArrayList<LogEntry> entries = new ArrayList<>();

        // For an empty cursor this leaves it after the last row, so nextEntry returns null at once
        // and only the trailing fill below runs.
        cursor.moveToFirst();

        int index = 0;
        LogEntry previous = null, entry = nextEntry( cursor );
        for ( ; entry != null ; entry = nextEntry( cursor )) {

            if (addAtEnd) {
                // Forward mode makes no slots before the first entry (previous is null); backward
                // mode fills from start instead.
                if ( previous != null && lastBasalRate != 0 ) {
                    entries.addAll( InsulinCatalog.createHalfHourSlots(previous.timestamp, lastBasalRate, entry.timestamp));
                }

                entries.add( entry );
                cachedEntries.add( entry );
            }
            else {
                if ( lastBasalRate != 0 ) {
                    entries.addAll( InsulinCatalog.createHalfHourSlots(previous == null ? start.getTime() : previous.timestamp, lastBasalRate, entry.timestamp) );
                }
                entries.add( entry );
                // index counts the entries inserted so far, so they land at the front of the cache
                // in cursor order, ahead of the entries cached before.
                cachedEntries.add( index++, entry );
            }

            // The rate is updated after the slots leading up to this entry were made, so the new
            // rate covers only the time after it.
            if (  entry.isTest && entry.basal > 0.0f ) lastBasalRate = entry.basal;
            previous       = entry;
        }
        ArrayList<LogEntry> left = null;
        // The gap after the last entry, or the whole [start, end) when the cursor had no rows, is
        // filled at the final rate; with a rate of 0 nothing is added.
        if ( previous != null && lastBasalRate != 0 ) left = InsulinCatalog.createHalfHourSlots(previous.timestamp, lastBasalRate, end.getTime());
        else
        if ( previous == null && lastBasalRate != 0 ) left =  InsulinCatalog.createHalfHourSlots(start.getTime(), lastBasalRate, end.getTime());

        if ( left != null )
            entries.addAll(left);

        return entries;
    }

    /**
     * Returns the cache to the empty state that getEntriesWithBasalRates detects through
     * cacheStart == -1. A new list is assigned rather than clearing the old one, so a reference to
     * the previous list keeps its contents.
     */
    public final void resetCache() {
        cacheStart = -1;
        cacheEnd = -1;
        cachedEntries = new ArrayList<>();
    }

    /**
     * Keeps the application context rather than the one passed in; the database is opened at once
     * and the entry, food and serving indexes are created if missing, so construction does disk
     * work.
     */
    public EntryStore(Context context) {
        this.appContext = context.getApplicationContext();
        this.dbHelper = new DatabaseHelper(this, context);
        ensureOpen();
        createIndexes( database );
        createFoodIndexes();
    }

    /**
     * Creates the shared store on first call; later calls only reopen the database if it was
     * closed, and their context argument is not used.
     */
    public static synchronized EntryStore getInstance(Context context) {
        if (instance == null) {
            instance = new EntryStore(context);
        }
        else
            instance.ensureOpen();

        return instance;
    }

    /*++++++++++++++++++++++++++++++++++++++
        Runs an SQL script, one statement per line
    ++++++++++++++++++++++++++++++++++++++*/

    public final int executeSqlScript(BufferedInputStream reader) throws IOException {

        ensureOpen();

        // Closing r in the finally also closes the stream it wraps.
        BufferedReader r = new BufferedReader(new InputStreamReader(reader));

        int count;
        try {
            beginTransaction();
            count = 0;
            // Reading continues only while ready() reports data; each non-blank line must hold
            // exactly one complete statement, since execSQL runs one statement per call.
            while (r.ready()) {
                String command = r.readLine();
                if ( command != null && !command.trim().isEmpty() ) {
                    database.execSQL(command);
                    count += 1;
                }
            }

            // An IOException or SQL error skips this, so endTransaction rolls back every line
            // already run and the exception reaches the caller.
            markTransactionSuccessful();

        }
        finally {
            r.close();
            endTransaction();
        }

        // Number of statements executed; blank lines are not counted.
        return count;
    }

    /**
     * Starts an immediate-mode SQLite transaction; transactions nest, and every begin needs its
     * own endTransaction on the same thread.
     */
    public final void beginTransaction() {
        ensureOpen();
        database.beginTransactionNonExclusive();
    }
    /**
     * Without this call before endTransaction, every change since beginTransaction is rolled back.
     */
    public final void markTransactionSuccessful() {
        database.setTransactionSuccessful();
    }
    /**
     * Commits or rolls back depending on whether markTransactionSuccessful was called since the
     * matching begin.
     */
    public final void endTransaction() {
        database.endTransaction();
    }

    /**
     * Opens the writable database again when it is missing or closed.
     */
    public final synchronized void ensureOpen() {
        // Synchronized so two threads that both find the connection closed do not both replace it;
        // the helper returns its open writable database if it still has one.
        if ( database == null || !database.isOpen() ) {
            database = dbHelper.getWritableDatabase();
        }
    }

    /**
     * Reads the current user's rows of food_table whose deleted column is NULL, mapped through
     * foodItemFromCursor; this is a different table from the food table the other food methods
     * use. An empty table gives an empty list.
     */
    public final ArrayList<FoodRecord> getAllFoods() {

        ensureOpen();

        String query = "SELECT * FROM food_table WHERE deleted IS NULL" + andUserFilter();

        ArrayList<FoodRecord> resultSet = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                FoodRecord entry = foodItemFromCursor(cursor);
                resultSet.add(entry);
                cursor.moveToNext();
            }

        }
        finally {
            closeCursor(cursor);
        }

        return resultSet;
    }

    /*++++++++++++++++++++++++++++++++++++++
        Queries the two weeks of entries before the day of the latest glucose entry
    ++++++++++++++++++++++++++++++++++++++*/

    public final Cursor queryRecentGlucoseWindow() {

        String query = "SELECT * FROM " + S_ENTRIES_TABLE + " WHERE " + S_ENTRY_DATETIME + " >= ";

        // The anchor is the newest non-sensor glucose entry, or the current time when there is
        // none.
        LogEntry last = getLatestGlucoseEntry(false);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis( last != null ? last.timestamp : System.currentTimeMillis() );
        // The calendar goes through AppUtils.setStartOfDay before the 14-day offset (14 ×
        // 86,400,000 = 1,209,600,000 ms) is subtracted; only this lower bound is applied, so
        // entries after the anchor are returned too.
        AppUtils.setStartOfDay(calendar);

        // Sensor rows are dropped unless the sensor-data preference is on; newest rows come first.
        query += ( calendar.getTimeInMillis() - 1000L*60*60*24*14 )  + " AND deleted IS NULL " + (PreferenceHelper.isIncludeSensorData() ?  "" : " AND is_sensor=0") + andUserFilter() + " ORDER BY " + S_ENTRY_DATETIME + DESC;

        ensureOpen();

        // The caller owns the returned cursor and must close it.
        return database.rawQuery( query,null);
    }

    /*++++++++++++++++++++++++++++++++++++++
        Fetches the latest glucose entry of the current user
    ++++++++++++++++++++++++++++++++++++++*/

    public final LogEntry getLatestGlucoseEntry(boolean includeSensor) {

        // With includeSensor false, rows with is_sensor set are skipped; null when the current
        // user has no live entry with a positive glucose value.
        String query = "SELECT * FROM " + S_ENTRIES_TABLE + " WHERE " + S_GLUCOSE +">0 AND deleted IS NULL" + (!includeSensor ? " AND is_sensor=0" : "") + andUserFilter() + " ORDER BY " + S_ENTRY_DATETIME + DESC_LIMIT_1;
        ensureOpen();

        Cursor  cursor = database.rawQuery(query, null);
        try {
            if (!cursor.moveToFirst())
                return null;
            return entryFromCursor(cursor);
        }
        finally {
            closeCursor(cursor);
        }
    }

    /*++++++++++++++++++++++++++++++++++++++
        Fetches the oldest entry of the current user
    ++++++++++++++++++++++++++++++++++++++*/

    public final LogEntry getFirstEntry() {

        // Oldest live entry of the current user, or null when there is none.
        String query = "SELECT * FROM " + S_ENTRIES_TABLE + " WHERE deleted IS NULL " + andUserFilter() + " ORDER BY " + S_ENTRY_DATETIME + ASC_LIMIT_1;
        ensureOpen();

        Cursor cursor = database.rawQuery(query, null);
        try {
            if (!cursor.moveToFirst()) return null;
            return entryFromCursor( cursor );
        }
        finally {
            closeCursor(cursor);
        }
    }

    /**
     * Builds a WHERE fragment with a leading space and no AND, with the id written into the SQL as
     * a literal. The current id is looked up on every call, so a user switch affects the next
     * query built.
     */
    public static String userFilter() {
        return " user_id = " + PreferenceHelper.getCurrentUserId();
    }
    public static String userFilterFor(int user_id) {
        return " user_id = " + user_id;
    }
    /**
     * Appended directly after another condition, so every query using it must already contain a
     * WHERE clause.
     */
    public static String andUserFilter() {
        return " AND " + userFilter();
    }

    private static final String S_ENTRIES_TABLE = "entries_table";

    private static final String PROFILE_TABLE = "user_profile_table";
    /**
     * The food table used by the food, serving, ingredient and favorite methods; food_table, read
     * by getAllFoods and migrateToUser, is a separate table.
     */
    private static final String S_FOOD_TABLE = "food";

    /**
     * Queries use these string values, which often differ from what the constant names say, e.g.
     * S_HEIGHT is the hba1c column and S_DELETED is read into LogEntry.isSynced; go by the values
     * when changing SQL.
     */
    private static final String S_ROWID                = "_id";
    private static final String S_USER_ID              = "user_id";
    private static final String S_DEVICE_ID            = "device_id";
    private static final String S_INPUT_ID             = "input_id";
    private static final String S_ENTRY_DATETIME   = "entry_datetime";
    private static final String S_TIMESTAMP        = "timestamp";
    private static final String S_DELETED          = "deleted";

    private static final String S_GLUCOSE         = "glucose";
    private static final String S_INSULIN_SENSITIVITY = "insulin_sensitivity";
    private static final String S_CARBOHYDRATES_RATIO = "carb_ratio";
    private static final String S_CARBOHYDRATES       = "carbs";
    private static final String S_DOSE                = "bolus";
    private static final String S_EXERCISE_FACTOR     = "extended_bolus";
    private static final String S_EXERCISE_DURATION   = "extended_bolus_duration";
    private static final String S_BASAL_DOSE          = "basal";
    private static final String S_INSULIN_ACTIVITY      = "bolus_insulin";
    private static final String S_BASAL_INSULIN_ACTIVITY = "basal_insulin";
    private static final String S_CORRECTION         = "correction";
    private static final String S_IS_BASAL_RATE      = "is_basal_rate";

    private static final String S_WEIGHT               = "weight";
    private static final String S_FAT                  = "fats";
    private static final String S_PROTEIN              = "proteins";
    private static final String S_FIBER               = "fiber";
    private static final String S_TRANS_FATS           = "trans_fat";
    private static final String S_SATURATED_FATS       = "saturated_fat";
    private static final String S_TOTAL_CARBOHYDRATES = "total_carbs";
    private static final String S_SUGARS               = "sugars";
    private static final String S_SODIUM               = "sodium";
    private static final String S_CHOLESTEROL          = "cholesterol";
    private static final String S_ALCOHOL              = "alcohol";
    private static final String S_KETONES              = "ketones";

    private static final String S_IS_SENSOR            = "is_sensor";
    private static final String S_WEIGHT_USER_ENTRY     = "weight_entry";
    private static final String S_HEIGHT                = "hba1c";
    private static final String S_STRESS_LEVEL          = "pressure_sys";
    private static final String S_SLEEP_QUALITY         = "pressure_dia";
    private static final String S_PULSE                 = "pulse";
    private static final String S_ILLNESS_AND_MEDS      = "exercise_index";
    private static final String S_MEDS_NAMES            = "medications";
    private static final String S_TAGS                  = "exercise_comment";
    private static final String S_EXERCISE_MINUTES      = "exercise_duration";
    private static final String S_INJECTION_SITE_INDEX  = "bolus_site_index";
    private static final String S_BASAL_SITE_INDEX      = "basal_site_index";
    /**
     * Same column name as S_CALORIES further down.
     */
    private static final String S_SUGAR_INDEX           = "calories";
    private static final String S_EXERCISE_NOTES         = "notes";
    private static final String S_TAGS_INDEX             = "finger_site_index";
    private static final String S_FOOD_LIST              = "food_list";
    private static final String S_GOOGLE_FIT_SOURCE      = "google_fit_source";
    private static final String S_CATEGORY               = "category";

    private static final String S_HDLCHOLESTEROL  = "cholesterol_hdl";
    private static final String S_LDLCHOLESTEROL  = "cholesterol_ldl";
    private static final String S_TRIGLYCERIDES   = "lab_triglycerides";
    private static final String S_IS_US_UNITS             = "lab_laboratory_us_units";
    private static final String S_MICROALBUMIN_TEST       = "lab_microalbumin_test_type";
    private static final String S_MICROALBUMIN            = "lab_microalbumin";
    private static final String S_CREATININE_CLEARANCE    = "lab_creatinine_clearance";
    private static final String S_EGFR                    = "lab_egfr";
    private static final String S_CYSTIN_C                = "lab_cystatin_c";
    private static final String S_ALBUMIN                 = "lab_albumin";
    private static final String S_CREATININE              = "lab_creatinine";
    private static final String S_LAB_CALCIUM             = "lab_calcium";
    private static final String S_TOTAL_PROTEIN           = "lab_total_protein";
    private static final String S_LAB_SODIUM              = "lab_sodium";
    private static final String S_LAB_POTASSIUM           = "lab_potassium";
    private static final String S_LAB_BICARBONATE         = "lab_bicarbonate";
    private static final String S_LAB_CHLORIDE            = "lab_chloride";
    private static final String S_LAB_ALP                 = "lab_alp";
    private static final String S_LAB_ALT                 = "lab_alt";
    private static final String S_LAB_AST                 = "lab_ast";
    private static final String S_LAB_BILIRUBIN           = "lab_bilirubin";
    private static final String S_LAB_BUN                 = "lab_bun";
    private static final String S_PHOTO                   = "photo";

    /**
     * Set to 1 when a row changes (markEntryDeleted, saveEntries, migrateToUser) and reset to 0 by
     * resetSyncFlags; bindEntry always binds it as 0.
     */
    private static final String S_TAG_KEY_BOLUS           = "sync_flags"; // SYNC FLAG
    private static final String S_FLAGS                   = "flags";

    private static final String S_LAST_MODIFIED           = "last_modified";
    private static final String S_NAME                    = "name";

    private static final String S_MEDICATIONS_TABLE     = "medications_table";
    private static final String S_CATEGORIES_TABLE      = "categories_table";

    private static final String S_DOSE_UNIT             = "dose_unit";
    private static final String S_DEFAULT_QUANTITY      = "default_quantity";
    private static final String S_QUANTITY_UNIT         = "quantity_unit";

    private static final String S_DATE_CREATED = "date_created";
    private static final String S_DATE_MODIFIED = "date_modified";
    private static final String S_FOOD_ID = "food_id";
    private static final String S_IS_DELETED = "is_deleted";
    private static final String S_BRAND = "brand";
    private static final String S_PARENT_ID = "parent_id";
    private static final String S_LANGUAGE = "language";
    private static final String S_HAS_INGREDIENTS = "has_ingredients";
    private static final String S_IS_PUBLIC = "is_public";
    private static final String S_GLYCEMIC_INDEX    = "glycemic_index";
    private static final String S_GI_SOURCE_CODE    = "external_source_code";
    private static final String S_GI_FOOD_ID        = "external_source_id";
    private static final String S_BARCODE           = "barcode";
    private static final String S_PHOTO_ID          = "photo_id";
    private static final String S_PHOTO_TIMESTAMP   = "photo_timestamp";
    private static final String S_FOOD_TYPE         = "food_type";


    /**
     * S_SERVING_TABLE and S_SERVING name the same table, and S_SERVING is also a column of it read
     * by servingFromCursor.
     */
    private static final String S_SERVING_TABLE      = "serving";
    private static final String S_SERVING_ID = "serving_id";
    private static final String S_SERVING_INPUT_ID = "serving_input_id";
    private static final String S_FOOD_INPUT_ID = "food_input_id";

    private static final String S_SERVING = "serving";
    private static final String S_SERVING_SIZE      = "serving_size";
    private static final String S_COEFF_PER_100     = "coeff_per_100";
    private static final String S_CALORIES          = "calories";
    private static final String S_TOTAL_FAT         = "total_fat";
    private static final String CHOLESTEROL         = "cholesterol";

    /**
     * Both constants name the ingredient table.
     */
    private static final String S_INGREDIENT_TABLE               = "ingredient";
    private static final String S_INGREDIENT             = "ingredient";
    private static final String S_LAST_BRAND_UUID           = "ingredient_id";
    private static final String S_OWNER_FOOD_ID             = "owner_food_id";
    private static final String S_OWNER_FOOD_INPUT_ID       = "owner_food_input_id";
    private static final String S_COMPONENT_SERVING_ID      = "component_serving_id";
    private static final String S_COMPONENT_SERVING_INPUT_ID = "component_serving_input_id";
    private static final String S_COMPONENT_QUANTITY       = "component_quantity";

    /**
     * Two different tables: food_favorites_table is only touched by migrateToUser, while
     * favorite_food backs the favorite food methods.
     */
    private static final String S_FOOD_FAVORITES_TABLE   = "food_favorites_table";
    private static final String S_FAVORITE_FOOD_TABLE = "favorite_food";
    private static final String S_FAVORITE_FOOD_ID = "favorite_food_id";

    private static final String S_RECENT_FOOD_TABLE = "recent_food";

    /*++++++++++++++++++++++++++++++++++++++
        Creates a LogEntry object from the current cursor position
    ++++++++++++++++++++++++++++++++++++++*/

    public static LogEntry entryFromCursor(Cursor cursor) {

        LogEntry entry = new LogEntry();
        // Every column is looked up by name, so the cursor must expose the entries table's column
        // names, as SELECT * on it does; NULL numbers read as 0 or the given default through the
        // helpers.
        entry.deviceId             = getLong(cursor, S_DEVICE_ID);
        // kind carries user_id, externalId the rowid (_id) and entryId the input_id; the rest of
        // the store relies on these pairings.
        entry.kind             = getInt(cursor, S_USER_ID, 0);
        entry.syncTime                   = getLong(cursor, S_TIMESTAMP);
        entry.externalId                   = getLong(cursor, S_ROWID);
        entry.timestamp             = getLong(cursor, S_ENTRY_DATETIME);
        entry.entryId                    = getLong(cursor, S_INPUT_ID);
        entry.glucose                = getFloat(cursor,S_GLUCOSE);
        entry.insulinDose              = getFloat(cursor,S_CARBOHYDRATES);
        entry.bolus                    = getFloat(cursor,S_DOSE);
        entry.extraBolus               = getFloat(cursor,S_EXERCISE_FACTOR);
        entry.exerciseLevel            = getInt(cursor,S_EXERCISE_DURATION, 0);
        entry.basal                    = getFloat(cursor,S_BASAL_DOSE);
        entry.activity                 = getInt(cursor,S_INSULIN_ACTIVITY, 0);
        entry.carbSource    = getInt(cursor,S_BASAL_INSULIN_ACTIVITY, 0);
        entry.weight                   = getFloat(cursor,S_WEIGHT);

        entry.sensorLevel = getFloat(cursor,S_CARBOHYDRATES_RATIO);
        // A stored carb ratio of 0 is replaced by what BasalRateUtils.getValueAt returns for the
        // entry's time from the pref_carbohydrates_ratios setting.
        if ( entry.sensorLevel == 0 ) entry.sensorLevel = BasalRateUtils.getValueAt( entry.timestamp, "pref_carbohydrates_ratios");

        // Same fallback for insulin sensitivity from pref_insulin_sensitivities; this column is
        // read directly rather than through getFloat.
        entry.targetLevel = cursor.getFloat(cursor.getColumnIndex(S_INSULIN_SENSITIVITY));
        if ( entry.targetLevel == 0 ) entry.targetLevel = BasalRateUtils.getValueAt( entry.timestamp, "pref_insulin_sensitivities");

        entry.sourceType          = getInt(cursor,S_CATEGORY, 0);
        entry.notes            = cursor.getString(cursor.getColumnIndex(S_EXERCISE_NOTES));
        entry.isSensor             = getBoolean(cursor, S_IS_SENSOR);
        entry.medicationsJson             = cursor.getString(cursor.getColumnIndex(S_MEDS_NAMES));
        entry.weightEntry            = getFloat(cursor,S_WEIGHT_USER_ENTRY);
        entry.height                     = getFloat(cursor,S_HEIGHT);

        entry.stress             = getInt(cursor,S_STRESS_LEVEL, 0);
        entry.sleepQuality          = getInt(cursor,S_SLEEP_QUALITY, 0);
        entry.pulse                   = getInt(cursor,S_PULSE, 0);
        entry.illness         = getInt(cursor,S_ILLNESS_AND_MEDS, 0);
        entry.tags              = cursor.getString(cursor.getColumnIndex(S_TAGS));
        entry.location             = getInt(cursor,S_EXERCISE_MINUTES, 0);

        // Default -1 for the index columns so an unset index can be told apart from index 0.
        entry.sortOrder    = getInt(cursor,S_INJECTION_SITE_INDEX, -1);
        entry.recordOrder           = getInt(cursor,S_BASAL_SITE_INDEX, -1);
        entry.sugar         = getInt(cursor,S_SUGAR_INDEX, 0);
        entry.fiberUnits                  = getFloat(cursor,S_PROTEIN);
        entry.protein                    = getFloat(cursor,S_FAT);

        entry.ketones             = getFloat(cursor,S_CHOLESTEROL);
        entry.heartRate       = getFloat(cursor,S_LDLCHOLESTEROL);
        entry.steps       = getFloat(cursor,S_HDLCHOLESTEROL);
        entry.ketonesLevel               = getFloat(cursor,S_KETONES);

        entry.tagOrder        = getInt(cursor,S_TAGS_INDEX, -1);
        entry.foodsJson               = cursor.getString(cursor.getColumnIndex(S_FOOD_LIST));
        entry.sourceName   = cursor.getString(cursor.getColumnIndex(S_GOOGLE_FIT_SOURCE));
        entry.timeZoneId                = cursor.getString(cursor.getColumnIndex("timezone"));
        entry.modifiedTime           = getLong(cursor,S_PHOTO);

        entry.flagBits = getInt(cursor, S_TAG_KEY_BOLUS, 0);
        entry.flags    = getInt(cursor, S_FLAGS, 0);

        // The deleted column (1 or NULL) becomes isSynced; entryValues and bindEntry write it back
        // the same way.
        entry.isSynced = getBoolean(cursor,S_DELETED);

        entry.calories         = getFloat(cursor, S_TRIGLYCERIDES);
        // The lab_laboratory_us_units column is read into isDeleted, and entryValues writes
        // isDeleted to that same column, so the value survives a round trip.
        entry.isDeleted = getBoolean(cursor,S_IS_US_UNITS);
        entry.sleepMinutes    = getInt(cursor,S_MICROALBUMIN_TEST, 0);
        entry.fat        = getFloat(cursor, S_MICROALBUMIN);
        entry.saturatedFat      = getFloat(cursor, S_CREATININE_CLEARANCE);
        entry.transFat                = getFloat(cursor, S_EGFR);
        entry.carbohydrates             = getFloat(cursor, S_CYSTIN_C);
        entry.fibre                    = getFloat(cursor, S_ALBUMIN);
        entry.sugars                = getFloat(cursor, S_CREATININE);
        entry.proteins                   = getFloat(cursor, S_LAB_CALCIUM);
        entry.sodium                   = getFloat(cursor, S_TOTAL_PROTEIN);
        entry.cholesterol              = getFloat(cursor, S_LAB_SODIUM);
        entry.alcohol                  = getFloat(cursor, S_LAB_POTASSIUM);
        entry.vitaminA                = getFloat(cursor, S_LAB_BICARBONATE);
        entry.vitaminC                = getFloat(cursor, S_LAB_CHLORIDE);
        entry.calcium                  = getFloat(cursor, S_LAB_ALP);
        entry.iron                     = getFloat(cursor, S_LAB_ALT);
        entry.potassium                   = getFloat(cursor, S_LAB_AST);
        entry.magnesium                   = getFloat(cursor, S_LAB_BILIRUBIN);
        entry.zinc                     = getFloat(cursor, S_LAB_BUN);

        entry.correction             = getFloat(cursor,S_CORRECTION);
        // Only an exact 1 marks the entry as a basal-rate entry for the basal cache.
        entry.isTest      = getInt(cursor, S_IS_BASAL_RATE, 0) == 1;

        return entry;
    }

    /**
     * Inserts without checking for an existing row with this user_id; profileExists tells whether
     * updateProfile is the right call instead.
     */
    public final void insertProfile(UserProfile profile) {

        ensureOpen();

        ContentValues values = profileValues(profile);
        database.insert(PROFILE_TABLE, null, values);
    }
    /**
     * Returns the number of rows changed, 0 when no profile has this user id; nothing is inserted
     * in that case.
     */
    public final int updateProfile(UserProfile profile) {

        ensureOpen();

        int user_id  = profile.getUserId();
        ContentValues values = profileValues(profile);
        return database.update(PROFILE_TABLE, values, "user_id=" + user_id, null);
    }
    /**
     * Existence test by user id; a failing query counts as not existing.
     */
    public final boolean profileExists(UserProfile profile) {

        Cursor cursor =null;
        String query  = "SELECT EXISTS(SELECT 1 FROM " + PROFILE_TABLE + " WHERE user_id=" + profile.getUserId() + ") as is_exists";

        boolean exists = false;
        ensureOpen();

        try {
            cursor = database.rawQuery(query, null);

            cursor.moveToFirst();

            exists =    cursor.getInt(0) == 1;
        }
        catch (Exception ignored) {
            exists = false;
            ignored.toString();
        }
        finally {
            closeCursor(cursor);
        }
        return exists;
    }

    /**
     * Every stored profile, whatever the current user.
     */
    public final ArrayList<UserProfile> getProfiles() {

        ArrayList<UserProfile> resultSet = new ArrayList<>();

        ensureOpen();

        Cursor cursor = null;
        try {
            String query = "SELECT * FROM " + PROFILE_TABLE;

            cursor = database.rawQuery(query, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                UserProfile profile = profileFromCursor(cursor);
                resultSet.add(profile);
                cursor.moveToNext();
            }
        }
        finally {
            closeCursor(cursor);
        }
        return resultSet;
    }
    /**
     * moveToFirst is not checked: with no matching row, reading columns throws and the catch
     * returns null, so null covers both a missing profile and any read failure.
     */
    public final UserProfile getProfile(long user_id) {

        Cursor cursor = null;
        String query  = "SELECT * FROM " + PROFILE_TABLE + " WHERE user_id=" + user_id;

        ensureOpen();

        try {
            cursor = database.rawQuery(query, null);

            cursor.moveToFirst();

            return profileFromCursor(cursor);
        }
        catch (Exception ignored) {
            ignored.toString();
            return null;
        }
        finally {
            closeCursor(cursor);
        }
    }

    /**
     * The four sync timestamps come from the profile when positive, otherwise from the per-user
     * values kept in PrefsHelper. The user and settings column groups are only added when those
     * parts are present, so an update with a missing part leaves those columns as they were.
     */
    public final ContentValues profileValues(UserProfile object) {

        ContentValues values = new ContentValues();
        values.put(S_USER_ID,                   object.getUserId());

        PrefsHelper prefs = new PrefsHelper(appContext, 15);

        long timestamp = object.entries_sync_timestamp;
        // Example: entries_sync_timestamp 0 on the object and a stored preference of 5000 writes
        // 5000; a positive value on the object wins over the preference.
        if ( timestamp <= 0 ) timestamp = prefs.getLong(object.getUserId(), "AUTO_SYNC_ENTRIES_TIMESTAMP");
        values.put("entries_sync_timestamp",             timestamp);

        timestamp = object.photos_sync_timestamp;
        if ( timestamp <= 0 ) timestamp = prefs.getLong(object.getUserId(), "AUTO_SYNC_PHOTOS_TIMESTAMP");
        values.put("photos_sync_timestamp",              timestamp);

        timestamp = object.configuration_sync_timestamp;
        if ( timestamp <= 0 ) timestamp = prefs.getLong(object.getUserId(), "AUTO_SYNC_CONFIGURATION_TIMESTAMP");
        values.put("configuration_sync_timestamp", timestamp);

        timestamp = object.food_sync_timestamp;
        if ( timestamp <= 0 ) timestamp = prefs.getLong(object.getUserId(), "AUTO_SYNC_FOOD_TIMESTAMP");
        values.put("food_sync_timestamp",                timestamp);

        ServerUser user = object.user;
        if ( user != null ) {
            values.put("profile_update_timestamp", user.last_modified);
            values.put("parent_user_id",        object.user.parent_user_id);
            values.put("username",              object.user.username);
            values.put("firstname",             object.user.firstname);
            values.put("lastname",              object.user.lastname);
            values.put("email",                 object.user.email);
            values.put("birthdate",             object.user.birthdate);
            values.put("gender",                object.user.gender);
            values.put("country",               object.user.country);
            values.put("diabetes_type",         object.user.diabetes_type);
            values.put("diga",                  object.user.diga);
            values.put("two_factor_authentication",                 object.user.two_fa);
            values.put("flags",                 object.user.flags);
        }

        ServerSettings settings = object.settings;
        if ( settings != null ) {
            values.put("settings_update_timestamp", settings.last_modified);
            values.put("units",                     object.settings.units);
            values.put("glucose_unit",              object.settings.glucose_unit);
            values.put("carbs_unit",                object.settings.carbs_unit);
            values.put("hba1c_unit",                object.settings.hba1c_unit);
            values.put("cholesterol_unit",          object.settings.cholesterol_unit);
            values.put("ketones_unit",              object.settings.ketones_unit);
            values.put("date_format",               object.settings.date_format);
            values.put("is_ampm_time_format",       object.settings.is_ampm_time_format ? 1 : 0);
            values.put("insulin_pump_brand",        object.settings.insulin_pump_brand);
            values.put("glucometer_brand",          object.settings.glucometer_brand);
            values.put("insulin_dose_precision",    object.settings.insulin_dose_precision);
            values.put("therapy",                   object.settings.therapy);
            values.put("current_weight",            object.settings.current_weight);
            values.put("height",                    object.settings.height);
            values.put("activity_factor",           object.settings.activity_factor);
            values.put("bolus_insulin_index",       object.settings.bolus_insulin_index);
            values.put("basal_insulin_index",       object.settings.basal_insulin_index);
            values.put("active_insulin_duration",   object.settings.active_insulin_duration);
            values.put("glucose_target",            object.settings.glucose_target);
            values.put("glucose_too_hi",            object.settings.glucose_too_hi);
            values.put("glucose_hi",                object.settings.glucose_hi);
            values.put("glucose_low",               object.settings.glucose_low);
            values.put("glucose_too_low",           object.settings.glucose_too_low);
            values.put("glucose_too_hi_after_meal", object.settings.glucose_too_hi_after_meal);
            values.put("glucose_hi_after_meal",     object.settings.glucose_hi_after_meal);
            values.put("glucose_low_after_meal",    object.settings.glucose_low_after_meal);
            values.put("glucose_too_low_after_meal",object.settings.glucose_too_low_after_meal);
            values.put("insulin_sensitivity_default",object.settings.insulin_sensitivity_default);
            values.put("carbohydrates_ratio_default",object.settings.carbohydrates_ratio_default);
            // Arrays are stored as comma-separated text through joinFloats and joinInts; a null
            // array stores NULL.
            values.put("insulin_sensitivity_per_hour",joinFloats(object.settings.insulin_sensitivity_per_hour));
            values.put("carbohydrates_ratio_per_hour",joinFloats(object.settings.carbohydrates_ratio_per_hour));
            values.put("basal_rate_pattern_1",joinFloats(object.settings.basal_rate_pattern_1));
            values.put("basal_rate_pattern_2",joinFloats(object.settings.basal_rate_pattern_2));
            values.put("basal_rate_pattern_3",joinFloats(object.settings.basal_rate_pattern_3));
            values.put("breakfast_meal_time",joinInts(object.settings.breakfast_meal_time));
            values.put("lunch_meal_time",   joinInts(object.settings.lunch_meal_time));
            values.put("dinner_meal_time",  joinInts(object.settings.dinner_meal_time));
            values.put("active_basal_profile",      object.settings.active_basal_profile);
            values.put("temp_basal_value",object.settings.temp_basal_value);
            values.put("temp_basal_duration",object.settings.temp_basal_duration);
            values.put("temp_basal_start_time",object.settings.temp_basal_start_time);
            values.put("calculate_active_insulin",object.settings.calculate_active_insulin ? 1 : 0);
        }

        return values;
    }
    /**
     * Inverse of profileValues, splitting the array columns back with getFloatArray and
     * getIntArray. NULL numbers read as 0, except the two insulin indexes (-1) and
     * calculate_active_insulin, which reads as true when NULL.
     */
    public static UserProfile profileFromCursor(Cursor cursor) {

        UserProfile object = new UserProfile();
        object.entries_sync_timestamp = getLong(cursor, "entries_sync_timestamp");
        object.photos_sync_timestamp = getLong(cursor, "photos_sync_timestamp");
        object.configuration_sync_timestamp  = getLong(cursor, "configuration_sync_timestamp");
        object.food_sync_timestamp = getLong(cursor, "food_sync_timestamp");

        ServerUser user   = new ServerUser();
        user.user_id               = getInt (cursor,  "user_id", 0);
        user.parent_user_id        = getInt (cursor,  "parent_user_id", 0);
        user.username              = cursor.getString( cursor.getColumnIndex("username") );
        user.firstname             = cursor.getString( cursor.getColumnIndex("firstname") );
        user.lastname              = cursor.getString( cursor.getColumnIndex("lastname") );
        user.birthdate             = getLong(cursor,  "birthdate");
        user.email                 = cursor.getString( cursor.getColumnIndex("email") );
        user.gender                = getInt (cursor,  "gender", 0);
        user.country               = cursor.getString( cursor.getColumnIndex("country") );
        user.diabetes_type         = getInt (cursor,  "diabetes_type", 0);
        user.last_modified      = getLong(cursor,  "profile_update_timestamp");
        user.diga                  = getInt (cursor,  "diga", 0) == 1;
        user.two_fa                = cursor.getString( cursor.getColumnIndex("two_factor_authentication") );
        user.flags                 = getLong(cursor, "flags");

        ServerSettings settings = new ServerSettings();
        settings.last_modified              = getLong(cursor,  "settings_update_timestamp");
        settings.user_id                       = getInt (cursor,  "user_id", 0);
        settings.units                         = cursor.getString( cursor.getColumnIndex("units") );
        settings.glucose_unit                  = cursor.getString( cursor.getColumnIndex("glucose_unit") );
        settings.carbs_unit                    = cursor.getString( cursor.getColumnIndex("carbs_unit") );
        settings.hba1c_unit                    = cursor.getString( cursor.getColumnIndex("hba1c_unit") );
        settings.cholesterol_unit              = cursor.getString( cursor.getColumnIndex("cholesterol_unit") );
        settings.ketones_unit                  = cursor.getString( cursor.getColumnIndex("ketones_unit") );
        settings.date_format                   = cursor.getString( cursor.getColumnIndex("date_format") );
        settings.is_ampm_time_format           = getInt (cursor,  "is_ampm_time_format", 0) == 1;
        settings.insulin_pump_brand            = cursor.getString( cursor.getColumnIndex("insulin_pump_brand") );
        settings.glucometer_brand              = cursor.getString( cursor.getColumnIndex("glucometer_brand") );
        settings.insulin_dose_precision        = getFloat(cursor, "insulin_dose_precision");
        settings.therapy                       = cursor.getString( cursor.getColumnIndex("therapy") );
        settings.current_weight                = getFloat(cursor, "current_weight");
        settings.height                        = getFloat(cursor, "height");
        settings.activity_factor               = getFloat(cursor, "activity_factor");
        settings.bolus_insulin_index           = getInt (cursor,  "bolus_insulin_index", -1);
        settings.basal_insulin_index           = getInt (cursor,  "basal_insulin_index", -1);
        settings.active_insulin_duration       = getInt (cursor,  "active_insulin_duration", 0);
        settings.glucose_target                = getFloat(cursor, "glucose_target");
        settings.glucose_too_hi                = getFloat(cursor, "glucose_too_hi");
        settings.glucose_hi                    = getFloat(cursor, "glucose_hi");
        settings.glucose_low                   = getFloat(cursor, "glucose_low");
        settings.glucose_too_low               = getFloat(cursor, "glucose_too_low");
        settings.glucose_too_hi_after_meal     = getFloat(cursor, "glucose_too_hi_after_meal");
        settings.glucose_hi_after_meal         = getFloat(cursor, "glucose_hi_after_meal");
        settings.glucose_low_after_meal        = getFloat(cursor, "glucose_low_after_meal");
        settings.glucose_too_low_after_meal    = getFloat(cursor, "glucose_too_low_after_meal");
        settings.insulin_sensitivity_default   = getFloat(cursor, "insulin_sensitivity_default");
        settings.carbohydrates_ratio_default   = getFloat(cursor, "carbohydrates_ratio_default");
        settings.insulin_sensitivity_per_hour  = getFloatArray(cursor, "insulin_sensitivity_per_hour");
        settings.carbohydrates_ratio_per_hour  = getFloatArray(cursor, "carbohydrates_ratio_per_hour");
        settings.basal_rate_pattern_1          = getFloatArray(cursor, "basal_rate_pattern_1");
        settings.basal_rate_pattern_2          = getFloatArray(cursor, "basal_rate_pattern_2");
        settings.basal_rate_pattern_3          = getFloatArray(cursor, "basal_rate_pattern_3");
        settings.breakfast_meal_time           = getIntArray(cursor, "breakfast_meal_time");
        settings.lunch_meal_time               = getIntArray(cursor,   "lunch_meal_time");
        settings.dinner_meal_time              = getIntArray(cursor,  "dinner_meal_time");
        settings.active_basal_profile          = getInt (cursor,  "active_basal_profile", 0);
        settings.temp_basal_value              = getFloat(cursor,  "temp_basal_value");
        settings.temp_basal_duration           = getInt (cursor,  "temp_basal_duration", 0);
        settings.temp_basal_start_time         = getLong(cursor,  "temp_basal_start_time");
        settings.calculate_active_insulin       = getInt(cursor,  "calculate_active_insulin", 1) == 1;

        object.user = user;
        object.settings = settings;
        return object;
    }

    /**
     * Copies the four per-user auto-sync timestamps kept in PrefsHelper into this user's profile
     * row; nothing changes when no row has this user id.
     */
    public final void updateProfileSyncTimestamps(int user_id) {

        ContentValues values = new ContentValues();

        PrefsHelper prefs = new PrefsHelper(appContext, 15);

        long entriesTime = prefs.getLong(user_id, "AUTO_SYNC_ENTRIES_TIMESTAMP");
        long photosTime = prefs.getLong(user_id, "AUTO_SYNC_PHOTOS_TIMESTAMP");
        long configurationTime = prefs.getLong(user_id, "AUTO_SYNC_CONFIGURATION_TIMESTAMP");
        long foodTime = prefs.getLong(user_id, "AUTO_SYNC_FOOD_TIMESTAMP");

        values.put("entries_sync_timestamp"          , entriesTime <= 0 ? prefs.getLong(user_id, "AUTO_SYNC_ENTRIES_TIMESTAMP") : entriesTime);
        values.put("photos_sync_timestamp"          , photosTime <= 0 ? prefs.getLong(user_id, "AUTO_SYNC_PHOTOS_TIMESTAMP") : photosTime);
        values.put("configuration_sync_timestamp"    , configurationTime <= 0 ? prefs.getLong(user_id, "AUTO_SYNC_CONFIGURATION_TIMESTAMP") : configurationTime);
        values.put("food_sync_timestamp"    , foodTime <= 0 ? prefs.getLong(user_id, "AUTO_SYNC_FOOD_TIMESTAMP") : foodTime);

        database.update(PROFILE_TABLE, values, "user_id=" + user_id, null);
    }

    /*++++++++++++++++++++++++++++++++++++++
        Queries entries of the current user for a date range
    ++++++++++++++++++++++++++++++++++++++*/

    public final Cursor queryWeightEntries(Date firstDate, Date lastDate) {

        String query = "SELECT * FROM " + S_ENTRIES_TABLE + " WHERE " + S_ENTRY_DATETIME + " >= " + firstDate.getTime() +
                " AND " + S_ENTRY_DATETIME + "<" + lastDate.getTime() + " AND deleted IS NULL AND " + S_WEIGHT_USER_ENTRY +
                ">0" + andUserFilter() + " ORDER BY " + S_ENTRY_DATETIME + ASC;

        ensureOpen();

        return database.rawQuery( query,null);
    }
    /**
     * A bound of 0 or less is left out, so (0, 0) returns all such rows; the lower bound is
     * exclusive and the upper inclusive, e.g. (1000, 2000) keeps times 1001 to 2000. A row
     * qualifies when any of the pressure_sys, pressure_dia or pulse columns is positive; oldest
     * first.
     */
    public final Cursor queryVitalsEntries(long firstDate, long lastDate) {

        String query = "SELECT * FROM " + S_ENTRIES_TABLE + " WHERE deleted IS NULL " +
                (firstDate > 0 ? " AND " + S_ENTRY_DATETIME + ">" + firstDate : "") +
                (lastDate > 0  ? " AND " + S_ENTRY_DATETIME + "<=" + lastDate : "") +
                " AND (" + S_STRESS_LEVEL + ">0 OR " + S_SLEEP_QUALITY + ">0 OR " + S_PULSE + ">0)"  +
                andUserFilter() + " ORDER BY " + S_ENTRY_DATETIME;

        ensureOpen();

        return database.rawQuery( query,null);
    }
    /**
     * Half-open [firstDate, lastDate), rows with a positive hba1c column, newest first.
     */
    public final Cursor queryHba1cEntries(Date firstDate, Date lastDate) {

        String query = "SELECT * FROM " + S_ENTRIES_TABLE + " WHERE "+ S_ENTRY_DATETIME + " >= " + firstDate.getTime() +
                " AND " + S_ENTRY_DATETIME + "<" + lastDate.getTime() + " AND deleted IS NULL AND hba1c" +
                ">0" + andUserFilter() + " ORDER BY " + S_ENTRY_DATETIME + DESC;

        ensureOpen();

        return database.rawQuery( query,null);
    }
    /**
     * Half-open [firstDate, lastDate), rows with a positive cholesterol column, newest first.
     */
    public final Cursor queryCholesterolEntries(Date firstDate, Date lastDate) {

        String query = "SELECT * FROM " + S_ENTRIES_TABLE + " WHERE "+ S_ENTRY_DATETIME + " >= " + firstDate.getTime() +
                " AND " + S_ENTRY_DATETIME + "<" + lastDate.getTime() + " AND deleted IS NULL AND " + S_CHOLESTEROL +
                ">0" + andUserFilter() + " ORDER BY " + S_ENTRY_DATETIME + DESC;

        ensureOpen();

        return database.rawQuery( query,null);
    }
    /**
     * Same bound rules as queryVitalsEntries; rows with a positive bolus, basal or carbs column,
     * newest first.
     */
    public final Cursor queryInsulinEntries(long fromHere, long toHere) {

        String query = "SELECT * FROM " + S_ENTRIES_TABLE + " WHERE deleted IS NULL " +
                (fromHere > 0 ? " AND " + S_ENTRY_DATETIME + ">" + fromHere : "") +
                (toHere > 0  ? " AND " + S_ENTRY_DATETIME + "<=" + toHere : "")
                +" AND (" + S_DOSE + ">0 OR " + S_BASAL_DOSE  + ">0 OR " + S_CARBOHYDRATES  + ">0)"  +
                andUserFilter() + " ORDER BY " + S_ENTRY_DATETIME + DESC;

        ensureOpen();

        return database.rawQuery( query,null);
    }
    /**
     * Both bounds are inclusive here, unlike the other range queries; sensor rows follow the
     * sensor-data preference.
     */
    public final Cursor queryEntriesBetween(long from, long to) {

        String query = "SELECT * FROM " + S_ENTRIES_TABLE + " WHERE deleted IS NULL " +
                (PreferenceHelper.isIncludeSensorData() ? "" : " AND is_sensor=0") +
                " AND " + S_ENTRY_DATETIME + ">=" + from +
                " AND " + S_ENTRY_DATETIME + "<=" + to +
                andUserFilter() + " ORDER BY " + S_ENTRY_DATETIME + DESC;

        ensureOpen();

        return database.rawQuery( query,null);
    }

    /**
     * Averages bolus + extended_bolus over the current user's live rows from the given time on
     * where either is positive, and stores the row count in used.value. withCarbohydrates keeps
     * only rows that also have carbs, proteins or fats. Example: rows (bolus 4, extended 0) and
     * (2, 1) give a count of 2 and an average of 3.5; a query failure returns 0.
     */
    public final float getAverageBolus(Date from, boolean withCarbohydrates, TaggedHolder used) {

        String andMealDoses = "";
        if( withCarbohydrates ) andMealDoses = "(" + S_CARBOHYDRATES + ">0 OR " + S_PROTEIN + ">0 OR " + S_FAT + ">0) AND ";

        String query = "SELECT COUNT(" + S_ROWID + "), AVG(" + S_DOSE + " + " + S_EXERCISE_FACTOR +") FROM " + S_ENTRIES_TABLE +
                " WHERE deleted IS NULL AND (" + S_DOSE + ">0 OR " + S_EXERCISE_FACTOR  + ">0) AND "+ andMealDoses + S_ENTRY_DATETIME + " >= " + from.getTime() + andUserFilter();

        Cursor cursor = null;

        ensureOpen();

        try {
            cursor = database.rawQuery( query,null);

            cursor.moveToFirst();

            used.value = cursor.getInt(0);
            return cursor.getFloat(1);
        }
        catch (Exception ignored) {
            ignored.toString();
            return 0.0f;
        }
        finally {
            closeCursor(cursor);
        }
    }

    /**
     * Counts the current user's live entries strictly after from; an enabled filter adds the
     * clause from LogFilter.toWhereClause. Errors count as 0.
     */
    public final int countEntriesSince(long from, LogFilter filter) {

        String andFilterOnly = "";
        if ( filter != null && filter.filterEnabled) andFilterOnly = filter.toWhereClause();

        String query = "SELECT COUNT(" + S_ROWID + ") FROM " + S_ENTRIES_TABLE +
                " WHERE deleted IS NULL AND " + (!andFilterOnly.isEmpty() ? andFilterOnly + " AND " : "") + S_ENTRY_DATETIME + ">" + from + andUserFilter();

        ensureOpen();

        Cursor cursor = null;
        try {
            cursor = database.rawQuery( query,null);
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
        catch (Exception technicalError) {
            technicalError.toString();
            return 0;
        }
        finally {
            closeCursor(cursor);
        }
    }

    /**
     * All live entries of the current user; errors count as 0.
     */
    public final int countActiveEntries() {

        String query = "SELECT COUNT(" + S_ROWID + ") FROM " + S_ENTRIES_TABLE +
                " WHERE deleted IS NULL" +
                andUserFilter();

        ensureOpen();

        Cursor cursor = null;
        try {
            cursor = database.rawQuery( query,null);
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
        catch (Exception technicalError) {
            technicalError.toString();
            return 0;
        }
        finally {
            closeCursor(cursor);
        }
    }

    /**
     * True when a live entry of the current user other than row localId sits at exactly entryTime,
     * so an entry being edited does not collide with itself.
     */
    public final boolean entryExists(long localId, long entryTime) {

        Cursor cursor =null;
        String query  = "SELECT EXISTS(SELECT 1 FROM " + S_ENTRIES_TABLE + " WHERE deleted IS NULL AND " + S_ENTRY_DATETIME + "=" + entryTime + " AND " + S_ROWID + "!=" + localId + andUserFilter() + ") AS is_exists";

        boolean exists = false;
        ensureOpen();

        try {
            cursor = database.rawQuery(query, null);

            cursor.moveToFirst();

            exists = cursor.getInt(0) == 1;
        }
        catch (Exception ignored) {
            exists = false;
            ignored.toString();
        }
        finally {
            closeCursor(cursor);
        }
        return exists;
    }

    /**
     * Looks up by rowid alone, so deleted rows and rows of other users are returned as well.
     */
    public final LogEntry getEntryById(long localId) {

        String  query = "SELECT * FROM " + S_ENTRIES_TABLE + " WHERE " + S_ROWID + "=" + localId;
        ensureOpen();

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, null);
            if (!cursor.moveToFirst()) return null;
            return entryFromCursor( cursor );
        }
        catch (Exception ignored) {
            ignored.toString();
            return null;
        }
        finally {
            closeCursor(cursor);
        }
    }

    /**
     * A live entry of the current user at exactly this time; with several there is no ORDER BY, so
     * which one comes back is up to SQLite.
     */
    public final LogEntry getEntryByTime(long milis) {

        String  query = "SELECT * FROM " + S_ENTRIES_TABLE + " WHERE " + S_ENTRY_DATETIME + "=" + milis + " AND deleted IS NULL" + andUserFilter();
        ensureOpen();

        Cursor cursor = null;

        try {
            cursor = database.rawQuery(query, null);
            if (!cursor.moveToFirst()) return null;
            return entryFromCursor( cursor );
        }
        catch (Exception ignored) {
            ignored.toString();
            return null;
        }
        finally {
            closeCursor(cursor);
        }
    }

    /**
     * Matches input_id for the current user with deleted rows included; with several matches the
     * row returned is unordered.
     */
    public final LogEntry getEntryByInputId(long inputId) {

        String query = "SELECT * FROM " + S_ENTRIES_TABLE + " WHERE " + S_INPUT_ID + "=" + inputId + andUserFilter();
        ensureOpen();

        Cursor cursor = null;

        try {
            cursor = database.rawQuery(query, null);
            if (!cursor.moveToFirst()) return null;
            return entryFromCursor( cursor );
        }
        catch (Exception ignored) {
            ignored.toString();
            return null;
        }
        finally {
            closeCursor(cursor);
        }
    }

    /**
     * Newest live entry whose notes contain the bracketed tag; in LIKE only % and _ are wildcards,
     * so the brackets match themselves.
     */
    public final LogEntry getNightscoutEntry() {
        String query = "SELECT * FROM " + S_ENTRIES_TABLE + " WHERE " + S_EXERCISE_NOTES + " LIKE '%[Nightscout]%' AND deleted IS NULL" + andUserFilter() + " ORDER BY " + S_ENTRY_DATETIME + DESC_LIMIT_1;
        ensureOpen();

        Cursor cursor = database.rawQuery(query, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return entryFromCursor(cursor);
        }
        finally {
            closeCursor(cursor);
        }
    }

    /**
     * Rewrites every mapped column of the row whose rowid is externalId and stamps timestamp with
     * the server time. Because entryValues writes deleted only when isSynced is true, an update
     * never clears a deleted mark.
     */
    public final void updateEntry(LogEntry entry) {

        long timestamp = PreferenceHelper.getServerTimeMillis();

        ensureOpen();

        database.update(S_ENTRIES_TABLE, entryValues(entry, timestamp), S_ROWID + "=" + entry.externalId, null);
        // setAutoSyncFlag raises the commit flag only when the entry has no device id or this
        // device's id.
        if ( syncEnabled ) setAutoSyncFlag(entry.deviceId);
    }

    /**
     * Inserts the entry as a new row, picking an input id that no live row of the current user
     * already uses, and stores the new rowid in entry.externalId.
     */
    public final void saveEntry(LogEntry entry) {

        long stamp = PreferenceHelper.getServerTimeMillis();

        ensureOpen();

        // An entry without an input id uses its own time as the id.
        if ( entry.entryId == -1 ) entry.entryId = entry.timestamp;

        /* Pick a new input id when an active entry already uses this one. */
        String query = "SELECT EXISTS(SELECT 1 FROM " + S_ENTRIES_TABLE + " WHERE " + S_INPUT_ID + "=" + entry.entryId + " AND deleted IS NULL" + andUserFilter() + ") as is_exists";

        ensureOpen();

        boolean exists = false;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, null);
            cursor.moveToFirst();
            exists = cursor.getInt(0) == 1;
        }
        catch (Exception ignored) {
            ignored.toString();
        }
        finally {
            closeCursor(cursor);
        }

        // The replacement is the current wall-clock time, so e.g. a second entry saved for the
        // same timestamp gets a later id instead of sharing one.
        if ( exists ) entry.entryId = System.currentTimeMillis();

        SQLiteDatabase db = database;
        long inputId = entry.entryId;
        ensureOpen();
        // Removes any deleted row of this user with the same input id before the insert, so the
        // new row does not sit beside an old deleted copy.
        db.delete(S_ENTRIES_TABLE, "input_id = ? AND deleted=1" + andUserFilter(), new String[]{String.valueOf(inputId)} );

        ContentValues values = entryValues(entry, stamp);
        // insert returns the new rowid, or -1 when the insert fails.
        entry.externalId = database.insert(S_ENTRIES_TABLE, null, values);
        if ( syncEnabled ) setAutoSyncFlag(entry.deviceId);
    }

    /**
     * Maps a LogEntry to the entries columns for insert and update, with the same field-to-column
     * pairs that entryFromCursor reads, so a change to one needs the same change in the other.
     * stamp goes into the timestamp column.
     */
    public static ContentValues entryValues(LogEntry entry, long stamp) {

        ContentValues values = new ContentValues();
        values.put(S_USER_ID, entry.kind);
        values.put(S_ENTRY_DATETIME,  entry.timestamp);
        // Same -1 fallback as saveEntry, for callers that insert without going through it.
        values.put(S_INPUT_ID,  entry.entryId == -1L ? entry.timestamp : entry.entryId);
        values.put(S_TIMESTAMP,       stamp);
        values.put(S_GLUCOSE,         entry.glucose);
        values.put(S_CARBOHYDRATES,   entry.insulinDose);
        values.put(S_BASAL_DOSE,      entry.basal);
        values.put(S_DOSE,            entry.bolus);
        values.put(S_EXERCISE_FACTOR, entry.extraBolus);
        values.put(S_EXERCISE_DURATION,  entry.exerciseLevel);
        values.put(S_BASAL_INSULIN_ACTIVITY, entry.carbSource);
        values.put(S_INSULIN_ACTIVITY,  entry.activity);
        values.put(S_CORRECTION,      entry.correction);
        values.put(S_IS_BASAL_RATE,   entry.isTest ? 1 : 0);
        // Notes and tags are trimmed, and blank text is stored as NULL.
        values.put(S_EXERCISE_NOTES, entry.notes != null && !entry.notes.trim().isEmpty() ? entry.notes.trim() : null);
        values.put(S_CATEGORY,   entry.sourceType);

        values.put(S_WEIGHT,                entry.weight);
        values.put(S_CARBOHYDRATES_RATIO,   entry.sensorLevel);
        values.put(S_INSULIN_SENSITIVITY, entry.targetLevel);
        values.put(S_IS_SENSOR,        entry.isSensor ? 1 : 0);
        values.put(S_MEDS_NAMES,       entry.medicationsJson);
        values.put(S_WEIGHT_USER_ENTRY,    entry.weightEntry);
        values.put(S_HEIGHT,           entry.height);
        values.put(S_STRESS_LEVEL,     entry.stress);
        values.put(S_SLEEP_QUALITY,    entry.sleepQuality);
        values.put(S_PULSE,            entry.pulse);
        values.put(S_ILLNESS_AND_MEDS, entry.illness);
        values.put(S_TAGS,         entry.tags != null && !entry.tags.trim().isEmpty() ? entry.tags.trim() : null);
        values.put(S_EXERCISE_MINUTES, entry.location);

        values.put(S_INJECTION_SITE_INDEX, entry.sortOrder);
        values.put(S_BASAL_SITE_INDEX, entry.recordOrder);
        values.put(S_SUGAR_INDEX,      entry.sugar);
        values.put(S_PROTEIN,          entry.fiberUnits);
        values.put(S_FAT,              entry.protein);

        values.put(S_CHOLESTEROL,      entry.ketones);
        values.put(S_LDLCHOLESTEROL,   entry.heartRate);
        values.put(S_HDLCHOLESTEROL,   entry.steps);
        values.put(S_KETONES,          entry.ketonesLevel);

        values.put(S_FOOD_LIST,         entry.foodsJson);
        values.put(S_GOOGLE_FIT_SOURCE, entry.sourceName);
        // A device id of 0 is replaced by this device's id.
        values.put(S_DEVICE_ID,         entry.deviceId == 0 ? PreferenceHelper.getDeviceId() : entry.deviceId);
        values.put(S_TAGS_INDEX,       entry.tagOrder);
        values.put(S_TAG_KEY_BOLUS,     entry.flagBits);
        values.put(S_FLAGS,             entry.flags);

        // Fills the entry's own timeZoneId with the default zone when missing, so the caller's
        // object changes too.
        if ( entry.timeZoneId == null ) entry.timeZoneId = TimeZone.getDefault().getID();

        // Only ever set, never cleared: when isSynced is false the column is left out of the
        // values.
        if ( entry.isSynced ) values.put(S_DELETED, true);

        values.put("timezone", entry.timeZoneId);
        values.put("photo", entry.modifiedTime);

        values.put(S_TRIGLYCERIDES,             entry.calories);
        values.put(S_IS_US_UNITS,               entry.isDeleted);
        values.put(S_MICROALBUMIN_TEST,         entry.sleepMinutes);
        values.put(S_MICROALBUMIN,              entry.fat);
        values.put(S_CREATININE_CLEARANCE,      entry.saturatedFat);
        values.put(S_EGFR,                      entry.transFat);
        values.put(S_CYSTIN_C,                  entry.carbohydrates);
        values.put(S_ALBUMIN,                   entry.fibre);
        values.put(S_CREATININE,                entry.sugars);
        values.put(S_LAB_CALCIUM,               entry.proteins);
        values.put(S_TOTAL_PROTEIN,             entry.sodium);
        values.put(S_LAB_SODIUM,                entry.cholesterol);
        values.put(S_LAB_POTASSIUM,             entry.alcohol);
        values.put(S_LAB_BICARBONATE,           entry.vitaminA);
        values.put(S_LAB_CHLORIDE,              entry.vitaminC);
        values.put(S_LAB_ALP,                   entry.calcium);
        values.put(S_LAB_ALT,                   entry.iron);
        values.put(S_LAB_AST,                   entry.potassium);
        values.put(S_LAB_BILIRUBIN,             entry.magnesium);
        values.put(S_LAB_BUN, entry.zinc);
        return values;
    }

    /**
     * Binds an entry to a statement compiled for the columns of getEntryColumns().
     */
    public static void bindEntry(SQLiteStatement statement, LogEntry entry) {
        // Positions follow getEntryColumns one for one; a new column must be added to both at the
        // same place. Example: position 3 is input_id and receives entryId.
        statement.bindLong(1, entry.kind);
        statement.bindLong(2, entry.deviceId);
        statement.bindLong(3, entry.entryId);
        statement.bindLong(4, entry.timestamp);
        statement.bindLong(5, entry.syncTime);
        // deleted is bound as 1 or NULL, never 0, because the live-row filters test deleted IS
        // NULL.
        if (entry.isSynced) {
            statement.bindLong(6, 1L);
        } else {
            statement.bindNull(6);
        }
        statement.bindDouble(7, entry.glucose);
        statement.bindDouble(8, entry.insulinDose);
        statement.bindDouble(9, entry.bolus);
        statement.bindDouble(10, entry.extraBolus);
        statement.bindLong(11, entry.exerciseLevel);
        statement.bindDouble(12, entry.basal);
        statement.bindLong(13, entry.activity);
        statement.bindLong(14, entry.carbSource);
        statement.bindDouble(15, entry.weight);
        statement.bindDouble(16, entry.sensorLevel);
        statement.bindDouble(17, entry.targetLevel);
        statement.bindLong(18, entry.sourceType);
        if (entry.notes == null) {
            statement.bindNull(19);
        } else {
            statement.bindString(19, entry.notes);
        }
        if (entry.medicationsJson == null) {
            statement.bindNull(20);
        } else {
            statement.bindString(20, entry.medicationsJson);
        }
        statement.bindLong(21, entry.isSensor ? 1L : 0L);
        statement.bindDouble(22, entry.weightEntry);
        statement.bindDouble(23, entry.height);
        statement.bindLong(24, entry.stress);
        statement.bindLong(25, entry.sleepQuality);
        statement.bindLong(26, entry.pulse);
        statement.bindLong(27, entry.illness);
        if (entry.tags == null) {
            statement.bindNull(28);
        } else {
            statement.bindString(28, entry.tags);
        }
        statement.bindLong(29, entry.location);
        statement.bindLong(30, entry.sortOrder);
        statement.bindLong(31, entry.recordOrder);
        statement.bindDouble(32, entry.sugar);
        statement.bindDouble(33, entry.fiberUnits);
        statement.bindDouble(34, entry.protein);
        statement.bindDouble(35, entry.ketones);
        statement.bindDouble(36, entry.heartRate);
        statement.bindDouble(37, entry.steps);
        statement.bindDouble(38, entry.ketonesLevel);
        statement.bindLong(39, entry.tagOrder);
        if (entry.foodsJson == null) {
            statement.bindNull(40);
        } else {
            statement.bindString(40, entry.foodsJson);
        }
        if (entry.sourceName == null) {
            statement.bindNull(41);
        } else {
            statement.bindString(41, entry.sourceName);
        }
        if (entry.timeZoneId == null) {
            statement.bindNull(42);
        } else {
            statement.bindString(42, entry.timeZoneId);
        }
        statement.bindLong(43, entry.modifiedTime);
        statement.bindDouble(44, entry.calories);
        statement.bindLong(45, entry.isDeleted ? 1L : 0L);
        statement.bindLong(46, entry.sleepMinutes);
        statement.bindDouble(47, entry.fat);
        statement.bindDouble(48, entry.saturatedFat);
        statement.bindDouble(49, entry.transFat);
        statement.bindDouble(50, entry.carbohydrates);
        statement.bindDouble(51, entry.fibre);
        statement.bindDouble(52, entry.sugars);
        statement.bindDouble(53, entry.proteins);
        statement.bindDouble(54, entry.sodium);
        statement.bindDouble(55, entry.cholesterol);
        statement.bindDouble(56, entry.alcohol);
        statement.bindDouble(57, entry.vitaminA);
        statement.bindDouble(58, entry.vitaminC);
        statement.bindDouble(59, entry.calcium);
        statement.bindDouble(60, entry.iron);
        statement.bindDouble(61, entry.potassium);
        statement.bindDouble(62, entry.magnesium);
        statement.bindDouble(63, entry.zinc);
        statement.bindDouble(64, entry.correction);
        // is_basal_rate is bound as 1.0 or 0.0; entryFromCursor reads it back as an int and
        // compares it with 1.
        statement.bindDouble(65, entry.isTest ? 1.0 : 0.0);
        // sync_flags is bound as 0 whatever entry.flagBits holds.
        statement.bindLong(66, 0L);
        statement.bindLong(67, entry.flags);
    }

    /**
     * The 67 columns in the order bindEntry binds them, for compileInsertStatement or
     * compileUpdateStatement; _id is not listed, so inserts get a new rowid.
     */
    public static String[] getEntryColumns() {
        return new String[]{
            S_USER_ID,
            S_DEVICE_ID,
            S_INPUT_ID,
            S_ENTRY_DATETIME,
            S_TIMESTAMP,
            S_DELETED,
            S_GLUCOSE,
            S_CARBOHYDRATES,
            S_DOSE,
            S_EXERCISE_FACTOR,
            S_EXERCISE_DURATION,
            S_BASAL_DOSE,
            S_INSULIN_ACTIVITY,
            S_BASAL_INSULIN_ACTIVITY,
            S_WEIGHT,
            S_CARBOHYDRATES_RATIO,
            S_INSULIN_SENSITIVITY,
            S_CATEGORY,
            S_EXERCISE_NOTES,
            S_MEDS_NAMES,
            S_IS_SENSOR,
            S_WEIGHT_USER_ENTRY,
            S_HEIGHT,
            S_STRESS_LEVEL,
            S_SLEEP_QUALITY,
            S_PULSE,
            S_ILLNESS_AND_MEDS,
            S_TAGS,
            S_EXERCISE_MINUTES,
            S_INJECTION_SITE_INDEX,
            S_BASAL_SITE_INDEX,
            S_SUGAR_INDEX,
            S_PROTEIN,
            S_FAT,
            S_CHOLESTEROL,
            S_LDLCHOLESTEROL,
            S_HDLCHOLESTEROL,
            S_KETONES,
            S_TAGS_INDEX,
            S_FOOD_LIST,
            S_GOOGLE_FIT_SOURCE,
            "timezone",
            S_PHOTO,
            S_TRIGLYCERIDES,
            S_IS_US_UNITS,
            S_MICROALBUMIN_TEST,
            S_MICROALBUMIN,
            S_CREATININE_CLEARANCE,
            S_EGFR,
            S_CYSTIN_C,
            S_ALBUMIN,
            S_CREATININE,
            S_LAB_CALCIUM,
            S_TOTAL_PROTEIN,
            S_LAB_SODIUM,
            S_LAB_POTASSIUM,
            S_LAB_BICARBONATE,
            S_LAB_CHLORIDE,
            S_LAB_ALP,
            S_LAB_ALT,
            S_LAB_AST,
            S_LAB_BILIRUBIN,
            S_LAB_BUN,
            S_CORRECTION,
            S_IS_BASAL_RATE,
            S_TAG_KEY_BOLUS,
            S_FLAGS
        };
    }

    /**
     * Produces one ? per column, e.g. table t with columns a, b, c gives INSERT INTO t (a,b,c)
     * VALUES (?,?,?). The database must already be open.
     */
    public final SQLiteStatement compileInsertStatement(String table, String[] columns) {

        StringBuilder builder = new StringBuilder("INSERT INTO " + table + " (" + TextUtils.join(",", columns) + ") VALUES (");
        int length = columns.length;
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < length - 1; i++) {
            placeholders.append("?,");
        }
        String sql = builder.append(placeholders.append("?").toString()).append(")").toString();
        return database.compileStatement(sql);
    }

    /**
     * Parameters are numbered columns first, then user_id when withUser, then the key. Example:
     * columns a, b with key input_id and withUser true give UPDATE t SET a=?,b=? WHERE user_id=?
     * AND input_id=?, so the user binds at 3 and the key at 4; with getEntryColumns that is
     * bindEntry's 1 to 67, then 68 and 69.
     */
    public final SQLiteStatement compileUpdateStatement(String table, String[] columns, String keyColumn, boolean withUser) {

        StringBuilder builder = new StringBuilder();
        for (String column : columns) {
            // Puts a comma before every column except the first.
            builder.append(builder.length() > 0 ? "," : "");
            builder.append(column);
            builder.append("=?");
        }
        String sql = "UPDATE " + table + " SET " + builder.toString() + " WHERE " + (withUser ? "user_id=? AND " : "") + keyColumn + "=?";
        return database.compileStatement(sql);
    }

    /**
     * Moves the data stored without a user to the current user.
     */

    public final void migrateToUser() {

        try {
            // All rows are stamped with this single server time.
            long stamp = PreferenceHelper.getServerTimeMillis();

            // These updates have no WHERE: every row of each table is assigned to the current
            // user, whoever held it. Entries are also flagged with sync_flags=1 and re-stamped.
            database.execSQL("UPDATE " + S_ENTRIES_TABLE         + " SET " + S_USER_ID + "=" + PreferenceHelper.getCurrentUserId() + ", sync_flags=1, timestamp=" + stamp);
            database.execSQL("UPDATE food_table SET " + S_USER_ID + "=" + PreferenceHelper.getCurrentUserId() );
            database.execSQL("UPDATE " + S_FOOD_FAVORITES_TABLE+ " SET " + S_USER_ID + "=" + PreferenceHelper.getCurrentUserId() );
            database.execSQL("UPDATE " + PROFILE_TABLE         + " SET " + S_USER_ID + "=" + PreferenceHelper.getCurrentUserId() );
            database.execSQL("UPDATE " + S_MEDICATIONS_TABLE + " SET " + S_USER_ID + "=" + PreferenceHelper.getCurrentUserId() + ", " + S_LAST_MODIFIED + "=" + stamp);
            database.execSQL("UPDATE " + S_CATEGORIES_TABLE + " SET " + S_USER_ID + "=" + PreferenceHelper.getCurrentUserId() + ", " + S_LAST_MODIFIED + "=" + stamp);

            /* Move the user's own food items. */
            database.execSQL("UPDATE " + S_FOOD_TABLE + " SET " + S_USER_ID + "=" + PreferenceHelper.getCurrentUserId() + ", " + S_DATE_MODIFIED + "=" + stamp + " WHERE " + S_USER_ID + " IS NOT null");
            database.execSQL("UPDATE " + S_FAVORITE_FOOD_TABLE+" SET " + S_USER_ID + "=" + PreferenceHelper.getCurrentUserId() );
            database.execSQL("UPDATE " + S_RECENT_FOOD_TABLE+" SET " + S_USER_ID + "=" + PreferenceHelper.getCurrentUserId() );

            /* Migrate photo directory */
            File photoDir = UiHelper.getPhotoDir( appContext, 0 );
            // The photo directory of user 0 is renamed by appending the current user id to its
            // path.
            photoDir.renameTo( new File( photoDir.getAbsolutePath() + PreferenceHelper.getCurrentUserId() ) );

        }
        catch (Exception exception) {
            // The statements run without a transaction, so a failure part way keeps the updates
            // already made; the exception is caught here and not passed on.
            Log.getStackTraceString( exception );
        }

    }

    /*++++++++++++++++++++++++++++++++++++++
        Gives duplicated entries new input ids and marks the old id as deleted
    ++++++++++++++++++++++++++++++++++++++*/

    public final long saveEntries( long newId, int user, long inputId, ArrayList<LogEntry> unsynched, ArrayList<LogEntry> synched) {

        for ( LogEntry entry: unsynched) {

            // New ids are strictly increasing: the clock time if it is past the last id, otherwise
            // last + 1. Example: last id 5000 with clock 4990 gives 5001, then 5002 for the next
            // row.
            long id = System.currentTimeMillis();
            if ( id > newId ) newId = id; else newId += 1;

            entry.entryId = newId;
            // sync_flags 1 marks the row as changed; it keeps its rowid and is rewritten through
            // updateEntry.
            entry.flagBits = 1;
            entry.modifiedTime = 0;
            entry.syncTime = PreferenceHelper.getServerTimeMillis();

            if (entry.modifiedTime > 0) {
                File file    = new File( UiHelper.getPhotoDir( appContext, entry.kind), inputId + ".jpg");
                File newFile = new File( UiHelper.getPhotoDir( appContext, entry.kind), "" + entry.entryId + ".jpg");
                file.renameTo( newFile );
            }

            updateEntry( entry );
        }

        // With no deleted row for the old id, a new deleted row is inserted that keeps the old
        // input id and stores weight -1001; otherwise the first deleted row is rewritten with
        // weight -1000.
        if ( synched.size() == 0) {
            LogEntry replaced = new LogEntry();
            replaced.kind      = user;
            replaced.entryId = inputId;
            replaced.weight = -1001;
            replaced.isSynced = true;
            replaced.flagBits = 1;
            ContentValues values = entryValues(replaced, PreferenceHelper.getServerTimeMillis());
            replaced.externalId = database.insert(S_ENTRIES_TABLE, null, values);
        }
        else {
            LogEntry previous = synched.get(0);
            previous.weight = -1000;
            previous.isSynced = true;
            previous.flagBits = 1;
            previous.syncTime = PreferenceHelper.getServerTimeMillis();
            updateEntry( previous );
        }
        // Cleared so fixDuplicateEntries can reuse the same lists for the next group.
        unsynched.clear();
        synched.clear();

        // The highest id handed out, passed back in for the next group.
        return newId;
    }

    /**
     * Stores the app's package name in google_fit_source for the row, which takes it out of
     * queryGoogleFitCandidates since that query only takes rows where it is NULL.
     */
    public final void setGoogleFitSource(long entryId) {

        ensureOpen();
        ContentValues values = new ContentValues();
        values.put(S_GOOGLE_FIT_SOURCE, appContext.getPackageName() );
        database.update(S_ENTRIES_TABLE, values, S_ROWID + "=" + entryId, null);
    }

    /**
     * Matches by input_id within the current user and returns the rows changed; with 0 nothing is
     * inserted.
     */
    public final int updateMedication(Medication object) {

        ensureOpen();
        ContentValues values = medicationValues(object);
        int i = database.update(S_MEDICATIONS_TABLE, values, userFilter() + " AND " + S_INPUT_ID + "=" + object.input_id, null);
        if ( syncEnabled ) notifyChanged();
        return i;
    }

    /**
     * Inserts without checking whether a category with this input_id already exists.
     */
    public final void insertCategory(Category object) {

        ensureOpen();
        ContentValues values = categoryValues(object);
        database.insert(S_CATEGORIES_TABLE, null, values);
        if ( syncEnabled ) notifyChanged();
    }

    /**
     * Same matching rule as updateMedication.
     */
    public final int updateCategory(Category object) {

        ensureOpen();
        ContentValues values = categoryValues(object);
        int i = database.update(S_CATEGORIES_TABLE, values, userFilter() + " AND " + S_INPUT_ID + "=" + object.input_id, null);
        if ( syncEnabled ) notifyChanged();
        return i;
    }

    /**
     * Each element is an int[2] of old and new input id; the category row and every entry of the
     * current user whose category is the old id move to the new id. Pairs are applied in list
     * order, so a new id equal to a later pair's old id is moved again by that pair.
     */
    public final void updateCategoryInputIds(List new_ids) {

        ensureOpen();
        ContentValues values = new ContentValues();
        ContentValues values2 = new ContentValues();
        for( int[] ids : (List<int[]>)new_ids) {
            values.put( S_INPUT_ID, ids[1]);
            values2.put( S_CATEGORY, ids[1]);
            database.update(S_CATEGORIES_TABLE, values, userFilter() + " AND " + S_INPUT_ID + "=" + ids[0], null);
            database.update(S_ENTRIES_TABLE, values2, userFilter() + " AND " + S_CATEGORY + "=" + ids[0], null);
        }
        if ( syncEnabled ) notifyChanged();
    }

    /**
     * Writes through the database passed in, matching by input_id with no user filter; returns the
     * rows changed.
     */
    public final int updateFood(SQLiteDatabase database, Food object) {
        ensureOpen();
        return database.update(S_FOOD_TABLE, foodValues(object), "input_id=" + object.input_id, null);
    }

    /**
     * user_id 0 is replaced by the current user, and deleted is stored as 0 or 1.
     */
    public static ContentValues categoryValues(Category object) {

        ContentValues values = new ContentValues();
        values.put(S_LAST_MODIFIED, object.last_modified);
        values.put( S_USER_ID,  object.user_id == 0 ? PreferenceHelper.getCurrentUserId() : object.user_id);
        values.put(S_INPUT_ID, object.input_id);
        values.put(S_DELETED, object.deleted ? 1 : 0);
        values.put(S_NAME, object.name);
        return values;
    }
    public static ContentValues medicationValues(Medication object) {

        ContentValues values = new ContentValues();
        values.put(S_LAST_MODIFIED, object.last_modified);
        values.put( S_USER_ID,  object.user_id == 0 ? PreferenceHelper.getCurrentUserId() : object.user_id);
        values.put(S_INPUT_ID, object.input_id);
        values.put(S_DELETED, object.deleted ? 1 : 0);
        values.put(S_NAME, object.name);
        values.put("dose", object.dose);
        values.put(S_DOSE_UNIT, object.dose_unit);
        values.put(S_DEFAULT_QUANTITY, object.default_quantity);
        values.put(S_QUANTITY_UNIT, object.quantity_unit);
        return values;
    }

    /**
     * With includeDeleted false, rows whose deleted is NULL or 0 are kept.
     */
    public final ArrayList<Medication> getMedications(boolean includeDeleted) {

        String query = "SELECT * FROM " + S_MEDICATIONS_TABLE + " WHERE " + userFilter() + ( includeDeleted ? "" : " AND (" + S_DELETED + " IS NULL OR " + S_DELETED + "=0)");

        ArrayList<Medication> resultSet = new ArrayList<>();

        ensureOpen();

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Medication entry = medicationFromCursor(cursor);
                resultSet.add(entry);
                cursor.moveToNext();
            }

        }
        finally {
            closeCursor( cursor );
        }

        return resultSet;
    }

    public static Medication medicationFromCursor(Cursor cursor) {

        long    input_id      = getLong(cursor, S_INPUT_ID);
        long    last_modified = getLong(cursor, S_LAST_MODIFIED);
        int     user_id       = getInt(cursor, S_USER_ID,0);
        boolean deleted       = getBoolean(cursor, S_DELETED);
        String  name          = cursor.getString(cursor.getColumnIndex(S_NAME));
        String  dose          = cursor.getString(cursor.getColumnIndex("dose"));
        String  dose_unit     = cursor.getString(cursor.getColumnIndex(S_DOSE_UNIT));
        float   default_quantity = getFloat(cursor, S_DEFAULT_QUANTITY);
        String  quantity_unit = cursor.getString(cursor.getColumnIndex(S_QUANTITY_UNIT));

        Medication object = new Medication();
        object.input_id      = input_id;
        object.last_modified = last_modified;
        object.user_id       = user_id;
        object.deleted          = deleted;
        object.name             = name;
        object.dose             = dose;
        object.dose_unit        = dose_unit;
        object.default_quantity = default_quantity;
        object.quantity_unit    = quantity_unit;

        return object;
    }

    /**
     * Highest input_id among foods with no owner user, or 0 when the query yields no row.
     */
    public final int getMaxFoodInputId() {

        ensureOpen();

        Cursor cursor = null;
        try {
            String query = "SELECT MAX(" + S_INPUT_ID + ") FROM " + S_FOOD_TABLE + " WHERE " + S_USER_ID + " IS null";

            cursor = database.rawQuery(query, null);

            if ( cursor.moveToFirst() ) return cursor.getInt(0);
            return 0;
        }
        finally {
            closeCursor( cursor );
        }
    }

    /**
     * Returns null for a blank or missing name, so callers must skip null results.
     */
    public static Category categoryFromCursor(Cursor cursor) {

        long    input_id      = getLong(cursor, S_INPUT_ID);
        long    last_modified = getLong(cursor, S_LAST_MODIFIED);
        int     user_id       = getInt (cursor, S_USER_ID,0);
        boolean deleted       = getBoolean(cursor, S_DELETED);
        String  name          = cursor.getString(cursor.getColumnIndex(S_NAME));

        Category object = new Category();
        object.input_id      = input_id;
        object.last_modified = last_modified;
        object.user_id       = user_id;
        object.deleted       = deleted;
        object.name          = name;

        return  name == null || name.trim().isEmpty() ? null : object;
    }

    /**
     * Fills a FoodDetails for the food with this input id. When details is null the food row and
     * its favorite flag are loaded first; a passed-in object keeps its own food and favorite
     * values. Servings are read by food_input_id, and ingredients through a left join to each
     * ingredient's component serving and that serving's food.
     */
    public final FoodDetails getFoodDetails(long id, FoodDetails details) {

        String query = "SELECT * FROM " + S_SERVING_TABLE + " WHERE " + S_FOOD_INPUT_ID + "=" + id;
        String ingredientQuery = "SELECT * FROM " + S_INGREDIENT_TABLE + " as ingr" +
                " LEFT OUTER JOIN " + S_SERVING_TABLE + " as serving ON ingr." + S_COMPONENT_SERVING_INPUT_ID + "=serving." + S_SERVING_INPUT_ID +
                " LEFT OUTER JOIN " + S_FOOD_TABLE + " as food ON serving." + S_FOOD_INPUT_ID + "=food." + S_INPUT_ID +
                " WHERE ingr." + S_OWNER_FOOD_INPUT_ID + "=" + id;

        ArrayList<Serving> servings = new ArrayList<>();
        ArrayList<IngredientDetails> ingredients_details = new ArrayList<>();

        ensureOpen();

        Cursor cursor = null;
        if ( details == null ) {
            details = new FoodDetails();
            String foodQuery = "SELECT * FROM " + S_FOOD_TABLE + " WHERE " + S_INPUT_ID + "=" + id;

            ensureOpen();

            try {
                cursor = database.rawQuery(foodQuery, null);
                // food stays null when no row has this input id; servings and ingredients are
                // still queried.
                Food food = (cursor.moveToFirst()) ? foodFromCursor(cursor) : null;
                details.food = food;
            }
            finally {
                closeCursor(cursor);
            }

            String favoriteQuery = "SELECT EXISTS(SELECT 1 FROM " + S_FAVORITE_FOOD_TABLE + " WHERE " + S_INPUT_ID + "=" + id + " AND " + S_DELETED + "=0" + andUserFilter() + ") as is_exists";

            ensureOpen();

            cursor = null;
            boolean favorite = false;
            try {
                cursor = database.rawQuery(favoriteQuery, null);
                cursor.moveToFirst();
                // A failed favorite query counts as not favorite.
                favorite = cursor.getInt(0) == 1;
            }
            catch (Exception x) {
                x.toString();
            }
            finally {
                closeCursor(cursor);
            }
            details.is_favorite = favorite;
        }

        details.isDetailsRetrieved = true;
        cursor = null;
        try {
            cursor = database.rawQuery(query, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Serving serving = servingFromCursor(cursor);
                servings.add(serving);
                cursor.moveToNext();
            }
        }
        finally {
            closeCursor(cursor);
        }
        cursor = null;
        try {
            cursor = database.rawQuery(ingredientQuery, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // The three mappers read the same joined row by column name.
                Ingredient ingredient = ingredientFromCursor(cursor);
                Food food = foodFromCursor(cursor);
                Serving serving = servingFromCursor(cursor);

                IngredientDetails detail = new IngredientDetails();
                detail.ingredient = ingredient;
                detail.food = food;
                detail.serving = serving;
                ingredients_details.add(detail);

                cursor.moveToNext();
            }

        }
        finally {
            closeCursor(cursor);
        }

        details.servings = servings;

        // The ingredient list is only assigned when some exist; otherwise details.ingredients
        // keeps whatever it held before.
        if ( ingredients_details.size() > 0 )
            details.ingredients = ingredients_details;

        return details;
    }

    /**
     * Deletes the entries, profiles, medications and categories of every user, the foods that have
     * an owner user, and all ingredients, favorites and recent foods; foods without a user stay.
     * Auto-sync timestamps in preferences are cleared first.
     */
    public final void clearAllData(Context context) {
        PreferenceHelper.clearAutoSyncTimestamps( context, true );

        ensureOpen();
        database.execSQL("DELETE FROM " + S_ENTRIES_TABLE);
        database.execSQL("DELETE FROM " + PROFILE_TABLE);
        database.execSQL("DELETE FROM " + S_MEDICATIONS_TABLE);
        database.execSQL("DELETE FROM " + S_CATEGORIES_TABLE);
        database.execSQL("DELETE FROM " + S_FOOD_TABLE + " WHERE " + S_USER_ID + " IS NOT null");
        // Taken after the owned foods are gone, so it is the highest id among the foods that stay;
        // servings with a larger food_input_id are removed and the rest are kept.
        long foodInputId = getMaxFoodInputId();
        database.execSQL("DELETE FROM " + S_SERVING_TABLE + " WHERE " + S_FOOD_INPUT_ID + ">" + foodInputId);
        database.execSQL("DELETE FROM " + S_INGREDIENT_TABLE);
        database.execSQL("DELETE FROM " + S_FAVORITE_FOOD_TABLE);
        database.execSQL("DELETE FROM " + S_RECENT_FOOD_TABLE);
    }

    /**
     * Writes AUTO_SYNC_MUST_COMMIT as true for a change made here (device id 0 or this device's
     * id) and false otherwise, so a change attributed to another device clears a pending flag;
     * apply() writes the preference asynchronously.
     */
    public final void setAutoSyncFlag(long deviceId) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        editor.putBoolean("AUTO_SYNC_MUST_COMMIT", deviceId == 0 || deviceId == PreferenceHelper.getDeviceId());
        editor.apply();
    }

    /**
     * Passing 0 always sets the flag to true.
     */
    public final void notifyChanged() {
        setAutoSyncFlag( 0 );
    }

    private static final String DESC_LIMIT_1 = " DESC LIMIT 1";
    private static final String ASC_LIMIT_1 = " ASC LIMIT 1";
    private static final String ASC = " ASC";
    private static final String DESC = " DESC";



    /**
     * filter is a column name placed into the SQL and tested for > 0; returns the newest live
     * entry of the current user before timeExclusive with that column positive, or null.
     */
    public final LogEntry findLatestEntryWith(long timeExclusive, String filter) {

        String query = "SELECT * FROM " + S_ENTRIES_TABLE + " WHERE deleted IS NULL AND " + filter + ">0" +
                " AND " + S_ENTRY_DATETIME + "<" + timeExclusive + andUserFilter() +
                " ORDER BY " + S_ENTRY_DATETIME + DESC_LIMIT_1;

        ensureOpen();

        Cursor cursor = database.rawQuery(query, null);
        try {
            if (!cursor.moveToFirst()) return null;
            return entryFromCursor(cursor);
        }
        finally {
            closeCursor(cursor);
        }
    }

    /**
     * Searches the open interval (time - window, time + window). Example: time 1000 and window 300
     * cover 701 to 1299; entries at 900 and 1150 give 900, being 100 away. On a tie the first row
     * read wins, and rows arrive without ORDER BY.
     */
    public final LogEntry findClosestEntry(long time, long window) {

        /* Find entries in this range. */
        String query = "SELECT * FROM " + S_ENTRIES_TABLE + " WHERE " + S_ENTRY_DATETIME + " > " + (time -window) +
                " AND " + S_ENTRY_DATETIME + "<" + (window + time) + " AND deleted IS NULL" + andUserFilter();

        ensureOpen();

        LogEntry closest = null;

        Cursor cursor = database.rawQuery(query, null);
        try {

            if (!cursor.moveToFirst()) return null;

            while (!cursor.isAfterLast()) {
                LogEntry other = entryFromCursor(cursor);
                if (closest == null || Math.abs(other.timestamp - time) < Math.abs(closest.timestamp - time)) closest = other;
                cursor.moveToNext();
            }

        }
        finally {
            closeCursor(cursor);
        }
        return closest;
    }

    /**
     * The current user's live entry at exactly this time, or null.
     */
    public final LogEntry getEntryAtTime(long time) {
        // The time is passed as a bound argument rather than written into the SQL.
        ensureOpen();
        Cursor cursor = database.rawQuery("SELECT * FROM " + S_ENTRIES_TABLE + " WHERE " + S_ENTRY_DATETIME + "=? AND deleted IS NULL" + andUserFilter(),
                new String[] { String.valueOf(time) });
        try {
            return cursor.moveToFirst() ? entryFromCursor(cursor) : null;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * The lock covers only opening the database and starting the query; the rows are read later by
     * the caller, who closes the cursor.
     */
    public final Cursor queryAllEntries() {

        String query = "SELECT * FROM " + S_ENTRIES_TABLE + " WHERE deleted IS NULL " +
                andUserFilter() + " ORDER BY " + S_ENTRY_DATETIME + DESC;

        synchronized ( DatabaseLock.LOCK ) {
            ensureOpen();
            return database.rawQuery(query, null);
        }
    }

    /**
     * An enabled filter adds its WHERE clause; newest first, and the caller closes the cursor.
     */
    public final Cursor queryEntriesFiltered(LogFilter filter) {

        String filterAddition;
        if ( filter != null && filter.filterEnabled) filterAddition = filter.toWhereClause();
        else filterAddition = "";

        String query = "SELECT * FROM " + S_ENTRIES_TABLE + " WHERE deleted IS NULL " +
                (!filterAddition.isEmpty() ? " AND " + filterAddition : "") + andUserFilter() + " ORDER BY " + S_ENTRY_DATETIME + DESC;

        ensureOpen();

        return database.rawQuery(query, null);
    }

    /**
     * Half-open [firstDate, lastDate): getEntriesWithBasalRates relies on this so that adjacent
     * loads neither overlap nor leave a gap at their shared boundary.
     */
    public final Cursor queryEntriesRange(Date firstDate, Date lastDate, boolean isSensorIncluded, boolean descending) {

        String query = "SELECT * FROM " + S_ENTRIES_TABLE +
                " WHERE " + S_ENTRY_DATETIME + " >= " + firstDate.getTime() +
                " AND " + S_ENTRY_DATETIME + "<" + lastDate.getTime() +
                    (isSensorIncluded ? "" : " AND is_sensor=0") +
                " AND deleted IS NULL" + andUserFilter() + " ORDER BY " + S_ENTRY_DATETIME +
                (descending ? DESC: ASC);

        ensureOpen();

        return database.rawQuery(query, null);
    }

    /**
     * Same bound rules as queryVitalsEntries; rows with positive fats, proteins, carbs or
     * calories, newest first.
     */
    public final Cursor queryNutritionEntries(long from, long to) {

        String query = "SELECT * FROM " + S_ENTRIES_TABLE + " WHERE deleted IS NULL " +
                (from > 0 ? " AND " + S_ENTRY_DATETIME + ">" + from : "") +
                (to > 0  ? " AND " + S_ENTRY_DATETIME + "<=" + to : "")
                +" AND (" + S_FAT + ">0 OR " + S_PROTEIN  + ">0 OR " + S_CARBOHYDRATES  + ">0 OR " + S_SUGAR_INDEX  + ">0)"  +
                andUserFilter() + " ORDER BY " + S_ENTRY_DATETIME + DESC;

        ensureOpen();

        return database.rawQuery( query,null);
    }

    /**
     * Live rows of the current user with a weight entry, an exercise_index, nutrition values or a
     * food list that have no google_fit_source yet; setGoogleFitSource removes a row from this
     * set.
     */
    public final Cursor queryGoogleFitCandidates() {

        String query = "SELECT * FROM " + S_ENTRIES_TABLE +
                " WHERE deleted IS NULL" +
                " AND (" + S_WEIGHT_USER_ENTRY + ">0" +
                " OR " + S_ILLNESS_AND_MEDS + ">0" +
                " OR " + S_SUGAR_INDEX + ">0" +
                " OR " + S_CARBOHYDRATES + ">0" +
                " OR " + S_PROTEIN + ">0" +
                " OR " + S_FAT + ">0" +
                " OR " + S_FOOD_LIST + " IS NOT NULL)" +
                    " AND " + S_GOOGLE_FIT_SOURCE + " IS NULL" +
                    andUserFilter();

        ensureOpen();

        return database.rawQuery(query, null);
    }

    /**
     * 91 calendar days back from now in the default time zone, exclusive, newest first.
     */
    public final Cursor getEntriesLast91Days() {

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -91);

        String query = "SELECT * FROM " + S_ENTRIES_TABLE + " WHERE deleted IS NULL AND " + S_ENTRY_DATETIME + ">" + calendar.getTimeInMillis()
                + andUserFilter() + " ORDER BY " + S_ENTRY_DATETIME + DESC;

        ensureOpen();

        return database.rawQuery(query, null);
    }

    /**
     * Deletes the entries older than the given time and leaves a deleted marker entry at that time.
     */

    public final void deleteOldEntries(long maxTimestamp) {

        ensureOpen();

        // Rows before the cutoff are removed outright, live and deleted alike.
        database.delete( S_ENTRIES_TABLE,S_ENTRY_DATETIME + " < ?" + andUserFilter(), new String[]{ String.valueOf(maxTimestamp)} );

        LogEntry object = new LogEntry( maxTimestamp );
        // The marker carries category -1000 and is stored as deleted, so queries for live entries
        // skip it.
        object.sourceType = -1000;
        ContentValues values = entryValues(object, PreferenceHelper.getServerTimeMillis());
        values.put(S_DELETED, true);

        object.externalId = database.insert(S_ENTRIES_TABLE, null, values);
    }

    /**
     * Soft delete: the row stays, with deleted=1, a fresh server timestamp, this device's id and
     * sync_flags=1.
     */
    public final void markEntryDeleted(long localId) {

        SQLiteDatabase db = database;
        ContentValues values = new ContentValues();
        values.put(S_DELETED, true);
        values.put(S_TIMESTAMP, PreferenceHelper.getServerTimeMillis());
        values.put(S_DEVICE_ID, PreferenceHelper.getDeviceId());
        values.put(S_TAG_KEY_BOLUS, 1);

        ensureOpen();

        db.update(S_ENTRIES_TABLE, values, S_ROWID + "=" + localId, null );
    }

    /**
     * Clears sync_flags on the user's rows stamped before the given time; rows stamped at or after
     * it keep their flag.
     */
    public final void resetSyncFlags(int user_id, long timestamp) {

        ensureOpen();
        ContentValues values = new ContentValues();
        values.put(S_TAG_KEY_BOLUS, 0);
        database.update(S_ENTRIES_TABLE, values, userFilterFor(user_id) + " AND " + S_TIMESTAMP + "<" + timestamp, null );
    }

    /*++++++++++++++++++++++++++++++++++++++
        Counts the rows of a table matching a filter
    ++++++++++++++++++++++++++++++++++++++*/

    public final int countRows(String table, String filter) {

        // A null or empty filter counts the whole table; errors count as 0.
        String query = "SELECT COUNT(*) FROM " + table + (filter != null && !filter.isEmpty() ? " WHERE " + filter : "");

        ensureOpen();

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query,null);
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
        catch (Exception ignored) {
            ignored.toString();
            return 0;
        }
        finally {
            closeCursor(cursor);
        }
    }

    /**
     * NULL reads as 0f; the column must be present in the cursor.
     */
    public static float getFloat(Cursor cursor, String columnName) {

        int index = cursor.getColumnIndex(columnName);
        return ( cursor.isNull(index) ? 0f : cursor.getFloat(index) );

    }

    /**
     * Splits comma-separated text back into numbers, the inverse of joinFloats; a NULL column is
     * treated as empty text and still yields a one-element array.
     */
    public static float[] getFloatArray(Cursor cursor, String columnName) {

        int index = cursor.getColumnIndex(columnName);
        String[] parts = (cursor.isNull(index) ? "" : cursor.getString(index)).split(",");
        float[] result = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = AppUtils.parseLocalizedFloat(parts[i]);
        }
        return result;
    }

    /**
     * Inverse of joinInts, with the same handling of a NULL column as getFloatArray.
     */
    public static int[] getIntArray(Cursor cursor, String columnName) {

        int index = cursor.getColumnIndex(columnName);
        String[] parts = (cursor.isNull(index) ? "" : cursor.getString(index)).split(",");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = AppUtils.parseIntLenient(parts[i]);
        }
        return result;
    }

    /**
     * Example: {1.5f, 2.0f} gives "1.5,2.0"; an empty array gives an empty string and null gives
     * null.
     */
    public static String joinFloats(float[] values) {
        if (values == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (float value : values) {
            builder.append(builder.length() > 0 ? "," : "");
            builder.append(Float.toString(value));
        }
        return builder.toString();
    }

    public static String joinInts(int[] values) {
        if (values == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int value : values) {
            builder.append(builder.length() > 0 ? "," : "");
            builder.append(Integer.toString(value));
        }
        return builder.toString();
    }

    /**
     * Only a stored 1 is true; NULL, 0 and any other value give false.
     */
    public static boolean getBoolean(Cursor cursor, String columnName) {

        Boolean result;
        int index = cursor.getColumnIndex(columnName);

        if (cursor.isNull(index)) result = false;
        else result = cursor.getShort(index) == 1;

        return result;
    }
    public static long getLong(Cursor cursor, String columnName) {

        int index = cursor.getColumnIndex(columnName);
        return ( cursor.isNull(index) ? 0L : cursor.getLong(index) );
    }
    /**
     * def is returned for NULL, which lets callers tell an unset index (-1) from 0.
     */
    public static int getInt(Cursor cursor, String columnName, int def) {

        int index = cursor.getColumnIndex(columnName);
        return ( cursor.isNull(index) ? def : cursor.getInt(index) );

    }
    /**
     * A NULL user_id becomes null through the -1 default, and parent_id and photo_id of 0 become
     * null too.
     */
    public static Food foodFromCursor( Cursor cursor ) {

        Food food   = new Food();
        food.food_id      = getLong(cursor, S_FOOD_ID);
        food.input_id     = getLong(cursor, S_INPUT_ID);
        food.date_created = getLong(cursor, S_DATE_CREATED);
        food.date_modified = getLong(cursor, S_DATE_MODIFIED);
        food.name         = cursor.getString(cursor.getColumnIndex(S_NAME));
        food.brand        = cursor.getString(cursor.getColumnIndex(S_BRAND));
        food.user_id      = getInt(cursor, S_USER_ID, -1);
        if ( food.user_id == -1 ) food.user_id = null;
        food.parent_id = getLong(cursor, S_PARENT_ID);
        if ( food.parent_id == 0 ) food.parent_id = null;
        food.language     = cursor.getString(cursor.getColumnIndex(S_LANGUAGE));
        food.has_ingredients = getInt(cursor, S_HAS_INGREDIENTS, 0)==1;
        food.is_public     = getInt(cursor, S_IS_PUBLIC, 0)==1;
        food.glycemic_index         = getInt   (cursor, S_GLYCEMIC_INDEX, 0);
        food.external_source_code   = getInt   (cursor, S_GI_SOURCE_CODE, 0);
        food.external_source_id     = cursor.getString(cursor.getColumnIndex(S_GI_FOOD_ID));
        food.barcode                = cursor.getString(cursor.getColumnIndex(S_BARCODE));
        food.photo_id               = getLong (cursor, S_PHOTO_ID);
        if ( food.photo_id == 0 ) food.photo_id = null;
        food.photo_timestamp        = getLong (cursor, S_PHOTO_TIMESTAMP);
        food.is_deleted             = getInt   (cursor, S_IS_DELETED, 0)==1;
        food.food_type              = cursor.getString(cursor.getColumnIndex(S_FOOD_TYPE));

        return food;
    }

    /**
     * The protein column is read by its literal name, and the cholesterol column through the
     * CHOLESTEROL constant.
     */
    public static Serving servingFromCursor( Cursor cursor ) {

        Serving serving = new Serving();
        serving.serving_id = getLong(cursor, S_SERVING_ID);
        serving.food_input_id  = getLong(cursor, S_FOOD_INPUT_ID);
        serving.serving_input_id = getLong(cursor, S_SERVING_INPUT_ID);
        serving.date_created = getLong(cursor, S_DATE_CREATED);
        serving.date_modified = getLong(cursor, S_DATE_MODIFIED);
        serving.food_id = getLong(cursor, S_FOOD_ID);
        serving.is_deleted             = getInt   (cursor, S_IS_DELETED, 0)==1;
        serving.serving        = cursor.getString(cursor.getColumnIndex(S_SERVING));
        serving.serving_size = getFloat(cursor, S_SERVING_SIZE);
        serving.coeff_per_100 = getFloat(cursor, S_COEFF_PER_100);
        serving.calories         = getFloat(cursor, S_CALORIES);
        serving.total_fat        = getFloat(cursor, S_TOTAL_FAT);
        serving.saturated_fat    = getFloat(cursor, S_SATURATED_FATS);
        serving.trans_fat        = getFloat(cursor, S_TRANS_FATS);
        serving.total_carbs      = getFloat(cursor, S_TOTAL_CARBOHYDRATES);
        serving.fiber            = getFloat(cursor, S_FIBER);
        serving.sugars           = getFloat(cursor, S_SUGARS);
        serving.protein          = getFloat(cursor, "protein");
        serving.sodium           = getFloat(cursor, S_SODIUM);
        serving.cholesterol      = getFloat(cursor, CHOLESTEROL);
        serving.alcohol          = getFloat(cursor, S_ALCOHOL);

        return serving;
    }

    public static Ingredient ingredientFromCursor( Cursor cursor ) {

        Ingredient ingredient = new Ingredient();
        ingredient.ingredient_id = getLong(cursor, S_LAST_BRAND_UUID);

        ingredient.food_id              = getLong(cursor, S_OWNER_FOOD_ID);
        ingredient.owner_food_input_id       = getLong(cursor, S_OWNER_FOOD_INPUT_ID);

        ingredient.component_serving_id       = getLong(cursor, S_COMPONENT_SERVING_ID);
        ingredient.component_serving_input_id       = getLong(cursor, S_COMPONENT_SERVING_INPUT_ID);
        ingredient.component_quantity                = getFloat(cursor, S_COMPONENT_QUANTITY);

        return ingredient;
    }

    /**
     * Returns the row under the cursor and then advances, or null once past the last row; the
     * cursor must be positioned with moveToFirst first.
     */
    public static LogEntry nextEntry(Cursor cursor) {
        if ( cursor.isAfterLast() ) return null;
        LogEntry entry = entryFromCursor(cursor);
        cursor.moveToNext();
        return entry;
    }

    /**
     * Accepts null and an already closed cursor.
     */
    public static void closeCursor( Cursor cursor ) {
        if ( cursor != null )
            if ( !cursor.isClosed() ) cursor.close();
    }

    /**
     * IF NOT EXISTS lets this run at every start without error; failures are caught, so a missing
     * table only leaves its indexes uncreated.
     */
    public static void createIndexes(SQLiteDatabase db) {

        try {

            // indexes for the "entries" table
            db.execSQL("CREATE INDEX IF NOT EXISTS " + "entries_table_user_id_input_id_idx" + " ON " + S_ENTRIES_TABLE + " (user_id,input_id);");
            db.execSQL("CREATE INDEX IF NOT EXISTS " + "entries_table_user_id_idx" + " ON " + S_ENTRIES_TABLE + " (user_id);");
            db.execSQL("CREATE INDEX IF NOT EXISTS " + "entries_table_input_id_idx" + " ON " + S_ENTRIES_TABLE + " (input_id);");
            db.execSQL("CREATE INDEX IF NOT EXISTS " + "entries_table_entry_datetime_idx" + " ON " + S_ENTRIES_TABLE + " (entry_datetime);");
            db.execSQL("CREATE INDEX IF NOT EXISTS " + "entries_table_timestamp_idx" + " ON " + S_ENTRIES_TABLE + " (timestamp);");
        } catch(Exception ex) {
            Log.getStackTraceString( ex );
        }
    }
    /**
     * Same behaviour as createIndexes for the food and serving tables, using the store's current
     * connection.
     */
    public final void createFoodIndexes() {

        SQLiteDatabase db = database;
        try {
            // indexes for the Food table
            db.execSQL( "CREATE INDEX IF NOT EXISTS " + "food_input_id_idx" + " ON " + S_FOOD_TABLE + " (input_id);");
            db.execSQL( "CREATE INDEX IF NOT EXISTS " + "food_user_id_idx" + " ON " + S_FOOD_TABLE + " (" + S_USER_ID + ");");
            db.execSQL("CREATE INDEX IF NOT EXISTS " + "food_last_modified_idx" + " ON " + S_FOOD_TABLE + " (" + S_DATE_MODIFIED + ");");
            db.execSQL("CREATE INDEX IF NOT EXISTS " + "food_name_idx" + " ON " + S_FOOD_TABLE + " (" + S_NAME + ");");

            // serving indexes
            db.execSQL("CREATE INDEX IF NOT EXISTS " + "serving_input_id_idx" + " ON " + S_SERVING + " (" + S_SERVING_INPUT_ID +");");
            db.execSQL("CREATE INDEX IF NOT EXISTS " + "serving_food_input_id_idx" + " ON " + S_SERVING + " (" + S_FOOD_INPUT_ID + ");");
            db.execSQL("CREATE INDEX IF NOT EXISTS " + "serving_last_modified_idx" + " ON " + S_SERVING + " (" + S_DATE_MODIFIED + ");");

        }
        catch(Exception ex) {
            Log.getStackTraceString( ex );
        }
    }
    /**
     * Drops the food and serving indexes that createFoodIndexes makes, except food_input_id_idx;
     * the entries indexes stay. Calling createFoodIndexes restores them.
     */
    public final void dropIndexes() {
        try {
            // indexes for the Food table
            database.execSQL(                 "DROP INDEX IF EXISTS " + "food_user_id_idx" + ";");
            database.execSQL(              "DROP INDEX IF EXISTS " + "food_last_modified_idx" + ";");
            database.execSQL(              "DROP INDEX IF EXISTS " + "food_name_idx" + ";");

            // serving indexes
            database.execSQL(  "DROP INDEX IF EXISTS " + "serving_input_id_idx" + ";");
            database.execSQL(      "DROP INDEX IF EXISTS " + "serving_food_input_id_idx" + ";");
            database.execSQL(   "DROP INDEX IF EXISTS " + "serving_last_modified_idx" + ";");

        }
        catch(Exception ex) {
            Log.getStackTraceString( ex );
        }
    }

    /**
     * Maps a food_table row to a FoodRecord marked custom: input_id becomes foodId, the timestamp
     * column becomes the record time, language is fixed to en and isFavorite is false.
     */
    public final FoodRecord foodItemFromCursor( Cursor newCursor ) {

        getLong(newCursor, S_INPUT_ID);
        long food_id  = newCursor.getLong( newCursor.getColumnIndex(S_INPUT_ID) );
        long stamp    = newCursor.getLong( newCursor.getColumnIndex(S_TIMESTAMP) );
        float carbs   = newCursor.getFloat( newCursor.getColumnIndex(S_CARBOHYDRATES) );
        float protein = newCursor.getFloat( newCursor.getColumnIndex(S_PROTEIN) );
        float fat     = newCursor.getFloat( newCursor.getColumnIndex(S_FAT) );
        float calories= newCursor.getFloat( newCursor.getColumnIndex("calories") );
        String name   = newCursor.getString( newCursor.getColumnIndex("name")) ;
        String portion= newCursor.getString( newCursor.getColumnIndex("portion"));
        int category  = newCursor.getInt( newCursor.getColumnIndex("category") );
        String barcode= newCursor.getString( newCursor.getColumnIndex(S_BARCODE) );
        getInt( newCursor,"sync_flags", 0);

        Context context = appContext;
        FoodRecord record = new FoodRecord();
        record.isCustom = false;
        record.isFavorite = false;
        record.foodId = -1L;
        record.categoryId = -1;
        record.timestamp = -1L;
        record.name = name;
        name.toLowerCase();
        record.quantity = portion;
        record.fats = fat;
        record.carbs = carbs;
        record.proteins = protein;
        record.calories = calories;
        record.categoryId = category;
        record.isFavorite = false;
        record.language = "en";
        context.getString(2131886494, AppUtils.formatFloat(fat, true, 1), AppUtils.formatFloat(record.carbs, true, 1),
                AppUtils.formatFloat(record.proteins, true, 1), AppUtils.formatFloat(record.calories, true, 1));
        record.foodId = food_id;
        record.timestamp = stamp;
        record.isCustom = true;
        record.barcode = barcode;
        return record;
    }

    /**
     * Inserts without removing an older row for the same food; getRecentFoods returns only the 30
     * newest rows.
     */
    public final void insertRecentFood(RecentFood item) {

        ensureOpen();

        ContentValues values = new ContentValues();
        values.put( S_FOOD_ID, item.food_id);
        values.put( S_FOOD_INPUT_ID, item.food_input_id);
        values.put(S_USER_ID, item.user_id);
        values.put(S_TIMESTAMP, item.timestamp );
        database.insert(S_RECENT_FOOD_TABLE, null, values);
        if ( syncEnabled ) notifyChanged();
    }

    /**
     * Stores the ingredient as given; saveFoodDetails fills in its owner and serving keys before
     * calling this.
     */
    public final void insertIngredient(Ingredient object) {

        ensureOpen();

        ContentValues values = new ContentValues();
        values.put( S_LAST_BRAND_UUID, object.ingredient_id );
        values.put( S_OWNER_FOOD_ID, object.food_id);
        values.put( S_OWNER_FOOD_INPUT_ID, object.owner_food_input_id);
        values.put( S_COMPONENT_SERVING_ID, object.component_serving_id);
        values.put( S_COMPONENT_SERVING_INPUT_ID, object.component_serving_input_id);
        values.put(S_COMPONENT_QUANTITY, object.component_quantity );
        database.insert(S_INGREDIENT_TABLE, null, values);
    }

    public static ContentValues favoriteFoodValues(FavoriteFood object) {

        ContentValues values = new ContentValues();
        values.put("favorite_food_id", object.favorite_food_id);
        values.put(S_DATE_CREATED, object.date_created);
        values.put(S_DATE_MODIFIED, object.date_modified);
        values.put(S_FOOD_ID, object.food_id);
        values.put(S_USER_ID, object.user_id);
        values.put(S_INPUT_ID, object.input_id);
        values.put(S_DELETED, object.deleted ? 1 : 0);
        return values;
    }

    /**
     * A null user_id, parent_id or photo_id is stored as NULL, which foodFromCursor turns back
     * into null.
     */
    public static ContentValues foodValues(Food object) {

        ContentValues values = new ContentValues();

        values.put(S_FOOD_ID, object.food_id);
        values.put(S_INPUT_ID, object.input_id);
        values.put(S_DATE_CREATED, object.date_created);
        values.put(S_DATE_MODIFIED, object.date_modified);
        values.put(S_NAME, object.name);
        values.put(S_BRAND, object.brand);
        values.put(S_USER_ID, object.user_id);
        values.put(S_PARENT_ID, object.parent_id);
        values.put(S_LANGUAGE, object.language);
        values.put("has_ingredients",               object.has_ingredients ? 1:0);
        values.put("is_public",                     object.is_public ? 1:0);
        values.put("glycemic_index",                object.glycemic_index);
        values.put("external_source_code",          object.external_source_code);
        values.put("external_source_id",            object.external_source_id);
        values.put("barcode",                       object.barcode);
        values.put("photo_id",                      object.photo_id);
        values.put("photo_timestamp",               object.photo_timestamp);
        values.put("is_deleted",                    object.is_deleted ? 1:0);
        values.put("food_type",                     object.food_type);

        return values;
    }

    public static ContentValues servingValues(Serving object) {

        ContentValues values = new ContentValues();
        values.put("serving_id", object.serving_id);
        values.put(S_SERVING_INPUT_ID, object.serving_input_id);
        values.put(S_FOOD_INPUT_ID, object.food_input_id);
        values.put(S_DATE_CREATED, object.date_created);
        values.put(S_DATE_MODIFIED, object.date_modified);
        values.put(S_FOOD_ID, object.food_id);
        values.put(S_IS_DELETED, object.is_deleted ? 1 : 0);
        values.put(S_SERVING, object.serving);
        values.put(S_SERVING_SIZE, object.serving_size);
        values.put(S_COEFF_PER_100, object.coeff_per_100);
        values.put("calories", object.calories);
        values.put("total_fat", object.total_fat);
        values.put("saturated_fat", object.saturated_fat);
        values.put("trans_fat", object.trans_fat);
        values.put("total_carbs", object.total_carbs);
        values.put("fiber", object.fiber);
        values.put("sugars", object.sugars);
        values.put("protein", object.protein);
        values.put("sodium", object.sodium);
        values.put("cholesterol", object.cholesterol);
        values.put("alcohol", object.alcohol);
        return values;
    }

    /**
     * deleted is true only for a stored 1.
     */
    public static FavoriteFood favoriteFoodFromCursor(Cursor cursor) {

        FavoriteFood object = new FavoriteFood();
        object.favorite_food_id = getLong(cursor, S_FAVORITE_FOOD_ID);
        object.date_created = getLong(cursor, S_DATE_CREATED);
        object.date_modified =  getLong(cursor, S_DATE_MODIFIED);
        object.food_id =  getLong(cursor, S_FOOD_ID);
        object.user_id = getInt( cursor, S_USER_ID, 0);
        object.input_id = getLong(cursor, S_INPUT_ID);
        object.deleted = getLong(cursor, S_DELETED) == 1;
        return object;
    }

    /**
     * Rows modified at or after the bound, deleted ones included, so the result also carries
     * deletions made since that time.
     */
    public final ArrayList<FavoriteFood> getFavoriteFoods(long last_modified_after) {

        Cursor cursor = null;
        String query = "SELECT * FROM " + S_FAVORITE_FOOD_TABLE + " WHERE " + userFilter() + " AND " + S_DATE_MODIFIED + ">=" + last_modified_after;

        ArrayList<FavoriteFood> resultSet = new ArrayList<>();

        ensureOpen();

        try {
            cursor = database.rawQuery(query, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                FavoriteFood entry = favoriteFoodFromCursor(cursor);
                resultSet.add(entry);
                cursor.moveToNext();
            }

        }
        finally {
            closeCursor(cursor);
        }

        return resultSet;
    }

    /**
     * Uses the item's own user id, not the current user.
     */
    public final void deleteRecentFood(RecentFood item) {

        ensureOpen();

        String query = "DELETE FROM " + S_RECENT_FOOD_TABLE + " WHERE " + S_USER_ID + "=" + item.user_id + " AND " + S_FOOD_INPUT_ID+ "=" + item.food_input_id;
        database.execSQL(query);
    }

    public final void clearRecentFoods() {

        ensureOpen();

        String query = "DELETE FROM " + S_RECENT_FOOD_TABLE + " WHERE " + userFilter();
        database.execSQL(query);
    }

    /**
     * Servings and ingredients are deleted first because their EXISTS subqueries look up the
     * owning food rows, which go last.
     */
    public final void deleteUserFoods() {

        ensureOpen();

        String query = "delete from serving where EXISTS(select 1 from food where serving.food_input_id=food.input_id AND user_id="
                + PreferenceHelper.getCurrentUserId() + ")";
        database.execSQL(query);
        String ingredientQuery = "delete from ingredient where EXISTS(select 1 from food where ingredient.owner_food_input_id=food.input_id AND user_id="
                + PreferenceHelper.getCurrentUserId() + ")";
        database.execSQL(ingredientQuery);
        database.delete(S_FAVORITE_FOOD_TABLE, "user_id = ?", new String[]{"" + PreferenceHelper.getCurrentUserId()});
        database.delete(S_RECENT_FOOD_TABLE, "user_id = ?", new String[]{"" + PreferenceHelper.getCurrentUserId()});
        database.delete(S_FOOD_TABLE, "user_id = ?", new String[]{"" + PreferenceHelper.getCurrentUserId()});
    }

    public final void deleteServingsForFood(long foodInputId) {

        ensureOpen();

        String query = "DELETE FROM " + S_SERVING_TABLE + " WHERE " + S_FOOD_INPUT_ID + "=" + foodInputId;
        database.execSQL(query);
    }


    /**
     * Only input ids of user-owned foods modified at or after last_sync_time; sorting by
     * has_ingredients returns foods without ingredients (0) before those with them (1).
     */
    public final Cursor queryFoodInputIds(int user_id, long last_sync_time) {

        String userFilter = " AND " + userFilterFor(user_id);

        String query = "SELECT " + S_INPUT_ID + " FROM " + S_FOOD_TABLE + " as food WHERE " + S_USER_ID + " IS NOT NULL " + userFilter + " AND " + S_DATE_MODIFIED + ">=" + last_sync_time + " ORDER BY has_ingredients";

        ensureOpen();

        return database.rawQuery(query, null);
    }

    /**
     * At most 30 rows, newest first.
     */
    public final ArrayList<RecentFood> getRecentFoods() {

        String query = "SELECT * FROM " + S_RECENT_FOOD_TABLE + " WHERE " + S_USER_ID + "=" + PreferenceHelper.getCurrentUserId() + " ORDER BY " + S_TIMESTAMP + " desc LIMIT 30";

        Cursor cursor = null;
        ArrayList<RecentFood> resultSet = new ArrayList<>();

        ensureOpen();

        try {
            cursor = database.rawQuery(query, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                new FoodDetails();

                RecentFood entry = new RecentFood();
                entry.food_id  = getLong(cursor, S_FOOD_ID);
                entry.food_input_id  = getLong(cursor, S_FOOD_INPUT_ID);
                entry.user_id = getInt(cursor, S_USER_ID,0);
                entry.timestamp = getLong(cursor, S_TIMESTAMP);
                resultSet.add(entry);
                cursor.moveToNext();
            }

        }
        finally {
            closeCursor(cursor);
        }

        return resultSet;
    }

    /**
     * Writes the food, its servings and its ingredients in one transaction. Any exception rolls
     * all of it back and is thrown on to the caller. All of this food's servings are deleted first, then each
     * one is updated by serving_input_id or inserted. Ingredients are replaced only when the list
     * is non-null; a null list keeps the stored ones.
     */
    public final void saveFoodDetails(FoodDetails foodDetails) {

        ensureOpen();

        try {
            beginTransaction();

            // Matched by input_id; when no row changes the food is new and is inserted.
            int rows_updated = updateFood(database, foodDetails.food);
            if (rows_updated == 0) {
                ensureOpen();
                database.insert(S_FOOD_TABLE, null, foodValues(foodDetails.food));
            }

            deleteServingsForFood(foodDetails.food.input_id);

            if ( foodDetails.servings != null ) {
                for (Serving serving: foodDetails.servings) {

                    // Each serving is tied to this food before it is written.
                    serving.food_input_id = foodDetails.food.input_id;

                    ensureOpen();
                    // This food's own servings were removed above, so an update here only hits a
                    // row with the same serving_input_id still held under another food, which then
                    // moves to this food; otherwise the serving is inserted.
                    if ( database.update(S_SERVING, servingValues(serving), S_SERVING_INPUT_ID + "=" + serving.serving_input_id, null) == 0 ) {
                        ensureOpen();
                        database.insert(S_SERVING, null, servingValues(serving));
                    }
                }
            }

            if ( foodDetails.ingredients != null ) {
                long food_input_id = foodDetails.food.input_id;
                ensureOpen();
                String query = "DELETE FROM " + S_INGREDIENT_TABLE + " WHERE " + S_OWNER_FOOD_INPUT_ID + "=" + food_input_id;
                database.execSQL(query);
                for (IngredientDetails details : foodDetails.ingredients) {
                    // Ingredient keys come from the owning food and from each detail's serving, so
                    // every detail needs a non-null serving.
                    details.ingredient.food_id = foodDetails.food.food_id;
                    details.ingredient.owner_food_input_id = foodDetails.food.input_id;
                    details.ingredient.component_serving_id = details.serving.serving_id;
                    details.ingredient.component_serving_input_id = details.serving.serving_input_id;
                    insertIngredient(details.ingredient);
                }
            }

            markTransactionSuccessful();
            if ( syncEnabled ) notifyChanged();
        }
        catch (Exception ex) {
            Log.getStackTraceString( ex );
            // Rethrown after logging; the finally still ends the transaction, which rolls it back.
            throw ex;
        }
        finally {
            endTransaction();
        }
    }

    /**
     * Returns 0 when no food of that user has this input id, because reading the empty cursor
     * throws and is caught.
     */
    public final long getPhotoTimestamp(int user_id, Long foodId) {

        String query = "SELECT " + S_PHOTO_TIMESTAMP + " FROM " + S_FOOD_TABLE + " WHERE " + userFilterFor(user_id) + " AND " + S_INPUT_ID + "=" + foodId;

        ensureOpen();

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query,null);
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
        catch (Exception ignored) {
            ignored.toString();
            return 0;
        }
        finally {
            closeCursor(cursor);
        }
    }


    /**
     * Saves weight in the pref_weight preference, with the server time, when entry carries a
     * weight entry and no stored weight entry is later than it. The <= comparison lets the entry
     * win a tie, including when it has already been saved and is itself the newest row; commit()
     * writes synchronously.
     */
    public final void storeLastWeight(LogEntry entry, float weight) {

        if (entry.weightEntry == 0) return;

        String query = "SELECT * FROM " + S_ENTRIES_TABLE + " WHERE deleted IS NULL AND " + S_WEIGHT_USER_ENTRY + ">0" + andUserFilter() + " ORDER BY " + S_ENTRY_DATETIME + DESC_LIMIT_1;

        LogEntry lastWeightEntry = null;

        ensureOpen();

        Cursor cursor = database.rawQuery(query, null);
        try {
            if ( cursor.moveToFirst() ) lastWeightEntry = entryFromCursor(cursor);
        }
        finally {
            closeCursor( cursor );
        }

        if (lastWeightEntry == null || lastWeightEntry.timestamp <= entry.timestamp) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString( "pref_weight", "" + weight);
            editor.putLong("pref_timestamp", PreferenceHelper.getServerTimeMillis() );
            editor.commit();
        }
    }
}
