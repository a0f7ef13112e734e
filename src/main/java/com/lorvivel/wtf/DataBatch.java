package com.lorvivel.wtf;

import org.json.JSONArray;

/**
 * A batch of a table's rows read for sending: the ids of its first and last row and the rows as
 * JSON objects.
 */
public final class DataBatch {

    public final long startId;
    public final long endId;
    public final JSONArray data;

    public DataBatch(long startId, long endId, JSONArray data) {
        this.startId = startId;
        this.endId = endId;
        this.data = data;
    }
}
