/*
 * Holds the body of a device login call and converts it to JSON; type is always "device".
 */
package com.talsanix.client.comm;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest {
    public String app_key;
    public String id;
    public String private_key;
    public String type;

    public LoginRequest(String appKey, String id, String privateKey) {
        this.type = "device";
        this.id = id;
        this.app_key = appKey;
        this.private_key = privateKey;
    }

    public JSONObject toJSON() {
        try {
            // putOpt leaves out null fields such as a missing private_key, and a JSONException
            // returns an empty object.
            JSONObject json = new JSONObject();
            json.putOpt("id", this.id);
            json.putOpt("app_key", this.app_key);
            json.putOpt("type", this.type);
            json.putOpt("private_key", this.private_key);
            return json;
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
