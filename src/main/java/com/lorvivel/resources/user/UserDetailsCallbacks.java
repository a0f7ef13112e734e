package com.lorvivel.resources.user;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * Gets the user's details, or the failure's reason code.
 */
public interface UserDetailsCallbacks {

    void onSuccess(JSONObject data);

    void onFailure(Bundle resultData, int reason);
}
