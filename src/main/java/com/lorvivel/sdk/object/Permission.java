package com.lorvivel.sdk.object;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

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
