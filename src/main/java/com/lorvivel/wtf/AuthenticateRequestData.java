package com.lorvivel.wtf;

import org.json.JSONArray;

import java.util.Map;

/**
 * A sign-in by phone: the device, the phone number, its time zone, the app's id and secret, the
 * permissions granted, the device's description and optionally an external id and user metadata.
 */
public final class AuthenticateRequestData {

    public final String deviceId;
    public final String phoneNumber;
    public final String timeZone;
    public final String appId;
    public final String appSecret;
    public final JSONArray permissions;
    public final DeviceInfo deviceInfo;
    public final String externalId;
    public Map<String, String> userMetadata;

    public AuthenticateRequestData(String deviceId, String phoneNumber, String timeZone, String appId, String appSecret,
                                   JSONArray permissions, DeviceInfo deviceInfo, String externalId) {
        this.deviceId = deviceId;
        this.phoneNumber = phoneNumber;
        this.timeZone = timeZone;
        this.appId = appId;
        this.appSecret = appSecret;
        this.permissions = permissions;
        this.deviceInfo = deviceInfo;
        this.externalId = externalId;
    }
}
