package com.lorvivel.wtf;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.lorvivel.sdk.callbacks.GetPermissionsRequestCallbacks;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.object.Permission;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the SDK's server for the permissions an app asks its users for; the callbacks hear on the
 * main thread (a failure with code 2 and the reason under "result").
 */
public final class PermissionsRequester {

    private final Context context;

    public PermissionsRequester(Context context) {
        this.context = context;
    }

    public void requestPermissions(String appId, final GetPermissionsRequestCallbacks callbacks) {
        RequestConfig config = new RequestConfig(context, EnvironmentHolder.getEnvironment(context), 0, null, new ResultListener() {
            @Override
            public void onResultError(String reason, Object extra) {
                Bundle result = new Bundle();
                result.putString("result", reason);
                try {
                    callbacks.onFailure(result, 2);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void onResultSuccess(BaseResponseData responseData, Object tag) {
                JSONArray array = ((JSONObject) responseData.rawData).optJSONArray("permissions");
                List<Permission> permissions = new ArrayList<>();
                for (int i = 0; array != null && i < array.length(); i++) {
                    Permission permission = Permission.fromJson(array.optJSONObject(i));
                    permission.mGrantedByUser = true;
                    permissions.add(permission);
                }
                try {
                    callbacks.onSuccess(permissions);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        ServerCall.send(config, "PermissionsRequester", "/api/v1/apps/permissions", BaseResponseData::new, "app_uid", appId);
    }
}
