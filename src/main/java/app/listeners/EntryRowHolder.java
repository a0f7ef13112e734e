/*
 * Caches the two text views of a BLE device row so BleDeviceAdapter.getView can reuse them without
 * looking them up again.
 */
package app.listeners;

import android.widget.TextView;

public final class EntryRowHolder {
    public TextView addressView;
    public TextView nameView;
}
