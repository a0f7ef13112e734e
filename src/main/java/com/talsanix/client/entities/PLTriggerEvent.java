/*
 * A Parcelable geofence trigger made of an event type (enter or exit), a timestamp and the
 * PLGeofence involved. The public constructor accepts only TYPE_ENTER or TYPE_EXIT and a non-null
 * geofence. The parcel constructor and the setters skip those checks. Parceling writes the type,
 * the timestamp and then the nested PLGeofence, and the Parcel constructor reads them back in that
 * same order.
 */
package com.talsanix.client.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class PLTriggerEvent implements Parcelable {
    private int type;
    private long timestamp;
    private PLGeofence plGeofence;

    public static final int TYPE_ENTER = 0;
    public static final int TYPE_EXIT = 1;

    /**
     * The only accepted types are 0 (enter) and 1 (exit); for example, 2 throws.
     */
    public PLTriggerEvent(int type, long timestamp, PLGeofence plGeofence) throws Exception {
        if (type != TYPE_ENTER && type != TYPE_EXIT) {
            throw new Exception("invalid event type");
        }

        if (plGeofence == null) {
            throw new Exception("plGeofence is null");
        }

        this.type = type;
        this.timestamp = timestamp;
        this.plGeofence = plGeofence;
    }

    /**
     * Unlike the public constructor, this path does not validate the type or the geofence.
     */
    public PLTriggerEvent(Parcel in) {
        this.type = in.readInt();
        this.timestamp = in.readLong();
        this.plGeofence = in.readParcelable(PLGeofence.class.getClassLoader());
    }

    public int getType() {
        return type;
    }

    /**
     * The setters do not repeat the constructor's type and null checks.
     */
    public void setType(int type) {
        this.type = type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public PLGeofence getPlGeofence() {
        return plGeofence;
    }

    public void setPlGeofence(PLGeofence plGeofence) {
        this.plGeofence = plGeofence;
    }

    /**
     * Parcel readers need this static CREATOR to rebuild events.
     */
    public static final Parcelable.Creator<PLTriggerEvent> CREATOR = new Parcelable.Creator<PLTriggerEvent>() {
        public PLTriggerEvent createFromParcel(Parcel in) {
            return new PLTriggerEvent(in);
        }

        public PLTriggerEvent[] newArray(int size) {
            return new PLTriggerEvent[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeLong(this.timestamp);
        // The geofence is written as a nested Parcelable and read back with PLGeofence's class
        // loader.
        dest.writeParcelable(this.plGeofence, flags);
    }
}
