package receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrotix.activities.BleDeviceScanActivity;

/**
 * Listens for bond changes while the BLE scan screen is started. When the device the user chose
 * becomes bonded, it is paired (saved) through the screen.
 */
public final class BondStateReceiver extends BroadcastReceiver {
    public final BleDeviceScanActivity activity;
    public final int kind;

    public BondStateReceiver(BleDeviceScanActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
        BluetoothDevice selected = activity.selectedDevice;
        // Only the chosen device counts; other devices bonding meanwhile are ignored.
        if (state == BluetoothDevice.BOND_BONDED && device != null && selected != null
                && device.getAddress().equals(selected.getAddress())) {
            activity.pairSelectedDevice();
        }
    }
}
