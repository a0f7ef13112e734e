package com.lorvivel.android.receiver;

import android.content.BroadcastReceiver;
import text.StringBuilders;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.data.providers.BluetoothProvider;
import com.lorvivel.core.data.providers.DataProvider;
import com.lorvivel.core.data.providers.WifiProvider;
import com.lorvivel.wtf.PermissionChecker2;
import app.util.StringUtils;

public class ScanRequestReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }
        Logger.log(context, Logger.Level.DEBUG, Logger.Category.RECEIVER, Logger.Type.SCAN, "ScanRequestReceiver", "onReceive()", StringBuilders.of("Action: ").append(intent.getAction()).toString());

        switch (action) {
            case "com.lorvivel.android.ACTION_SCAN_VAP": {
                WifiProvider wifiProvider = new WifiProvider(context.getApplicationContext(), DataProvider.DataType.WIFI);
                if (wifiProvider.context != null && PermissionChecker2.hasLocationPermissions(wifiProvider.context)) {
                    wifiProvider.setScanning(true);
                }
                break;
            }
            case "com.lorvivel.android.ACTION_SCAN_BLE": {
                BluetoothProvider bluetoothProvider = new BluetoothProvider(context.getApplicationContext(), DataProvider.DataType.BLUETOOTH);
                if (bluetoothProvider.context != null && PermissionChecker2.hasLocationPermissions(bluetoothProvider.context)) {
                    bluetoothProvider.setScanning(true);
                }
                break;
            }
        }


    }
}
