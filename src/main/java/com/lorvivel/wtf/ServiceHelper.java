package com.lorvivel.wtf;

import android.content.Context;

import app.ble.BleServiceStarter;

/**
 * Starts and stops the background BLE service for the screens.
 */
public final class ServiceHelper {

    private ServiceHelper() {
    }

    /**
     * Starts the BLE service when devices are saved for the current user.
     *
     * @param context the application context
     */
    public static void start(Context context) {
        BleServiceStarter.startBleService(context);
    }

    /**
     * Unbinds from the BLE service when a binding is live.
     */
    public static void stop() {
        BleServiceStarter starter = BleServiceStarter.instance;
        if (starter != null && starter.service != null) {
            starter.context.unbindService(starter.connection);
            starter.service = null;
        }
    }
}
