package com.lorvivel.wtf;

import org.json.JSONObject;

/**
 * Sends an anonymous authentication to the SDK's server on a thread of its own and hands the
 * issued token, or the failure, to the request's listener.
 */
public final class AuthTask {

    private final RequestConfig config;
    private final AuthRequest request;

    public AuthTask(RequestConfig config, AuthRequest request) {
        this.config = config;
        this.request = request;
    }

    public void execute() {
        TaskRunner.getInstance().execute(config.context, "AuthTask", new Runnable() {
            @Override
            public void run() {
                AuthResponseData data;
                try {
                    data = new AuthResponseData(new JSONObject(HttpExecutor.send(config.context, config.environment,
                            config.method, null, "/api/v1/authenticate",
                            "app_uid", request.appUid, "app_secret", request.appSecret,
                            "device_id", request.deviceInfo.deviceId, "push_token", request.pushToken,
                            "time_zone", request.timeZone, "external_id", request.externalId)));
                } catch (Exception e) {
                    config.listener.onResultError(String.valueOf(e.getMessage()), config.tag);
                    return;
                }
                config.listener.onResultSuccess(data, config.tag);
            }
        });
    }
}
