package com.garrotix.receivers.ble;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;

import app.ble.BleServiceStarter;
import app.ble.ScanCallback2;
import app.ble.callback.BluconManager;
import app.glucose.ble.GlucoseManager;
import app.insulin.ble.InsulinBleManager;
import app.veldaria.VeldaRiaBleManager;
import com.garrotix.comm.dto.ble.BLEDevice;
import app.ble.ServiceBinder;
import app.compat.ActionRunnable2;
import no.nordicsemi.android.ble.BleManager;

/**
 * Foreground service that keeps the connections to the saved Bluetooth devices. A short LE scan
 * collects the devices in range; then each device with a manager is reconnected.
 */
public class BLEService extends Service {
    /** Value the scan callback reads for named devices. */
    public static final int DEFAULT_VALUE = 0;

    /** How long the LE scan runs before the devices found are connected. */
    public static final long SCAN_PERIOD = 10000L;

    /** The managers of the connected devices, by device address. */
    public final HashMap<String, BleManager> bleManagers = new HashMap<>();
    /** The connected devices, by address. */
    public final HashMap<String, BluetoothDevice> devices = new HashMap<>();
    /** Devices the scan found in range, by address. */
    public final HashMap<String, BluetoothDevice> seenDevices = new HashMap<>();

    public BluetoothAdapter bluetoothAdapter;
    public BluetoothAdapter.LeScanCallback scanCallback;

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started as a foreground service, so the notification goes up right away.
        startForegroundNotification();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            HashMap<String, BleManager> managers = new HashMap<>(bleManagers);
            for (BLEDevice device : BleServiceStarter.getSavedDevices(this)) {
                if (!managers.containsKey(device.getAddress())) {
                    managers.put(device.getAddress(), createManager(device));
                }
            }
            seenDevices.clear();
            scanCallback = new ScanCallback2(this, managers);
            bluetoothAdapter.startLeScan(scanCallback);
            // Stops the scan and reconnects the managers of the devices found.
            new Handler(Looper.getMainLooper()).postDelayed(new ActionRunnable2(this, 13, managers, false), SCAN_PERIOD);
        }
        return START_STICKY;
    }

    /**
     * The manager for a saved device: type 3 is an insulin pen, a name starting with blu a Blucon
     * bridge, veldaria a Veldaria bridge, and any other device a standard glucose meter.
     */
    public BleManager createManager(BLEDevice device) {
        String name = device.getName().toLowerCase();
        if (device.getType() == 3) {
            return new InsulinBleManager(this, device);
        } else if (name.startsWith("blu")) {
            return new BluconManager(this, device);
        } else if (name.startsWith("veldaria")) {
            return new VeldaRiaBleManager(this, device);
        }
        return new GlucoseManager(this, device);
    }

    /** Shows the ongoing notification that keeps the service in the foreground. */
    public void startForegroundNotification() {
        String channelId = "ble_service";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(channelId, "Bluetooth devices", NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText("Bluetooth devices connected")
                .setOngoing(true);
        startForeground(1, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }
}
