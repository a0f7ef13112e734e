package com.garrotix.receivers.ble;

public class BLEService extends android.app.Service {
    /** The managers of the connected devices, by device address. */
    public final java.util.HashMap<String, no.nordicsemi.android.ble.BleManager> bleManagers = new java.util.HashMap<>();
    @Override public android.os.IBinder onBind(android.content.Intent i) { return null; }
}
