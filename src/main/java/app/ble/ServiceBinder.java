/*
 * Binder that carries the BLEService instance, so a client bound in the same process can reach it
 * directly.
 */
package app.ble;

import android.os.Binder;

import com.garrotix.receivers.ble.BLEService;

public final class ServiceBinder extends Binder {
    public final BLEService service;

    public ServiceBinder(BLEService service) {
        this.service = service;
    }
}
