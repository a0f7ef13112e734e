/*
 * On the IntentService worker thread, each incoming intent initializes preferences and then starts
 * the BLE service through BleServiceStarter, regardless of the intent's action.
 */
package com.garrotix.receivers;

import android.app.IntentService;
import android.content.Intent;

import app.insulin.PreferenceHelper;
import app.ble.BleServiceStarter;

public class BleBackgroundService extends IntentService {

    public BleBackgroundService() {
        super("BleBackgroundService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PreferenceHelper.initialize(getBaseContext(), false);
        String action = intent.getAction();

        BleServiceStarter.startBleService(getBaseContext());
        
    }

}
