package com.lorvivel.wtf;

import android.content.Context;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.object.BaseResponseData;

/**
 * Logs the outcome of the push request sent right after the anonymous authentication; the
 * scheduled job repeats a request that failed.
 */
public final class PushAuthCallback implements ResultListener {

    private final AuthenticateManager manager;
    private final Context context;

    public PushAuthCallback(AuthenticateManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void onResultError(String reason, Object extra) {
        Logger.log(context, Logger.Level.ERROR, Logger.Category.AUTHENTICATION, Logger.Type.CALLBACK,
                "AuthenticateManager", "sendPushRequest()", "FAILED: " + reason + " (attempt " + manager.pushRequestAttempts + ")");
    }

    @Override
    public void onResultSuccess(BaseResponseData responseData, Object tag) {
        Logger.log(context, Logger.Level.INFO, Logger.Category.AUTHENTICATION, Logger.Type.CALLBACK,
                "AuthenticateManager", "sendPushRequest()", "SUCCESS");
    }
}
