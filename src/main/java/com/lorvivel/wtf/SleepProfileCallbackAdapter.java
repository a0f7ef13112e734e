package com.lorvivel.wtf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lorvivel.resources.insights.SleepProfileCallbacks;
import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONObject;

/**
 * Hands a SleepProfileTask's answer to the app's callbacks on the main thread; a failure as code 2 (server error) with
 * the reason under "result".
 */
public final class SleepProfileCallbackAdapter implements ResultListener {

    public final SleepProfileTask task;
    private final SleepProfileCallbacks callback;

    public SleepProfileCallbackAdapter(SleepProfileTask task, SleepProfileCallbacks callback) {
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
