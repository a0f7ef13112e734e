package com.lorvivel.wtf;

import android.content.Context;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.attributes.UserAttribute;

import org.json.JSONObject;

/**
 * Sends a user attribute to the SDK's server for the authorized user, on a thread of its own.
 */
public final class UserAttributeSetter {

    private UserAttributeSetter() {
    }

    public static void set(final Context context, final UserAttribute attribute) {
        final PreferenceStore store = PreferenceStore.getInstance(context);
        if (!store.isAuthorized()) {
            return;
        }
        TaskRunner.getInstance().execute(context, "UserAttributeSetter", new Runnable() {
            @Override
            public void run() {
                try {
                    HttpExecutor.send(context, EnvironmentHolder.getEnvironment(context), 1, store.getAccessToken(),
                            "/api/v1/user/attributes", "name", attribute.name, "type", attribute.type,
                            "value", String.valueOf(JSONObject.wrap(attribute.value)));
                } catch (Exception e) {
                    Logger.log(context, Logger.Level.ERROR, Logger.Category.DEFAULT, "UserAttributeSetter", "set()", e);
                }
            }
        });
    }
}
