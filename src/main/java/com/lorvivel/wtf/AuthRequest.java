package com.lorvivel.wtf;

import java.util.Map;

/**
 * An anonymous authentication: the app's uid and secret, the device's push token and ids, its time
 * zone and description, and optionally an external id and user metadata.
 */
public final class AuthRequest {

    public final String timeZone;
    public final String appUid;
    public final String appSecret;
    public final String pushToken;
    public final String deviceId;
    public final String installationId;
    public final DeviceInfo deviceInfo;
    public String externalId;
    public Map<String, String> userMetaData;

    public AuthRequest(String timeZone, String appUid, String appSecret, String pushToken, String deviceId,
                       String installationId, DeviceInfo deviceInfo) {
        this.timeZone = timeZone;
        this.appUid = appUid;
        this.appSecret = appSecret;
        this.pushToken = pushToken;
        this.deviceId = deviceId;
        this.installationId = installationId;
        this.deviceInfo = deviceInfo;
    }
}
