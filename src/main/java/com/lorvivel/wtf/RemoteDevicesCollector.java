package com.lorvivel.wtf;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lorvivel.android.utils.Logger;

/**
 * Scans for the Bluetooth devices in reach: one discovery at a time in the process; the callback
 * is told when the discovery has ended.
 */
public final class RemoteDevicesCollector {

    private static boolean scanning;

    private final Context context;
    private final CollectorCallback callback;

    public RemoteDevicesCollector(Context context, CollectorCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    public boolean isScanning() {
        return scanning;
    }

    /** Starts a discovery; false when Bluetooth is missing or off or the discovery can't start. */
    public boolean start() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        BroadcastReceiver finished = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                context.unregisterReceiver(this);
                scanning = false;
                callback.onFinished();
            }
        };
        context.registerReceiver(finished, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        try {
            scanning = adapter.startDiscovery();
        } catch (SecurityException e) {
            Logger.log(context, Logger.Level.ERROR, Logger.Category.DATA, "RemoteDevicesCollector", "start()", e);
            scanning = false;
        }
        if (!scanning) {
            context.unregisterReceiver(finished);
        }
        return scanning;
    }
}
