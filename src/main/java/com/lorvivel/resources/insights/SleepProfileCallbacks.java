package com.lorvivel.resources.insights;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * Gets the user's sleep profile, or the failure's reason code.
 */
public interface SleepProfileCallbacks {

    void onSuccess(JSONObject data);

    void onFailure(Bundle resultData, int reason);
}
