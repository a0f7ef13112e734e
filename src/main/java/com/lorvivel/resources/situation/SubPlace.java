/*
 * Parses, holds and re-serializes a place described by a semantic name, a semantic type and a
 * nearby text. Reading and writing both go through the private key helpers, so they agree on field
 * names. toString shows only the type and, when it is present, the nearby text.
 */
package com.lorvivel.resources.situation;

import android.text.TextUtils;

import text.StringBuilders;

import org.json.JSONException;
import org.json.JSONObject;

public class SubPlace
{
    private String nearby;
    private String semanticName;
    private String semanticType;
    
    /**
     * Each helper returns a fixed JSON key, and fromJson, toJson and toString all use them.
     */
    private static String getNearbyString() {
        return "nearby";
    }
    
    private static String getSemanticNameString() {
        return "semanticName";
    }
    
    private static String getSemanticTypeString() {
        return "semanticType";
    }
    
    public static SubPlace fromJson(final JSONObject object) {
        final SubPlace place = new SubPlace();
        if (object != null) {
            try {
                final JSONObject j = new JSONObject(object.toString());
                // optString yields an empty string for a missing key, so parsed fields are never
                // null. They stay null only when object is null or re-parsing fails before this
                // point.
                place.semanticName = j.optString(getSemanticNameString());
                place.semanticType = j.optString(getSemanticTypeString());
                place.nearby = j.optString(getNearbyString());
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return place;
    }
    
    public String getNearby() {
        return this.nearby;
    }
    
    public String getSemanticName() {
        return this.semanticName;
    }
    
    public String getSemanticType() {
        return this.semanticType;
    }
    
    public JSONObject toJson() {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(getSemanticNameString(), this.semanticName);
            jsonObject.put(getSemanticTypeString(), this.semanticType);
            jsonObject.put(getNearbyString(), this.nearby);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(this.getSemanticType());
        // isEmpty treats both null and an empty string as absent, so a place without nearby text
        // prints only its type.
        if (!TextUtils.isEmpty(this.nearby)) {
            // Five spaces separate the type from the nearby label, giving output such as the type
            // followed by "     nearby: " and the nearby text.
            sb.append(StringBuilders.of("     ").append(getNearbyString()).toString());
            sb.append(": " + this.getNearby());
        }
        return sb.toString();
    }
}
