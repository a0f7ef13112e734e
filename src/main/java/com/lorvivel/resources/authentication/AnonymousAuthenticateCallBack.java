package com.lorvivel.resources.authentication;

import com.lorvivel.android.authentication.BaseAuthenticateCallBack;

/**
 * Receives the result of an anonymous authentication.
 */
public interface AnonymousAuthenticateCallBack extends BaseAuthenticateCallBack {

    /** The server issued an access token for the new anonymous user. */
    void onSuccess(AnonymousAuthenticateData data);
}
