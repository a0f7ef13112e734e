/*
 * Applies one tab-separated line of a diary sync stream to the local entries database, photo files
 * and preferences. The first field picks the command: a pivot time is stored in the shared holder,
 * DELETE_ENTRY removes older entries and their photos and clears sync markers, POST_IMAGE uploads
 * a stored entry's photo, and INSERT or UPDATE writes the row through the prepared statements. One
 * handler is reused for every line, so the parts array, the LogEntry and both statements are
 * overwritten on each call. Progress that spans lines, such as dropped indexes, known input ids
 * and the refresh flag, lives in the shared SyncState.
 */
package api;

import app.ui2.UiHelper;
import app.ui2.AppUtils;
import app.database.EntryStore;
import app.database.LogEntry;
import app.prefs.TaggedHolder;
import app.insulin.PreferenceHelper;
import app.chart.TextCallback;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.util.Calendar;
import java.util.HashSet;

/**
 * Handles a single synced diary entry line from the server's TSV stream.
 */
public final class EntrySyncHandler implements TextCallback {
    public final DiarySync diarySync;
    public final SyncState state;
    /**
     * Reused buffer for the split fields; it must have at least as many slots as the longest line
     * has fields, or the split runs past its end.
     */
    public final String[] parts;
    /**
     * The same object is filled from parts for every row that needs it, so no reference to it
     * should be kept across lines.
     */
    public final LogEntry entry;
    public final SQLiteStatement insertStatement;
    public final SQLiteStatement updateStatement;
    /**
     * Rows whose syncTime is at or above this value are always written, and rows strictly above it
     * also set needsRefresh.
     */
    public final long syncThreshold;
    /**
     * Receives the pivot time parsed from a SERVER_SYNC_PIVOT_TIME line.
     */
    public final TaggedHolder holder;

    public EntrySyncHandler(DiarySync sync, SyncState state, String[] parts, LogEntry entry,
                     SQLiteStatement insertStmt, SQLiteStatement updateStmt,
                     long syncThreshold, TaggedHolder lastSyncedAtHolder) {
        this.diarySync = sync;
        this.state = state;
        this.parts = parts;
        this.entry = entry;
        this.insertStatement = insertStmt;
        this.updateStatement = updateStmt;
        this.syncThreshold = syncThreshold;
        this.holder = lastSyncedAtHolder;
    }

    @Override
    public final void accept(String line) {
        DiarySync sync = this.diarySync;
        ApiClient api = sync.api;
        SyncState state = this.state;
        String[] parts = this.parts;
        LogEntry entry = this.entry;
        SQLiteStatement insertStatement = this.insertStatement;
        SQLiteStatement updateStatement = this.updateStatement;
        long syncThreshold = this.syncThreshold;
        TaggedHolder holder = this.holder;
        // Read once per line and used only in the skip test for INSERT and UPDATE rows.
        long deviceId = PreferenceHelper.getDeviceId();
        System.currentTimeMillis();
        String tag = AppUtils.encodedTag;

        // split the tab separated line into parts
        int partCount = 0;
        // For a line INSERT, tab, 5, tab, x, the loop stores INSERT and 5, and x goes to parts[2];
        // slots beyond the last field keep values from an earlier, longer line.
        int prev = 0;
        for (int tab = line.indexOf("\t"); tab != -1; tab = line.indexOf("\t", prev)) {
            String field = line.substring(prev, tab);
            parts[partCount++] = field;
            prev = tab + 1;
        }
        // The last field has no trailing tab, so it is taken after the loop; an empty line yields
        // one empty field, which matches no command and has no effect.
        String lastField = line.substring(prev, line.length());
        parts[partCount] = lastField;

        System.currentTimeMillis();
        String cmd = parts[0];
        if (cmd.equalsIgnoreCase("SERVER_SYNC_PIVOT_TIME")) {
            // parts[1] must be a decimal long, or parseLong throws and the exception leaves
            // accept.
            long pivotTime = Long.parseLong(parts[1]);
            holder.value = pivotTime;
        } else if (cmd.equalsIgnoreCase("DELETE_ENTRY")) {
            entry.parseRow(parts);
            Context context = sync.appContext;
            long timestamp = entry.timestamp;

            EntryStore store = sync.db;
            store.ensureOpen();
            SQLiteDatabase db = store.database;
            StringBuilder sbDelete = new StringBuilder();
            // Deletes all of the current user's entries dated before the row's timestamp, not just
            // a single row.
            sbDelete.append("entry_datetime < ?");
            sbDelete.append(EntryStore.andUserFilter());
            String whereClause = sbDelete.toString();
            String[] whereArgs = new String[1];
            whereArgs[0] = String.valueOf(timestamp);
            db.delete("entries_table", whereClause, whereArgs);

            // Photos are named by the timestamp; each of the three extensions is tried, and a file
            // that does not exist is simply not deleted.
            String photoBase = UiHelper.getPhotoDir(context, sync.userId).getAbsolutePath() + File.separator + timestamp;
            String[] exts = new String[]{"jpg", "png", "webp"};
            for (int m = 0; m < 3; m++) {
                String photoPath = photoBase + "." + exts[m];
                File file = new File(photoPath);
                file.delete();
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            // The last-sync markers, including the per-user photo timestamp, are removed; apply
            // saves the change in the background without blocking.
            editor.remove("PREF_LAST_SYNC");
            editor.remove("PREF_LAST_SYNC_LOCATION");
            editor.remove("PREF_GOOGLE_FIT_LAST_SYNC");

            editor.remove(sync.userId + "_AUTO_SYNC_PHOTOS_TIMESTAMP");
            editor.apply();

            String[] cutoffArgs = new String[1];
            Calendar cal = Calendar.getInstance();
            // The cutoff is 365 days before now.
            cal.add(Calendar.DAY_OF_MONTH, -365);
            long cutoffTime = cal.getTimeInMillis();
            store.ensureOpen();
            SQLiteDatabase db3 = store.database;
            StringBuilder cutoffBuilder = new StringBuilder();
            // Only sensor rows older than the cutoff are removed here: a sensor entry from 400
            // days ago goes, while a manual entry of the same age stays.
            cutoffBuilder.append("is_sensor=1 AND entry_datetime < ?");
            cutoffBuilder.append(EntryStore.andUserFilter());
            String cutoffClause = cutoffBuilder.toString();
            cutoffArgs[0] = String.valueOf(cutoffTime);
            db3.delete("entries_table", cutoffClause, cutoffArgs);
        } else if (cmd.equalsIgnoreCase("POST_IMAGE")) {
            // parts[1] is the entry's input id; if no stored entry has it, the line is ignored.
            long entryInputId = Long.parseLong(parts[1]);
            LogEntry existingEntry = sync.db.getEntryByInputId(entryInputId);
            if (existingEntry != null) {
                Context context = sync.appContext;
                int userId = sync.userId;
                String photoBaseName = entryInputId + "";

                File jpgFile = new File(UiHelper.getPhotoDir(context, userId), photoBaseName + ".jpg");
                File webpFile = new File(UiHelper.getPhotoDir(context, userId), photoBaseName + ".webp");
                // A photo stored only as WebP is first re-saved as JPEG, because the upload below
                // reads the .jpg file.
                if (!jpgFile.exists() && webpFile.exists()) {
                    UiHelper.saveJpeg(UiHelper.loadPhoto(context, userId, photoBaseName), UiHelper.getPhotoDir(context, userId), photoBaseName);
                }
                byte[] photoBytes = AppUtils.readFileBytes(new File(UiHelper.getPhotoDir(context, userId), photoBaseName + ".jpg").getAbsolutePath());
                try {
                    long modifiedTime = existingEntry.modifiedTime;
                    // The path carries the input id and the stored entry's modifiedTime, for
                    // example /diary/photo/post_photo/42/1700 for id 42 and modifiedTime 1700.
                    String apiUrl = String.format("/diary/photo/post_photo/%1$s/%2$s", entryInputId, modifiedTime);
                    api.postBytes(apiUrl, photoBytes);
                } catch (Exception e) {
                    // A failed upload is swallowed, so the rest of the stream keeps syncing.
                    Log.getStackTraceString(e);
                }
                // Set whenever the entry was found, even if the upload failed.
                state.photosChanged = true;
            }
        } else if (cmd.equalsIgnoreCase("INSERT") || cmd.equalsIgnoreCase("UPDATE")) {
            // The five indexes are dropped once per SyncState before the first row is written; a
            // failure is ignored and the flag is still set, so no retry happens.
            if (!state.indexesDropped) {
                EntryStore store = sync.db;
                try {
                    store.database.execSQL("DROP INDEX IF EXISTS entries_table_user_id_input_id_idx;");
                    store.database.execSQL("DROP INDEX IF EXISTS entries_table_user_id_idx;");
                    store.database.execSQL("DROP INDEX IF EXISTS entries_table_input_id_idx;");
                    store.database.execSQL("DROP INDEX IF EXISTS entries_table_entry_datetime_idx;");
                    store.database.execSQL("DROP INDEX IF EXISTS entries_table_timestamp_idx;");
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }
                state.indexesDropped = true;
            }
            System.currentTimeMillis();
            entry.parseRow(parts);
            System.currentTimeMillis();
            // A row is skipped only when deletedTime equals this device's id and syncTime is below
            // the threshold: with threshold 100, syncTime 90 and deletedTime equal to the device
            // id, nothing is written.
            if (entry.deletedTime != deviceId || entry.syncTime >= syncThreshold) {
                // Existing input ids for the user are loaded once per SyncState. Ids inserted
                // later in the same run are added to the set, so a repeated id is updated.
                if (state.knownInputIds == null) {
                    EntryStore store = sync.db;
                    int userId = sync.userId;

                    // Only the current user's input ids are read, so ids belonging to other users
                    // never count as known.
                    String query = "SELECT input_id FROM entries_table WHERE " + EntryStore.userFilterFor(userId);
                    HashSet<Long> existingIds = new HashSet<>();
                    store.ensureOpen();
                    Cursor c = null;
                    try {
                        c = store.database.rawQuery(query, null);
                        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                            existingIds.add(c.getLong(0));
                        }
                    } finally {
                        EntryStore.closeCursor(c);
                    }
                    state.knownInputIds = existingIds;
                }
                // kind carries the syncing user's id into the statements; for updates it is bound
                // again as parameter 68.
                entry.kind = sync.userId;
                boolean entryTimestampValid;
                if (cmd.equalsIgnoreCase("INSERT")) {
                    // INSERT acts as an upsert: an id already in the set is updated rather than
                    // inserted, so a repeated id in the stream does not add a second row.
                    boolean contains = state.knownInputIds.contains(entry.entryId);
                    long startMillis = System.currentTimeMillis();
                    if (!contains) {
                        EntryStore.bindEntry(insertStatement, entry);
                        insertStatement.executeInsert();
                        state.knownInputIds.add(entry.entryId);
                        long elapsedMs = System.currentTimeMillis() - startMillis;
                        // lastSyncTime accumulates only the milliseconds spent on inserts; updates
                        // add nothing to it.
                        state.lastSyncTime = state.lastSyncTime + elapsedMs;
                    } else {
                        // The (user_id,input_id) index dropped above is recreated once, before the
                        // first update; a failure is ignored and not retried.
                        if (!state.userInputIndexCreated) {
                            EntryStore store = sync.db;
                            try {
                                store.database.execSQL("CREATE INDEX IF NOT EXISTS entries_table_user_id_input_id_idx ON entries_table (user_id,input_id);");
                            } catch (Exception e) {
                                Log.getStackTraceString(e);
                            }
                            state.userInputIndexCreated = true;
                        }
                        EntryStore.bindEntry(updateStatement, entry);
                        // These are bound after bindEntry, so positions 68 and 69 hold these
                        // values whatever bindEntry wrote there.
                        updateStatement.bindLong(68, entry.kind);
                        updateStatement.bindLong(69, entry.entryId);
                        updateStatement.executeUpdateDelete();
                        System.currentTimeMillis();
                    }
                    entryTimestampValid = true;
                } else {
                    // For a negative modifiedTime, the local .jpg is deleted when the stored entry
                    // is older than the absolute value: incoming -1500 against a stored 1200
                    // deletes it, while against a stored 1600 it is kept.
                    if (entry.modifiedTime < 0) {
                        Context ctx = sync.appContext;
                        int userId = sync.userId;
                        StringBuilder nameSb = new StringBuilder();
                        nameSb.append("");
                        nameSb.append(entry.entryId);
                        String name = nameSb.toString();
                        File dir = UiHelper.getPhotoDir(ctx, userId);
                        File photo = new File(dir, name + ".jpg");
                        // The stored entry is looked up only when the photo exists, so no query is
                        // made otherwise.
                        LogEntry storedEntry = photo.exists() ? sync.db.getEntryByInputId(entry.entryId) : null;
                        if (storedEntry != null && storedEntry.modifiedTime < Math.abs(entry.modifiedTime)) {
                            StringBuilder sb3 = new StringBuilder();
                            sb3.append("");
                            sb3.append(entry.entryId);
                            String fileName = sb3.toString();
                            File photoDir = UiHelper.getPhotoDir(ctx, userId);
                            File photoFile = new File(photoDir, fileName + ".jpg");
                            photoFile.delete();
                        }
                    }
                    // This is the same upsert as INSERT with the branches reversed: a known id
                    // updates and an unknown one inserts and is added to the set.
                    boolean contains = state.knownInputIds.contains(entry.entryId);
                    long startMillis = System.currentTimeMillis();
                    if (contains) {
                        if (state.userInputIndexCreated) {
                            entryTimestampValid = true;
                        } else {
                            EntryStore store = sync.db;
                            try {
                                store.database.execSQL("CREATE INDEX IF NOT EXISTS entries_table_user_id_input_id_idx ON entries_table (user_id,input_id);");
                            } catch (Exception e) {
                                Log.getStackTraceString(e);
                            }
                            entryTimestampValid = true;
                            state.userInputIndexCreated = true;
                        }
                        EntryStore.bindEntry(updateStatement, entry);
                        updateStatement.bindLong(68, entry.kind);
                        updateStatement.bindLong(69, entry.entryId);
                        updateStatement.executeUpdateDelete();
                        System.currentTimeMillis();
                    } else {
                        EntryStore.bindEntry(insertStatement, entry);
                        insertStatement.executeInsert();
                        state.knownInputIds.add(entry.entryId);
                        long cleanAlt = System.currentTimeMillis() - startMillis;
                        entryTimestampValid = true;
                        state.lastSyncTime = state.lastSyncTime + cleanAlt;
                    }
                }
                long entrySyncTime = entry.syncTime;
                // entryTimestampValid is always true here, so this is syncTime > syncThreshold.
                // Once any row sets the flag, later rows do not clear it.
                boolean needsRefresh = entrySyncTime > syncThreshold ? entryTimestampValid : false;
                state.needsRefresh = state.needsRefresh || needsRefresh;
            }
        }
    }
}
