package com.lorvivel.wtf;

import android.os.Bundle;

import com.lorvivel.resources.insights.SleepProfileCallbacks;

import org.json.JSONObject;

/** Hands a SleepProfileTask's answer to the app's callbacks on the main thread (MainThreadResultAdapter). */
public final class SleepProfileCallbackAdapter extends MainThreadResultAdapter {

    public final SleepProfileTask task;
    private final SleepProfileCallbacks callback;

    public SleepProfileCallbackAdapter(SleepProfileTask task, SleepProfileCallbacks callback) {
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
