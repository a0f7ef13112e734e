package com.lorvivel.wtf;

import com.lorvivel.sdk.object.BaseResponseData;

/**
 * Hands a revoke request's outcome on as success or failure.
 */
public final class RevokeCallback implements ResultListener {

    public final RevokeTask task;
    private final RevokeResultCallback callback;

    public RevokeCallback(RevokeTask task, RevokeResultCallback callback) {
        this.task = task;
        this.callback = callback;
    }

    @Override
    public void onResultError(String reason, Object extra) {
        callback.onResult(false);
    }

    @Override
    public void onResultSuccess(BaseResponseData responseData, Object tag) {
        callback.onResult(true);
    }
}
