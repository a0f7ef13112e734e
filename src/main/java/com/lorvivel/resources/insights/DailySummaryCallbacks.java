package com.lorvivel.resources.insights;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * Gets the user's daily summary, or the failure's reason code.
 */
public interface DailySummaryCallbacks {

    void onSuccess(JSONObject data);

    void onFailure(Bundle resultData, int reason);
}
