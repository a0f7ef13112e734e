/*
 * Holds an app's id, name, image URL, Android package and receiver names, and its permissions. It
 * is built either from explicit values or by parsing a JSON object. The JSON constructor takes
 * package and receiver names from the platform entry named android, and marks each parsed
 * permission as granted by the user.
 */
package com.lorvivel.networkproxy.data.response;

import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.object.Permission;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizedAppData extends BaseResponseData implements Serializable {
    public String mAppId, mImageUrl, mName, mBroadcastReceiverName, mPackageName;
    public ArrayList<String> mApprovedHashKeys = new ArrayList<>();
    /**
     * Starts as an empty list. The field constructor replaces it with whatever list it is given,
     * including null.
     */
    public ArrayList<Permission> mPermissions = new ArrayList<>();

    public AuthorizedAppData(String name, String appId, String imageUrl, String packageName, String broadcastReceiverName, ArrayList<Permission> permissions) {
        super(null);

        mName = name;

        mAppId = appId;

        mImageUrl = imageUrl;

        mPackageName = packageName;

        mBroadcastReceiverName = broadcastReceiverName;

        mPermissions = permissions;
    }

    public AuthorizedAppData() {
        super(null);
    }

    public AuthorizedAppData(JSONObject appObject) {
        super(appObject);

        // optString gives an empty string, not null, when the key is absent; the same holds for
        // uid and name below.
        mImageUrl = appObject.optString("imageUrl");

        JSONArray platforms = appObject.optJSONArray("platforms");
        String broadcastReceiver = null;
        String packageName = null;

        if (platforms!=null) {

            // Each entry named "android" (case-insensitive) overwrites the earlier values, so the
            // last such entry wins. An entry without a name throws JSONException, which is caught,
            // and that entry is skipped. With no android entry, the package and receiver names
            // stay null.
            for (int i = 0; i < platforms.length(); i++) {
                try {
                    JSONObject jsonPlatform = platforms.getJSONObject(i);
                    if (jsonPlatform.getString("name").equalsIgnoreCase("android")) {
                        packageName = jsonPlatform.optString("packageName");
                        broadcastReceiver = jsonPlatform.optString("componentName");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        mAppId = appObject.optString("uid");
        mBroadcastReceiverName = broadcastReceiver;
        mPackageName = packageName;
        mName = appObject.optString("name");

        // If the permissions array is present, it replaces the default empty list; if absent, the
        // empty list is kept.
        JSONArray permissionsArray = appObject.optJSONArray("permissions");
        if (permissionsArray != null) {
            ArrayList<Permission> permissionsList = new ArrayList<>();
            for (int i = 0; i < permissionsArray.length(); i++) {
                Permission permission = Permission.fromJson(permissionsArray.optJSONObject(i));
                permission.mGrantedByUser = true;
                permissionsList.add(permission);
            }
            mPermissions = permissionsList;
        }
    }
}
