package com.lorvivel.wtf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lorvivel.resources.situation.SituationCallbacks;
import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONObject;

/**
 * Hands a SituationTask's answer to the app's callbacks on the main thread; a failure as code 2 (server error) with
 * the reason under "result".
 */
public final class SituationCallbackAdapter implements ResultListener {

    public final SituationTask task;
    private final SituationCallbacks callback;

    public SituationCallbackAdapter(SituationTask task, SituationCallbacks callback) {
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
                callback.onSuccess(com.lorvivel.resources.situation.SituationData.fromJson((JSONObject) responseData.rawData));
            }
        });
    }
}
