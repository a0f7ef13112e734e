package com.lorvivel.wtf;

import android.content.Context;

import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.sdk.object.Permission;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the app the user authorized in the sign-in screens ("AUTHORIZED_APP" in the SDK's
 * preferences, as JSON): its id, name, icon, package and the permissions granted.
 */
public final class AuthSetup {

    private static final AuthSetup INSTANCE = new AuthSetup();

    private AuthSetup() {
    }

    public static AuthSetup getInstance() {
        return INSTANCE;
    }

    public static void saveAuthorizedApp(Context context, AuthorizedAppData app) {
        try {
            JSONArray permissions = new JSONArray();
            for (Permission permission : app.mPermissions) {
                permissions.put(permission.toJson());
            }
            JSONObject json = new JSONObject().put("uid", app.mAppId).put("name", app.mName).put("imageUrl", app.mImageUrl)
                    .put("packageName", app.mPackageName).put("permissions", permissions);
            PreferenceStore.getInstance(context).preferences.edit().putString("AUTHORIZED_APP", json.toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
