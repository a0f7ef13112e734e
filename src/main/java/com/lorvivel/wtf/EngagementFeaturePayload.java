package com.lorvivel.wtf;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An engagement with the feature the user used on it (close, snooze, opt out).
 */
public class EngagementFeaturePayload extends EngagementPayload {

    public String feature;

    public EngagementFeaturePayload(Context context) {
        super(context);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return super.toJson().put("feature", feature);
    }
}
