/*
 * Callback pair for a background request: onError gets the VolleyError, onSuccess the JSON
 * response.
 */
package com.talsanix.client.comm;

import com.talsanix.library.pvolley.VolleyError;

import org.json.JSONObject;

public interface BackgroundCallbacks {
    void onError(VolleyError volleyError);

    void onSuccess(JSONObject jSONObject);
}
