package com.lorvivel.wtf;

import android.os.Bundle;

import com.lorvivel.resources.user.UserDetailsCallbacks;

import org.json.JSONObject;

/** Hands a UserDetailsTask's answer to the app's callbacks on the main thread (MainThreadResultAdapter). */
public final class UserDetailsCallbackAdapter extends MainThreadResultAdapter {

    public final UserDetailsTask task;
    private final UserDetailsCallbacks callback;

    public UserDetailsCallbackAdapter(UserDetailsTask task, UserDetailsCallbacks callback) {
        this.task = task;
        this.callback = callback;
    }

    @Override
    protected void onSuccess(JSONObject data) {
        callback.onSuccess(data);
    }

    @Override
    protected void onFailure(Bundle resultData, int reason) {
        callback.onFailure(resultData, reason);
    }
}
