package com.lorvivel.sdk.object;

/**
 * An event the SDK detects: its code, its name as the server knows it, and the name shown to the
 * user.
 */
public class EventDefinition {

    public final int mCode;
    public final String mName;
    public final String mDisplayName;

    public EventDefinition(int code, String name, String displayName) {
        mCode = code;
        mName = name;
        mDisplayName = displayName;
    }

    /** The display name, which lists show. */
    @Override
    public String toString() {
        return mDisplayName;
    }
}
