/*
 * A Runnable posted to a Handler to finish work outside the current callback. Kind 0 takes a
 * GlucoseDataCallback and may persist the latest glucose record. Any other kind takes a View,
 * focuses it and shows the keyboard.
 */
package app.glucose.ble;

import android.view.View;

import app.ble.BleDeviceCallbacks;

import com.google.android.material.internal.ViewUtils;

public final class PostedTask implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean ready;
    
    public PostedTask(int kind, Object target, boolean ready) {
        this.kind = kind;
        this.target = target;
        this.ready = ready;
    }
    
    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // a measurement without following context completes the operation unless a request is still running
                boolean riser = this.ready;
                GlucoseDataCallback h = (GlucoseDataCallback) this.target;
                // The task runs after onDataReceived has already put the record into the manager's
                // records.
                if (!riser) {
                    GlucoseManager manager = h.device;
                    BleDeviceCallbacks callbacks = (BleDeviceCallbacks) GlucoseManager.getMeasurementCallbacks(manager);
                    manager.getBluetoothDevice();
                    if (!callbacks.busy) {
                        callbacks.persistLatestRecord();
                    }
                } else {
                    h.getClass();
                }
                break;
            }
            default: {
                boolean controller = this.ready;
                // The target must be a View here or the cast throws, and ready is not used in this
                // branch.
                ViewUtils.requestFocusAndShowKeyboard((View) this.target);
                break;
            }
        }
    }
}
