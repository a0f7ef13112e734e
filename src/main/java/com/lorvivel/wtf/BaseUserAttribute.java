package com.lorvivel.wtf;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A set of user attributes for the engagement platform: keys with values or operations
 * ({"add": [...]}, {"remove": [...]}, {"inc": n}).
 */
public abstract class BaseUserAttribute {

    public JSONObject mAttribute;

    /** The attributes as JSON. */
    public abstract JSONObject toJson();

    /** Takes over each stored key that this set does not name, so that saving it keeps them. */
    public void updateAttribute(UserAttributeState state) {
        for (Iterator<String> keys = state.attributes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!mAttribute.has(key)) {
                try {
                    mAttribute.put(key, state.attributes.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
