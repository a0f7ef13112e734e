package com.lorvivel.wtf;

/**
 * Sends the permissions the user approved for an app to the SDK's server, which answers with the
 * app's tokens for the user (an AuthResponseData with its authData).
 */
public final class ApproveTask {

    private final RequestConfig config;
    private final AuthRequest request;

    public ApproveTask(RequestConfig config, AuthRequest request) {
        this.config = config;
        this.request = request;
    }

    public void execute() {
        ServerCall.send(config, "ApproveTask", "/api/v1/apps/approve", AuthResponseData::new,
                "app_uid", request.appUid, "app_secret", request.appSecret, "hash_key", request.hashKey,
                "platform", request.platform, "permissions", String.valueOf(request.permissions),
                "external_id", request.externalId);
    }
}
