package com.lorvivel.wtf;

import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer to an anonymous authentication: the access token it issued, the new user's
 * id and the code the push authentication that follows refers to.
 */
public final class AuthResponseData extends BaseResponseData {

    public final String accessToken;
    public final String requestCode;
    public final String userId;
    /** The app's tokens: an approval's "authData", else a login's own access and SDK tokens. */
    public final AuthData authData;

    /** An app's tokens for the user: its access token and the SDK's token. */
    public static final class AuthData {
        public final String token;
        public final String sdkToken;

        AuthData(JSONObject json) {
            token = json.optString("token", null);
            sdkToken = json.optString("sdkToken", null);
        }
    }

    public AuthResponseData(JSONObject json) throws JSONException {
        super(json);
        accessToken = json.optString("accessToken", null);
        requestCode = json.optString("requestCode", null);
        userId = json.optString("userId", null);
        // A login's answer is the app's tokens itself: its access token, and the SDK's token once
        // the user has approved the app.
        authData = json.has("authData") ? new AuthData(json.optJSONObject("authData")) : accessToken == null ? null
                : new AuthData(new JSONObject().put("token", accessToken).put("sdkToken", json.opt("sdkToken")));
    }
}
