/*
 * Lists BLE devices for the scan activity, showing each name and address and marking bonded
 * devices with a coloured "paired" tag. seenAddresses holds the addresses already listed so that
 * BleScanCallback adds each device only once. clear() empties the list and that set together, then
 * asks the activity to add its bonded devices again. Row views are recycled through an
 * EntryRowHolder kept in each view's tag.
 */
package app.listeners;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.ui2.UiHelper;
import com.garrotix.R;
import com.garrotix.activities.BleDeviceScanActivity;

import java.util.HashSet;

public final class BleDeviceAdapter extends ArrayAdapter {

    public final BleDeviceScanActivity activity;
    public final LayoutInflater inflater;
    /**
     * Holds address strings. BleScanCallback keeps it in step with the list, and plain add() calls
     * do not update it.
     */
    public final HashSet seenAddresses = new HashSet();

    /**
     * context goes to ArrayAdapter. activity supplies the inflater and the bonded-device refill
     * used by clear().
     */
    public BleDeviceAdapter(BleDeviceScanActivity activity, BleDeviceScanActivity context) {
        super(context, R.layout.ble_device_list_entry);
        this.activity = activity;
        this.inflater = activity.getLayoutInflater();
    }

    @Override
    public final void clear() {
        super.clear();
        // The set is emptied along with the list so that a later scan can add the same devices
        // again.
        this.seenAddresses.clear();
        int state = BleDeviceScanActivity.initialState;
        this.activity.addBondedDevices();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        EntryRowHolder holder;
        // A new row is inflated once and its two TextViews are cached in the holder. Recycled rows
        // reuse the holder from the tag.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.ble_device_list_entry, null);
            holder = new EntryRowHolder();
            holder.addressView = (TextView) convertView.findViewById(R.id.device_address);
            holder.nameView = (TextView) convertView.findViewById(R.id.device_name);
            convertView.setTag(holder);
        } else {
            holder = (EntryRowHolder) convertView.getTag();
        }
        BluetoothDevice device = (BluetoothDevice) getItem(position);
        String name = device.getName();
        // A null or empty name shows the unknown_device text.
        if (name != null && name.length() > 0) {
            holder.nameView.setText(name);
        } else {
            holder.nameView.setText(R.string.unknown_device);
        }
        // The address line is built as HTML. A bonded device gets three &nbsp; spaces, which plain
        // HTML would collapse, and then "(paired)" in the main_green colour.
        StringBuilder sb = new StringBuilder(device.getAddress());
        // 12 == BluetoothDevice.BOND_BONDED
        if (device.getBondState() == 12) {
            sb.append("&nbsp;&nbsp;&nbsp;<font color=\"");
            sb.append(UiHelper.getHexColor(getContext(), R.color.main_green));
            sb.append("\">(");
            sb.append(getContext().getString(R.string.device_paired));
            sb.append(")</font>");
        }
        // toSpanned turns the HTML string into styled text for the TextView.
        holder.addressView.setText(UiHelper.toSpanned(sb.toString()));
        return convertView;
    }
}
