package com.lorvivel.wtf;

import org.json.JSONObject;

/**
 * Sends a sign-in by phone to the SDK's server, which texts the phone a code and answers with its
 * verification token (an AuthenticateResponse).
 */
public final class AuthenticateTask {

    private final RequestConfig config;
    private final AuthenticateRequestData request;

    public AuthenticateTask(RequestConfig config, AuthenticateRequestData request) {
        this.config = config;
        this.request = request;
    }

    public void execute() {
        String metadata = request.userMetadata != null ? new JSONObject(request.userMetadata).toString() : null;
        ServerCall.send(config, "AuthenticateTask", "/api/v1/authenticate/phone", AuthenticateResponse::new,
                "app_uid", request.appId, "app_secret", request.appSecret, "phone_number", request.phoneNumber,
                "device_id", request.deviceId, "time_zone", request.timeZone, "permissions", request.permissions.toString(),
                "model", request.deviceInfo.model, "external_id", request.externalId, "user_metadata", metadata);
    }
}
