package com.lorvivel.android.authentication;

/**
 * The failure side that every authentication callback of the SDK shares.
 */
public interface BaseAuthenticateCallBack {

    /** Authentication failed or was refused; errorCode is one of the SDK's error codes. */
    void onFailure(int errorCode);
}
