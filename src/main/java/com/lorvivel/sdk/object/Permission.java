package com.lorvivel.sdk.object;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A permission an app asks the user for (its name and the text shown), and whether the user
 * granted it.
 */
public class Permission implements Parcelable, Serializable {

    public static final Creator<Permission> CREATOR = new Creator<Permission>() {
        @Override
        public Permission createFromParcel(Parcel in) {
            Permission permission = new Permission(in.readString(), in.readString());
            permission.mGrantedByUser = in.readInt() != 0;
            return permission;
        }

        @Override
        public Permission[] newArray(int size) {
            return new Permission[size];
        }
    };

    public final String mName;
    public final String mDisplayName;
    public boolean mGrantedByUser;

    public Permission(String name, String displayName) {
        mName = name;
        mDisplayName = displayName;
    }

    /** A permission of a server answer: {"name": ..., "displayName": ...}. */
    public static Permission fromJson(JSONObject json) {
        return new Permission(json.optString("name"), json.optString("displayName"));
    }

    /** The names of the permissions the user granted, as the authentication requests send them. */
    public static JSONArray getPermissionArrayForAuthentication(List<Permission> permissions) {
        JSONArray names = new JSONArray();
        if (permissions != null) {
            for (Permission permission : permissions) {
                if (permission.mGrantedByUser) {
                    names.put(permission.mName);
                }
            }
        }
        return names;
    }

    /** This permission as {"name": ..., "displayName": ..., "grantedByUser": ...}. */
    public JSONObject toJson() {
        try {
            return new JSONObject().put("name", mName).put("displayName", mDisplayName).put("grantedByUser", mGrantedByUser);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mDisplayName);
        dest.writeInt(mGrantedByUser ? 1 : 0);
    }
}
