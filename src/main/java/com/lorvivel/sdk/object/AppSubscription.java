package com.lorvivel.sdk.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One event subscription of the app: the event's name and the identifier it was made under. It is
 * handed across the SDK's binder callbacks.
 */
public class AppSubscription implements Parcelable {

    public static final Creator<AppSubscription> CREATOR = new Creator<AppSubscription>() {
        @Override
        public AppSubscription createFromParcel(Parcel in) {
            return new AppSubscription(in.readString(), in.readString());
        }

        @Override
        public AppSubscription[] newArray(int size) {
            return new AppSubscription[size];
        }
    };

    public final String eventName;
    public final String identifier;

    public AppSubscription(String eventName, String identifier) {
        this.eventName = eventName;
        this.identifier = identifier;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventName);
        dest.writeString(identifier);
    }
}
