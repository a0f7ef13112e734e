package com.lorvivel.wtf;

import android.content.Context;

import org.json.JSONObject;

/**
 * Asks the SDK's server for data of the user (situation, daily summary, sleep profile, details)
 * with the user's access token, on a thread of its own, and hands the answer to the request's
 * listener.
 */
public abstract class UserDataTask {

    public final Context context;
    public UserDataRequest request;

    protected UserDataTask(Context context) {
        this.context = context;
    }

    /** Whether the user's access token is held and not expired. */
    public boolean hasValidToken() {
        return TokenManagerHolder.get(context).tokenManager.isValid();
    }

    public void execute() {
        final RequestConfig config = request.config;
        TaskRunner.getInstance().execute(context, getClass().getSimpleName(), new Runnable() {
            @Override
            public void run() {
                JSONObject answer;
                try {
                    answer = new JSONObject(HttpExecutor.send(context, config.environment, config.method,
                            PreferenceStore.getInstance(context).getTokenForUid(config.appUid), request.path, request.query));
                } catch (Exception e) {
                    config.listener.onResultError(String.valueOf(e.getMessage()), config.tag);
                    return;
                }
                config.listener.onResultSuccess(new com.lorvivel.sdk.object.BaseResponseData(answer), config.tag);
            }
        });
    }
}
