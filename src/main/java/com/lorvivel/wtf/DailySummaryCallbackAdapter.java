package com.lorvivel.wtf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lorvivel.resources.insights.DailySummaryCallbacks;
import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONObject;

/**
 * Hands a DailySummaryTask's answer to the app's callbacks on the main thread; a failure as code 2 (server error) with
 * the reason under "result".
 */
public final class DailySummaryCallbackAdapter implements ResultListener {

    public final DailySummaryTask task;
    private final DailySummaryCallbacks callback;

    public DailySummaryCallbackAdapter(DailySummaryTask task, DailySummaryCallbacks callback) {
        this.task = task;
        this.callback = callback;
    }

    @Override
    public void onResultError(final String reason, Object extra) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bundle resultData = new Bundle();
                resultData.putString("result", reason);
                callback.onFailure(resultData, 2);
            }
        });
    }

    @Override
    public void onResultSuccess(final BaseResponseData responseData, Object tag) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess((JSONObject) responseData.rawData);
            }
        });
    }
}
