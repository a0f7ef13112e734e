package com.lorvivel.wtf;

import android.os.Bundle;

import com.lorvivel.resources.situation.SituationCallbacks;

import org.json.JSONObject;

/** Hands a SituationTask's answer to the app's callbacks on the main thread (MainThreadResultAdapter). */
public final class SituationCallbackAdapter extends MainThreadResultAdapter {

    public final SituationTask task;
    private final SituationCallbacks callback;

    public SituationCallbackAdapter(SituationTask task, SituationCallbacks callback) {
        this.task = task;
        this.callback = callback;
    }

    @Override
    protected void onSuccess(JSONObject data) {
        callback.onSuccess(com.lorvivel.resources.situation.SituationData.fromJson(data));
    }

    @Override
    protected void onFailure(Bundle resultData, int reason) {
        callback.onFailure(resultData, reason);
    }
}
