/*
 * Captures the generic type Set<BLEDevice> so Gson can deserialize the saved device list.
 */
package app.ble;

import com.google.gson.reflect.TypeToken;
import com.garrotix.comm.dto.ble.BLEDevice;

import java.util.Set;

class BleDeviceSetToken extends TypeToken<Set<BLEDevice>> {
    public BleDeviceSetToken() {
    }
}
