package com.lorvivel.wtf;

import java.util.Map;

import org.json.JSONArray;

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
    /** The app's signing hash, platform and approved permissions, of a sign-in screen's request. */
    public String hashKey;
    public String platform;
    public JSONArray permissions;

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

    /** An app's request from the sign-in screens: its id, secret, hash, platform and permissions. */
    public AuthRequest(String appUid, String appSecret, String hashKey, String platform, JSONArray permissions,
                       String externalId) {
        this(java.util.TimeZone.getDefault().getID(), appUid, appSecret, null, null, null, new DeviceInfo());
        this.hashKey = hashKey;
        this.platform = platform;
        this.permissions = permissions;
        this.externalId = externalId;
    }
}
