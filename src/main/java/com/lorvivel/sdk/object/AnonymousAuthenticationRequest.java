package com.lorvivel.sdk.object;

import java.util.Map;

/**
 * What an app hands to authenticate a new anonymous user: the device's push (instance id) token,
 * with no external id and no user metadata unless the app sets them.
 */
public class AnonymousAuthenticationRequest {

    private final String instanceIdToken;
    private String externalId;
    private Map<String, String> userMetaData;

    public AnonymousAuthenticationRequest(String instanceIdToken) {
        this.instanceIdToken = instanceIdToken;
    }

    public String getInstanceIdToken() {
        return instanceIdToken;
    }

    public String getExternalId() {
        return externalId;
    }

    public Map<String, String> getUserMetaData() {
        return userMetaData;
    }
}
