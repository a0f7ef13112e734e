package com.lorvivel.wtf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.lorvivel.android.utils.Logger;

/**
 * The device idle service's receiver of the system's power and boot changes: once the device is
 * out of idle mode (or has booted), the SDK's collection is started again.
 */
public final class IdleModeReceiver extends BroadcastReceiver {

    public final Service service;

    public IdleModeReceiver(Service service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log(context, Logger.Level.DEBUG, Logger.Category.RECEIVER, Logger.Type.DEFAULT, "IdleModeReceiver", "onReceive()", intent.getAction());
        PowerManager powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && powerManager != null && powerManager.isDeviceIdleMode()) {
            return;
        }
        ServiceRestarter.restart(service);
    }
}
