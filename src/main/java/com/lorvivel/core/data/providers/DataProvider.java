package com.lorvivel.core.data.providers;

import android.content.Context;

/**
 * A source of the device data the SDK scans for, of one type.
 */
public abstract class DataProvider {

    /** The kinds of scanned data. */
    public enum DataType {
        WIFI, BLUETOOTH
    }

    public final Context context;
    public final DataType type;

    protected DataProvider(Context context, DataType type) {
        this.context = context;
        this.type = type;
    }

    /** Starts a scan of this type, or stops it. */
    public abstract void setScanning(boolean scanning);
}
