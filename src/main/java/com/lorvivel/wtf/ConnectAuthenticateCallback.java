package com.lorvivel.wtf;

import com.lorvivel.resources.authentication.AnonymousAuthenticateCallBack;
import com.lorvivel.resources.authentication.AnonymousAuthenticateData;
import com.lorvivel.resources.authentication.AnonymousAuthenticationStateListener;
import com.lorvivel.resources.authentication.AuthenticationState;

import app.prefs.PrefsHelper;
import app.prefs.TaggedHolder;

/**
 * The setup screen's authentication callback: once the SDK's user is authenticated (its tokens
 * arrived by push), enables the assistant and hands the result on; a failure is handed on as is.
 */
public final class ConnectAuthenticateCallback implements AnonymousAuthenticateCallBack {

    private final LorvivelManager helper;
    private final ConnectWaitCallback callback;

    public ConnectAuthenticateCallback(LorvivelManager helper, ConnectWaitCallback callback) {
        this.helper = helper;
        this.callback = callback;
    }

    @Override
    public void onSuccess(final AnonymousAuthenticateData data) {
        helper.client.registerAuthStateListener(new AnonymousAuthenticationStateListener() {
            @Override
            public void onStateChanged(AuthenticationState state) {
                if (state == AuthenticationState.Authenticated) {
                    helper.client.unregisterAuthStateListener();
                    TaggedHolder prefs = PrefsHelper.edit(helper.context);
                    prefs.putBooleanPref("PREF_USE_LORVIVEL", true);
                    prefs.putBooleanPref("PREF_ENABLE_LORVIVEL", true);
                    prefs.commitEdits();
                    callback.onSuccess(data);
                }
            }
        });
    }

    @Override
    public void onFailure(int errorCode) {
        callback.onFailure(errorCode);
    }
}
