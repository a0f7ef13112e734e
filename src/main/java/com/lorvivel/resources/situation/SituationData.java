/*
 * Holds a snapshot of three situation records (previous, current and following) plus a timestamp,
 * and converts it to and from JSON. fromJson copies its input by re-parsing the text, scales the
 * timestamp by 1000 and passes each sub-object that is present to SubSituationData.fromJson.
 * toJson reverses this, dividing the timestamp by 1000 again. toString prints the same parts in
 * previous, current, following order. Only fromJson assigns this class's fields; the constructor
 * sets none of them.
 */
package com.lorvivel.resources.situation;

import com.lorvivel.sdk.object.BaseResponseData;
import text.StringBuilders;
import com.lorvivel.wtf.TimeUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SituationData extends BaseResponseData {
    /**
     * These keys are shared by fromJson, toJson and toString, so the JSON that is written uses the
     * same names the parser reads.
     */
    private static final String CURRENT_SITUATION = "currentSituation";
    private static final String FOLLOWING_SITUATION = "followingSituation";
    private static final String PREVIOUS_SITUATION = "previousSituation";
    private static final String SITUATION_TIMESTAMP = "situationTimestamp";
    private SubSituationData currentSituation;
    private SubSituationData followingSituation;
    private SubSituationData previousSituation;
    /**
     * Holds the JSON value times 1000, or 0 when the key is absent.
     */
    private long situationTimestamp;

    public SituationData(final Object rawData) {
        super(rawData);
    }

    public static SituationData fromJson(final JSONObject object) {
        final SituationData situationData = new SituationData(object);
        if (object != null) {
            try {
                final JSONObject j = new JSONObject(object.toString());
                // optLong gives 0 for a missing key. For example, 1500 is stored as 1500000, and
                // toJson divides it back to 1500.
                situationData.situationTimestamp = j.optLong(SITUATION_TIMESTAMP) * 1000L;
                if (j.has(CURRENT_SITUATION)) {
                    // If the key holds something other than an object, optJSONObject returns null,
                    // and SubSituationData.fromJson turns that into an empty record rather than
                    // null.
                    situationData.currentSituation = SubSituationData.fromJson(j.optJSONObject(CURRENT_SITUATION));
                }
                if (j.has(PREVIOUS_SITUATION)) {
                    situationData.previousSituation = SubSituationData.fromJson(j.optJSONObject(PREVIOUS_SITUATION));
                }
                if (j.has(FOLLOWING_SITUATION)) {
                    situationData.followingSituation = SubSituationData.fromJson(j.optJSONObject(FOLLOWING_SITUATION));
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        return situationData;
    }

    public SubSituationData getCurrentSituation() {
        return this.currentSituation;
    }

    public SubSituationData getFollowingSituation() {
        return this.followingSituation;
    }

    public SubSituationData getPreviousSituation() {
        return this.previousSituation;
    }

    public long getSituationTimestamp() {
        return this.situationTimestamp;
    }

    public JSONObject toJson() {
        final JSONObject jsonObject = new JSONObject();
        try {
            // Integer division drops the last three digits, so 1500999 is written as 1500.
            jsonObject.put(SITUATION_TIMESTAMP, this.situationTimestamp / 1000L);
            if (this.previousSituation != null) {
                jsonObject.put(PREVIOUS_SITUATION, this.previousSituation.toJson());
            }
            if (this.currentSituation != null) {
                jsonObject.put(CURRENT_SITUATION, this.currentSituation.toJson());
            }
            if (this.followingSituation != null) {
                jsonObject.put(FOLLOWING_SITUATION, this.followingSituation.toJson());
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        final StringBuilder sb = StringBuilders.of(SITUATION_TIMESTAMP);
        // formatTime receives the scaled value here. The nested builder produces " : " followed by
        // the time and a newline.
        sb.append(StringBuilders.of(" : ").append(TimeUtils.formatTime(getSituationTimestamp())).append("\n").toString());
        if (getPreviousSituation() != null) {
            sb.append(PREVIOUS_SITUATION + "\n");
            sb.append(getPreviousSituation().toString() + "\n");
        }
        if (getCurrentSituation() != null) {
            sb.append(CURRENT_SITUATION + "\n");
            sb.append(getCurrentSituation().toString() + "\n");
        }
        if (getFollowingSituation() != null) {
            sb.append(FOLLOWING_SITUATION + "\n");
            // Unlike the two blocks above, the last block gets no trailing newline.
            sb.append(getFollowingSituation().toString());
        }
        return sb.toString();
    }
}
