package com.lorvivel.wtf;

import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONObject;

/**
 * The server's answer to a sign-in by phone: first the token that the texted code is verified
 * against, then, once verified, the user's Lorvivel id and tokens.
 */
public final class AuthenticateResponse extends BaseResponseData {

    public final String verificationToken;
    public final String lorvivelUserId;
    public final String accessToken;
    public final String refreshToken;

    public AuthenticateResponse(JSONObject json) {
        super(json);
        verificationToken = json.optString("verificationToken", null);
        lorvivelUserId = json.optString("lorvivelUserId", null);
        accessToken = json.optString("accessToken", null);
        refreshToken = json.optString("refreshToken", null);
    }
}
