package com.lorvivel.android.service;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.wtf.IdleModeReceiver;

public class DeviceIdleService extends BaseService {

    public static BroadcastReceiver idleReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        /*
         *
         * Set up a receiver for system state
         * changes that we need to react to.
         *
         */
        IntentFilter filter = new IntentFilter();
        filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        filter.addAction(Intent.ACTION_BOOT_COMPLETED);
        filter.addAction(Intent.ACTION_LOCKED_BOOT_COMPLETED);

        if (idleReceiver != null) {
            try {
                unregisterReceiver(idleReceiver);
            } catch (IllegalArgumentException e) {
                Logger.log(getApplicationContext(), Logger.Level.ERROR, Logger.Category.SERVICE, "DeviceIdleService", "onCreate", e);
            } finally {
                idleReceiver = null;
            }
        }
        idleReceiver = new IdleModeReceiver(this);
        registerReceiver(idleReceiver, filter, null, handler);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (idleReceiver != null) {
            try {
                unregisterReceiver(idleReceiver);
            } catch (IllegalArgumentException e) {
                Logger.log(getApplicationContext(), Logger.Level.ERROR, Logger.Category.SERVICE, "DeviceIdleService", "onDestroy", e);
            } finally {
                idleReceiver = null;
            }
        }
        super.onDestroy();
    }
}
