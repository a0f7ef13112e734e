package com.lorvivel.wtf;

import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONObject;

/**
 * The server's answer to an anonymous authentication: the access token it issued, the new user's
 * id and the code the push authentication that follows refers to.
 */
public final class AuthResponseData extends BaseResponseData {

    public final String accessToken;
    public final String requestCode;
    public final String userId;

    public AuthResponseData(JSONObject json) {
        super(json);
        accessToken = json.optString("accessToken", null);
        requestCode = json.optString("requestCode", null);
        userId = json.optString("userId", null);
    }
}
