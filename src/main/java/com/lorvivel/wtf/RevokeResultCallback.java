package com.lorvivel.wtf;

/**
 * Told whether the server revoked the user's authorization.
 */
public interface RevokeResultCallback {

    void onResult(boolean success);
}
