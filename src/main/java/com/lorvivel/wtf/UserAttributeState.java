package com.lorvivel.wtf;

import org.json.JSONObject;

/**
 * The engagement user attributes the SDK keeps in its preferences ("USER_ATTRIBUTES"): each key
 * with its value or operation, as the app last set it.
 */
public final class UserAttributeState {

    public final JSONObject attributes;

    public UserAttributeState(JSONObject attributes) {
        this.attributes = attributes;
    }
}
