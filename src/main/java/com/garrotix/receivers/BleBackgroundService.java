package com.garrotix.receivers;

import android.app.IntentService;
import android.content.Intent;

import com.lorvivel.wtf.AppConfig;
import com.lorvivel.wtf.BleHelper;

public class BleBackgroundService extends IntentService {

    public BleBackgroundService() {
        super("BleBackgroundService");
    }

    /**
     * IntentService runs this on a worker thread, one intent at a time; config loads before BLE
     * work.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AppConfig.init(getBaseContext());
        String action = intent.getAction();

        BleHelper.process(getBaseContext());
        
    }

}
