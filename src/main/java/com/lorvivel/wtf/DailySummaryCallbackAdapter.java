package com.lorvivel.wtf;

import android.os.Bundle;

import com.lorvivel.resources.insights.DailySummaryCallbacks;

import org.json.JSONObject;

/** Hands a DailySummaryTask's answer to the app's callbacks on the main thread (MainThreadResultAdapter). */
public final class DailySummaryCallbackAdapter extends MainThreadResultAdapter {

    public final DailySummaryTask task;
    private final DailySummaryCallbacks callback;

    public DailySummaryCallbackAdapter(DailySummaryTask task, DailySummaryCallbacks callback) {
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
