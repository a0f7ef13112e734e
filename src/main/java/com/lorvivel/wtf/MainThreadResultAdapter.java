package com.lorvivel.wtf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONObject;

/**
 * Hands a task's answer to the app's callbacks on the main thread; a failure as code 2 (server error) with the reason
 * under "result".
 */
public abstract class MainThreadResultAdapter implements ResultListener {

    /** Gives the answer's JSON to the app's callbacks. */
    protected abstract void onSuccess(JSONObject data);

    /** Gives a failure to the app's callbacks. */
    protected abstract void onFailure(Bundle resultData, int reason);

    @Override
    public void onResultError(final String reason, Object extra) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bundle resultData = new Bundle();
                resultData.putString("result", reason);
                onFailure(resultData, 2);
            }
        });
    }

    @Override
    public void onResultSuccess(final BaseResponseData responseData, Object tag) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onSuccess((JSONObject) responseData.rawData);
            }
        });
    }
}
