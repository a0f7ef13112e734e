/*
 * Holds the body of a user creation call and converts it to JSON; type is always "device" and
 * os_type always "Android".
 */
package com.talsanix.client.comm;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateUserRequest {
    public String app_key;
    public JSONObject device_info;
    public String os_type;
    public String type;
    public String udid;

    public CreateUserRequest(String udid, String appKey, JSONObject deviceInfo) {
        this.type = "device";
        this.os_type = "Android";
        this.udid = udid;
        this.app_key = appKey;
        this.device_info = deviceInfo;
    }

    public JSONObject toJSON() {
        try {
            // putOpt skips null values, so an unset udid, app_key or device_info is left out
            // rather than written as null; a JSONException returns an empty object instead.
            JSONObject json = new JSONObject();
            json.putOpt("type", this.type);
            json.putOpt("app_key", this.app_key);
            json.putOpt("os_type", this.os_type);
            json.putOpt("udid", this.udid);
            json.putOpt("device_info", this.device_info);
            return json;
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
