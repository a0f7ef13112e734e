/*
 * A Parcelable holder for a geofence id, a placer id, a name and a string-to-string custom data
 * map. The public constructor requires a non-empty placer id and leaves the other fields null
 * until their setters run. The Parcel constructor reads fields in exactly the order writeToParcel
 * writes them: geofenceId, placerId, name, then customData as a Serializable. CREATOR lets Android
 * rebuild instances, including the geofence nested inside PLTriggerEvent.
 */
package com.talsanix.client.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class PLGeofence implements Parcelable {
    public String geofenceId;
    public String placerId;
    public String name;
    public HashMap<String, String> customData;


    public PLGeofence(Parcel in) {
        this.geofenceId = in.readString();
        this.placerId = in.readString();
        this.name = in.readString();
        // This is an unchecked cast of the Serializable that writeToParcel stored from the HashMap
        // field.
        this.customData = (HashMap<String, String>) in.readSerializable();
    }

    /**
     * Only the placer id is checked. For example, both null and "" throw, and geofenceId, name and
     * customData start as null.
     */
    public PLGeofence(String placerId) throws Exception {
        if (placerId == null || placerId.isEmpty()) {
            throw new Exception("PLGeofence: missing placer id");
        }

        this.placerId = placerId;
    }

    public HashMap<String, String> getCustomData() {
        return customData;
    }

    public String getPlacerId() {
        return placerId;
    }

    public String getName() {
        return name;
    }

    public String getGeofenceId() {
        return geofenceId;
    }

    public void setCustomData(HashMap<String, String> customData) {
        this.customData = customData;
    }

    public void setGeofenceId(String geofenceId) {
        this.geofenceId = geofenceId;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Parcel readers need this static CREATOR to rebuild PLGeofence objects and arrays.
     */
    public static final Parcelable.Creator<PLGeofence> CREATOR = new Parcelable.Creator<PLGeofence>() {
        public PLGeofence createFromParcel(Parcel in) {
            return new PLGeofence(in);
        }

        public PLGeofence[] newArray(int size) {
            return new PLGeofence[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.geofenceId);
        dest.writeString(this.placerId);
        dest.writeString(this.name);
        dest.writeSerializable(this.customData);
    }
}
