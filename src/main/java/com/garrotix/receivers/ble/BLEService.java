package com.garrotix.receivers.ble;

public class BLEService extends android.app.Service {
    @Override public android.os.IBinder onBind(android.content.Intent i) { return null; }
}
