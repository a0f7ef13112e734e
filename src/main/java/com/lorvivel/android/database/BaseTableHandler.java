package com.lorvivel.android.database;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.wtf.ContentUriBuilder;
import com.lorvivel.wtf.DataBatch;
import app.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses name the table and its priority; rows are read in batches and deleted by id range
 * once their batch is sent.
 */
public abstract class BaseTableHandler {
    public abstract String getTableName();

    public abstract Priority getPriority();

    /**
     * get a batch of up to 500 rows from the local table, ordered by id,
     * each row converted with toJson()
     *
     * @return the batch with its id range, or null when there are no rows or the query failed
     */
    public DataBatch queryBatch(Context context, String customTimeStampColumn, SyncSource type) {
        DataBatch result = null;
        JSONArray jsonArray = new JSONArray();
        Cursor cursor = null;
        long batchStartID = 0;
        long batchEndID = 0;

        String whereCause = null;
        String[] whereClauseValues = TextUtils.isEmpty(whereCause) ? null : new String[]{whereCause};
        String tableName = getTableName();
        // The row limit goes into the URI built below, not into the query arguments.
        String uriMaxRows = String.valueOf(500);
        String idColumn = getIdColumn();

        if (TextUtils.isEmpty(tableName)) {
            Logger.log(context, Logger.Level.ERROR, Logger.Category.DATABASE, Logger.Type.DEFAULT, "DBProviderHelper", "query()", "Params or table name cannot be empty, query is ignored");
        } else {
            Uri uri = ContentUriBuilder.buildTableUri(context, tableName, idColumn, null, uriMaxRows);
            try {
                // Rows are sorted by id, so the first row gives the batch start and the last gives
                // the end; ids 7, 8, 12 give batch 7..12 with three objects.
                cursor = context.getContentResolver().query(uri, null, null, whereClauseValues, "id");
            } catch (IllegalArgumentException e) {
                Logger.log(context, Logger.Level.ERROR, Logger.Category.DATABASE, "DBProviderHelper", "query", e);
                cursor = null;
            }
        }

        if (cursor != null) {
            try {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {

                    // Get ID range values
                    batchEndID = cursor.getLong(cursor.getColumnIndex("id"));
                    // 0 means no row has been seen yet, so ids are expected to be positive.
                    if (batchStartID == 0)
                        batchStartID = batchEndID;

                    jsonArray.put(toJson(cursor, type));

                    cursor.moveToNext();
                }

                if (jsonArray.length() != 0) {
                    result = new DataBatch(batchStartID, batchEndID, jsonArray);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    public String getIdColumn() {
        return "id";
    }

    /**
     * Returns null by default; subclasses override it to build each row's object.
     */
    public JSONObject toJson(Cursor cursor, SyncSource type) {
        return null;
    }

    /**
     * BETWEEN includes both ends: range 7..12 removes every id from 7 to 12.
     */
    public String getIdRangeSelection() {
        return "id BETWEEN ? AND ?";
    }

    /**
     * remove the rows of a sent batch, given by its id range, from local db
     */
    public int deleteRange(Context context, long startBatchId, long endBatchId) {
        final String selection = getIdRangeSelection();
        final String[] selectionArgs = new String[]{String.valueOf(startBatchId), String.valueOf(endBatchId)};
        return DbProviderHelper.delete(context, getTableName(), selection, selectionArgs);
    }

    /**
     * delete items older than the given number of days from the table, except tables marked HIGH_NEVER_ERASE.
     */
    public void deleteOlderThanDays(Context context, int days) {
        // HIGH_NEVER_ERASE tables are never pruned by age.
        if (getPriority() != Priority.HIGH_NEVER_ERASE) {
            // delete from table where timestamp is older than days ago
            String selection = StringUtils.concat("timestamp <= strftime('%s', 'now', '-", days, " day') * 1000 ");
            DbProviderHelper.delete(context, getTableName(), selection, null);

        }
    }

    public enum Priority {
        HIGH_NEVER_ERASE, HIGH, MEDIUM, LOW
    }
}
