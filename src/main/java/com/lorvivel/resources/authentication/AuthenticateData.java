package com.lorvivel.resources.authentication;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The result of a sign-in that the SDK's screens hand to the app: the access token, the user's
 * Lorvivel id and the granted permissions, each as its JSON text.
 */
public class AuthenticateData implements Serializable {

    private final String accessToken;
    private final String lorvivelUserId;
    public final ArrayList<String> permissions;

    public AuthenticateData(String accessToken, String lorvivelUserId, ArrayList<String> permissions) {
        this.accessToken = accessToken;
        this.lorvivelUserId = lorvivelUserId;
        this.permissions = permissions;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getLorvivelUserId() {
        return lorvivelUserId;
    }
}
