package com.lorvivel.wtf;

/**
 * The user's access and refresh tokens with their expiry times, as the server pushed them.
 */
public final class TokenPair {

    public final String accessToken;
    public final long accessTokenExpiration;
    public final String refreshToken;
    public final long refreshTokenExpiration;

    public TokenPair(String accessToken, long accessTokenExpiration, String refreshToken, long refreshTokenExpiration) {
        this.accessToken = accessToken;
        this.accessTokenExpiration = accessTokenExpiration;
        this.refreshToken = refreshToken;
        this.refreshTokenExpiration = refreshTokenExpiration;
    }
}
