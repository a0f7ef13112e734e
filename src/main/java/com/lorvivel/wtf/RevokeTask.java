package com.lorvivel.wtf;

import android.content.Context;

import com.lorvivel.sdk.object.BaseResponseData;

/**
 * Sends its revoke request to the SDK's server on a thread of its own.
 */
public final class RevokeTask {

    public final Context context;
    public RevokeRequest request;

    public RevokeTask(Context context) {
        this.context = context;
    }

    public void execute() {
        final RequestConfig config = request.config;
        TaskRunner.getInstance().execute(context, "RevokeTask", new Runnable() {
            @Override
            public void run() {
                String body;
                try {
                    body = HttpExecutor.send(context, config.environment, config.method, request.sessionToken,
                            "/api/v1/revoke", "app_uid", config.appUid);
                } catch (Exception e) {
                    config.listener.onResultError(String.valueOf(e.getMessage()), config.tag);
                    return;
                }
                config.listener.onResultSuccess(new BaseResponseData(body), config.tag);
            }
        });
    }
}
