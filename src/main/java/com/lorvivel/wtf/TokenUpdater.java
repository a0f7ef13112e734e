package com.lorvivel.wtf;

import android.content.Context;

/**
 * Gives the SDK's callers the token manager that keeps the user's tokens.
 */
public final class TokenUpdater {

    public final TokenManager tokenManager;

    public TokenUpdater(TokenManager tokenManager) {
        this.tokenManager = tokenManager;
    }

    /** Keeps the tokens the server pushed. */
    public void saveTokens(Context context, TokenPair tokens) {
        tokenManager.save(tokens.accessToken, tokens.accessTokenExpiration, tokens.refreshToken, tokens.refreshTokenExpiration);
    }
}
