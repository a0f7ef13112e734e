package com.lorvivel.wtf;

/**
 * Asks the server to forget the user of the session token.
 */
public final class RevokeRequest {

    public final RequestConfig config;
    public final String sessionToken;

    public RevokeRequest(RequestConfig config, String sessionToken) {
        this.config = config;
        this.sessionToken = sessionToken;
    }
}
