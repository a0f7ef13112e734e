/*
 * Listens for Bluetooth adapter state broadcasts and starts the BLE service once Bluetooth has
 * finished turning on.
 */
package com.garrotix.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import app.ble.BleServiceStarter;
import app.insulin.PreferenceHelper;

public class BleBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Runs on every broadcast, before the action is checked.
		PreferenceHelper.initialize(context, false);

		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
			// If either extra is missing it reads -1, which matches no adapter state, so the
			// service is not started.
			final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			final int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);

			// The check below needs exactly TURNING_ON followed by ON, so repeated ON broadcasts
			// do nothing. It also needs API 18 or higher, where Android first added BLE support.
			Log.v("BleBroadcastReceiver","Bluetooth state changed: " + prevState + " -> " + state);

			// Bluetooth has just been switched on and BLE is available
			if (state == BluetoothAdapter.STATE_ON && prevState == BluetoothAdapter.STATE_TURNING_ON && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				BleServiceStarter.startBleService(context);
		}
	}
}
