package com.lorvivel.wtf;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One engagement the app tags: what was engaged, its state and where it came from, with the time
 * and the user it belongs to.
 */
public class EngagementPayload {

    public final long timestamp;
    public final String appUserId;
    public String engagement;
    public String state;
    public String source;
    public String sdkVersion;
    public String metadata;

    public EngagementPayload(Context context) {
        this.timestamp = System.currentTimeMillis();
        this.appUserId = PreferenceStore.getInstance(context).getAppUserId();
    }

    /** The payload as the SDK's server takes it. */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("timestamp", timestamp / 1000L);
        json.put("appUserId", appUserId);
        json.put("engagement", engagement);
        json.put("state", state);
        json.put("source", source);
        json.put("sdkVersion", sdkVersion);
        json.put("metadata", metadata);
        return json;
    }
}
