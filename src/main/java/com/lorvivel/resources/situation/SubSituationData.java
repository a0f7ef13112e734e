/*
 * Parses one situation record (state, activity, start timestamp and an optional place) from JSON
 * and writes it back, handing the place to SubPlace. Only fromJson fills the fields. toJson writes
 * the stored values as they are, while toString multiplies the timestamp by 1000 before formatting
 * it.
 */
package com.lorvivel.resources.situation;

import text.StringBuilders;
import com.lorvivel.wtf.TimeUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SubSituationData {
    private String activity;
    private SubPlace place;
    private long startTimestamp;
    private String state;

    private static String getActivityString() {
        return "activity";
    }

    private static String getPlaceString() {
        return "place";
    }

    private static String getStartTimestampString() {
        return "startTimestamp";
    }

    private static String getStateString() {
        return "state";
    }

    public static SubSituationData fromJson(final JSONObject object) {
        final SubSituationData subSituationData = new SubSituationData();
        if (object != null) {
            try {
                final JSONObject j = new JSONObject(object.toString());
                subSituationData.startTimestamp = j.optLong(getStartTimestampString()) * 1000L;
                // optString gives an empty string when the key is missing, so state and activity
                // are non-null after a successful parse.
                subSituationData.state = j.optString(getStateString());
                subSituationData.activity = j.optString(getActivityString());
                // This assignment replaces the scaled value set two lines above, so startTimestamp
                // holds the number exactly as read, or 0 when the key is missing. For example,
                // 1500 stays 1500, toJson writes 1500, and toString formats 1500000.
                subSituationData.startTimestamp = j.optLong(getStartTimestampString(), 0L);
                if (j.has(getPlaceString())) {
                    // getJSONObject throws when the value is not an object. The catch below then
                    // leaves place null, while the fields read before it stay set.
                    subSituationData.place = SubPlace.fromJson(j.getJSONObject(getPlaceString()));
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        return subSituationData;
    }

    public String getActivity() {
        return this.activity;
    }

    public SubPlace getPlace() {
        return this.place;
    }

    public long getStartTimestamp() {
        return this.startTimestamp;
    }

    public String getState() {
        return this.state;
    }

    public JSONObject toJson() {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(getStateString(), this.state);
            jsonObject.put(getStartTimestampString(), this.startTimestamp);
            jsonObject.put(getActivityString(), this.activity);
            // The place key is written only when a place was parsed, which matches the has() check
            // in fromJson.
            if (this.place != null) {
                jsonObject.put(getPlaceString(), this.place.toJson());
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(StringBuilders.of("     ").append(getStateString()).toString());
        sb.append(": " + this.getState() + "\n");
        sb.append("     " + getActivityString());
        sb.append(": " + this.getActivity() + "\n");
        sb.append("     " + getStartTimestampString());
        // Multiplied here because the stored value is the raw JSON number.
        sb.append(": " + TimeUtils.formatTime(this.getStartTimestamp() * 1000L));
        if (this.getPlace() != null) {
            sb.append(StringBuilders.of("\n     ").append(getPlaceString()).toString());
            // String concatenation calls SubPlace.toString, so this shows the place type and any
            // nearby text.
            sb.append(": " + this.getPlace());
        }
        return sb.toString();
    }
}
