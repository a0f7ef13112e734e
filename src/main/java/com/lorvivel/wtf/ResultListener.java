package com.lorvivel.wtf;

import com.lorvivel.sdk.object.BaseResponseData;

/**
 * Receives the outcome of one request to the SDK's server.
 */
public interface ResultListener {

    void onResultError(String reason, Object extra);

    void onResultSuccess(BaseResponseData responseData, Object tag);
}
