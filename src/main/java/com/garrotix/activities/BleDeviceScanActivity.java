/*
 * Lists nearby and bonded Bluetooth LE devices whose names look supported, and saves or configures
 * the one the user picks. onCreate chooses which name-filter list applies, checks for BLE support
 * and finishes if it is missing, and then binds the views. Each onResume asks to enable Bluetooth
 * if it is off, creates a fresh list adapter, fills it with bonded devices that are supported and
 * not yet saved, and starts a scan limited to 20 seconds. onPause cancels all pending handler
 * work, stops the scan and empties the list. The bond-state receiver is registered only between
 * onStart and onStop.
 */
package com.garrotix.activities;

import app.ble.BleServiceStarter;
import app.glucose.ble.GlucoseManager;
import app.listeners.AdapterItemClickListener;
import com.garrotix.activities.BaseActivity;
import app.listeners.BleDeviceAdapter;
import app.listeners.BleScanCallback;
import app.listeners.BleScanStopper;
import app.insulin.PreferenceHelper;
import receivers.BondStateReceiver;
import app.ble.sensor.SensorManager;
import app.billing.tasks.ActionRunner;
import app.billing.tasks.MultiTypeHolder;
import app.ui.ClickHandler;
import app.ui.FoodSourceDialog;
import app.ui2.UiHelper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.garrotix.R;
import com.garrotix.comm.dto.ble.BLEDevice;
import com.garrotix.fragments.ChoiceButton;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class BleDeviceScanActivity extends BaseActivity
{
    /**
     * Request code for the enable-Bluetooth prompt. onActivityResult finishes the screen when that
     * prompt comes back cancelled.
     */
    private static final int SELECT_DATA_SOURCE = 1;
    public static final int initialState = 0;

    /**
     * Read by pairSelectedDevice, which treats null as a failed pairing. It is reset to null only
     * after a device is saved directly.
     */
    public BluetoothDevice selectedDevice = null;

    //Bluetooth
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner leScanner;
    public BleDeviceAdapter deviceAdapter;
    public BleScanCallback scanCallback;
    /**
     * Set to true by startScanning before the scan begins.
     */
    public boolean scanning;
    /**
     * Carries both the immediate scan-start post and the delayed stop. onPause removes every
     * pending message on it.
     */
    public Handler handler;

    // UI
    public View permissionView;
    public ListView deviceList;
    public View scanningView;
    public View noDevicesView;
    public View retryButton;

    {
        // load the service UUID holders before the name filters are set up (SensorManager's ids
        // are hidden and empty, so loading it would throw; it stays unloaded)
        UUID meterServiceUuid = GlucoseManager.GLUCOSE_SERVICE_UUID;
    }

    /**
     * Empty until onCreate picks one of the two lists below. isSupportedDevice matches each entry
     * as a substring of the lower-cased device name.
     */
    public String nameFilters[] = new String[0];

    /**
     * Entries must be lower case because device names are lower-cased before matching. Short
     * entries such as "blu" or "true" match anywhere in a name.
     */
    public final String[] fullNameFilters =
    {
        "onetouch",
        "caresens",
        "accu-chek",
        "meter+",
        "contour",
        "blu",
        "veldaria",
        "drop",
        "relion",
        "nipro",
        "true",
        "4sure",
        "vsk",
        "insulcheck",
        "glucocheck",
    };

    /**
     * Smaller subset, used when the device preference check in onCreate returns true.
     */
    public final String[] limitedNameFilters =
    {
        "blu",
        "veldaria",
        "4sure",
    };

    /**
     * Because it is registered in onStart and unregistered in onStop, it receives bond-state
     * changes only while the screen is visible.
     */
    public final BondStateReceiver bondStateReceiver = new BondStateReceiver(this, 7);

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ble_scan);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.cloud);
        setTitle(R.string.label_choose_device);

        if (PreferenceHelper.isNiproDevice() == true)
        {
            // use limited name filters when Nipro was selected in system settings
            nameFilters = limitedNameFilters;
        }
        else
        {
            // use full list of name filters
            nameFilters = fullNameFilters;
        }

        // create handler
        handler = new Handler();

        // Use this check to determine whether BLE is supported on the device.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }

        // Initializes a Bluetooth adapter.
        final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);

        // Bluetooth counts as unsupported when either the default adapter or the manager's adapter
        // is null. Both cases show the same toast and finish. When both exist, the default
        // adapter's name is written back onto the manager's adapter.
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter != null)
        {
            String name = defaultAdapter.getName();
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null)
            {
                bluetoothAdapter.setName(name);
            }
            else
            {
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
        else
        {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }

        this.scanCallback = new BleScanCallback(this);

        // set control references
        permissionView = this.findViewById(R.id.permission_request);
        deviceList = (ListView)this.findViewById(R.id.list_of_devices);
        noDevicesView = this.findViewById(R.id.device_list_empty);
        scanningView = this.findViewById(R.id.device_list_scanning);
        this.retryButton = this.findViewById(R.id.device_list_retry);
        this.retryButton.setOnClickListener(new ClickHandler(this, 17));
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        UiHelper.applyTextScale(this.permissionView, PreferenceHelper.getFontScale());

        // Ensures the Bluetooth adapter is enabled
        if (bluetoothAdapter.isEnabled() == false)
        {
            if (bluetoothAdapter.isEnabled() == false)
            {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                this.startActivityForResult(enableBtIntent, SELECT_DATA_SOURCE);
            }
        }

        // A new adapter is built on every resume, so the list starts empty after each pause.
        this.deviceAdapter = new BleDeviceAdapter(this, this);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(new AdapterItemClickListener(this, 0));

        // Bonded devices are added before the scan starts, so they appear first in the fresh list.
        this.addBondedDevices();

        // start scanning
        this.startScanning();
    }

    @Override
    public final void onStart()
    {
        super.onStart();

        // register for bluetooth device bond changes
        registerReceiver(bondStateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    @Override
    public final void onStop()
    {
        super.onStop();
        unregisterReceiver(bondStateReceiver);
    }

    @Override
    public final String getScreenName()
    {
        return "BLEDeviceScanActivity";
    }

    /**
     * While scanning, only the progress view is visible. Once the scan stops, the retry button
     * appears, and the empty view shows only if the adapter holds no devices.
     */
    public static void updateScanViews(BleDeviceScanActivity activity, boolean scanning)
    {
        if (scanning == true)
        {
            // scanning - so we need to update UI to reflect that
            activity.scanningView.setVisibility(View.VISIBLE);
            activity.retryButton.setVisibility(View.INVISIBLE);
            activity.noDevicesView.setVisibility(View.INVISIBLE);
        }
        else
        {
            // scan finished, update UI to reflect
            activity.scanningView.setVisibility(View.INVISIBLE);
            activity.retryButton.setVisibility(View.VISIBLE);
            // For example, with 0 devices listed the empty view becomes visible, and with 3
            // devices it stays invisible.
            activity.noDevicesView.setVisibility((activity.deviceAdapter.getCount() > 0)? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    public final void onPause()
    {
        super.onPause();
        // leScanner is assigned in startScanning, which onResume always calls; it is null while Bluetooth is off.
        handler.removeCallbacksAndMessages(null);
        if (this.leScanner != null)
        {
            this.leScanner.stopScan(this.scanCallback);
        }
        // The list is emptied here, so devices seen before the pause appear again only if they are
        // added on the next resume.
        this.deviceAdapter.clear();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a cancelled enable-Bluetooth prompt closes the screen. An accepted prompt, or any
        // other request, goes to the base class.
        if (requestCode == SELECT_DATA_SOURCE && resultCode == RESULT_CANCELED)
        {
            finish();
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A device is supported if its lower-cased name contains any active filter, or fully matches
     * the pattern of four letters, three digits, one letter and optional digits. A device with no
     * name never qualifies.
     */
    public final boolean isSupportedDevice(BluetoothDevice device)
    {
        // check filters
        for (String filter : this.nameFilters)
        {
            if (device.getName() != null && device.getName().toLowerCase().contains(filter) == true)
            {
                return true;
            }
        }

        // test if the device name matches the generic device name pattern
        if (device.getName() != null)
        {
            String name = device.getName().toLowerCase();
            // For example, "abcd123e45" matches, while "abc123e" fails because it has only three
            // leading letters and no trailing letter group.
            if (name.matches("[a-z]{4}[0-9]{3}[a-z]{1}[0-9]*") == true)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a BLEDevice for the current user from the selected device's name and address, then
     * branches on its type. Type 1 asks for confirmation, type 3 opens a settings dialog, and type
     * 2 is saved at once before the screen finishes.
     */
    public final void pairSelectedDevice()
    {
        if (selectedDevice != null)
        {
            // create device to save
            String name = selectedDevice.getName();
            // Type 1 is the default, type 2 is for names starting with blu or veldaria, and type 3
            // is for insulcheck. Matching uses startsWith, so a name that passed a filter mid-name
            // stays type 1.
            int type = 1;
            if (name.toLowerCase().startsWith("blu") == true || name.toLowerCase().startsWith("veldaria") == true)
            {
                type = 2;
            }
            else if (name.toLowerCase().startsWith("insulcheck") == true)
            {
                type = 3;
            }

            BLEDevice device = new BLEDevice(PreferenceHelper.getCurrentUserId(), this.selectedDevice.getName(), this.selectedDevice.getAddress(), type);

            // click handler
            if (device.getType() == 1)
            {
                // The device is handed to the dialog's action rather than saved here. This branch
                // neither clears selectedDevice nor finishes.
                UiHelper.showConfirmDialog(this, new ActionRunner(this, device, 6), this.getString(R.string.ble_device_enable_upload_hint_title), this.getString(R.string.ble_device_enable_upload_hint));
            }
            else if (device.getType() == 3)
            {
                // The holder pairs this activity with the device and reaches the dialog through
                // its data field.
                MultiTypeHolder holder = new MultiTypeHolder(this, device);

                // show alarm dialog
                FoodSourceDialog dialog = new FoodSourceDialog(this, R.layout.dialog_entry_settings, "Insulin pen settings");

                dialog.data = holder;
                dialog.root = dialog.view.findViewById(R.id.settings_automatic_entries_radiogroup);

                // Each pair of choices is given the same two-button array through setRadioGroup.
                // In this first pair, the manual choice starts checked.
                dialog.firstChoice = dialog.root.findViewById(R.id.settings_automatic_entries_manually);
                dialog.secondChoice = dialog.root.findViewById(R.id.settings_automatic_entries_automatic);
                ChoiceButton[] entryChoices = new ChoiceButton[] { dialog.firstChoice, dialog.secondChoice };
                dialog.firstChoice.setRadioGroup(entryChoices);
                dialog.secondChoice.setRadioGroup(entryChoices);
                dialog.firstChoice.setChecked(true);

                dialog.thirdChoice = dialog.root.findViewById(R.id.settings_automatic_entries_radiogroup_sync_enabled);
                dialog.fourthChoice = dialog.root.findViewById(R.id.settings_automatic_entries_radiogroup_sync_disabled);
                ChoiceButton[] syncChoices = new ChoiceButton[] { dialog.thirdChoice, dialog.fourthChoice };
                dialog.thirdChoice.setRadioGroup(syncChoices);
                dialog.fourthChoice.setRadioGroup(syncChoices);
                // In the second pair, the sync-disabled choice starts checked.
                dialog.fourthChoice.setChecked(true);

                UiHelper.applyTextScale(dialog.root, PreferenceHelper.getFontScale());

                dialog.show(false, false);
            }
            else
            {
                // save ble device
                BleServiceStarter.saveDevice(this, device);
                // Cleared only on this path. The dialog branches leave selectedDevice set.
                this.selectedDevice = null;
                finish();
            }
        }
        else
        {
            UiHelper.showToast(this, "Could not pair bluetooth device, please try again");
        }
    }

    public final void startScanning()
    {
        // Stops scanning after a predefined scan period.
        handler.postDelayed(new BleScanStopper(this, 0), 20000L);

        // start native BLE scanning
        this.scanning = true;
        // Posted rather than run inline, so it executes on a later pass of the handler's looper,
        // after this method returns.
        handler.post(new BleScanStopper(this, 1));

        // start scanning
        leScanner = bluetoothAdapter.getBluetoothLeScanner();
        // getBluetoothLeScanner returns null while Bluetooth is off. In that case no scan starts,
        // but the stop timer and the scanning flag are already set.
        if (leScanner != null)
        {
            leScanner.startScan(scanCallback);
        }

        // update menu
        invalidateOptionsMenu();
    }

    public final void addBondedDevices()
    {
        // Saved devices are compared against a BLEDevice built from the address alone.
        Set<BLEDevice> saved = BleServiceStarter.getSavedDevices(this);

        // add previously bonded devices first
        if (bluetoothAdapter == null)
        {
            return;
        }

        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : bondedDevices)
        {
            // only allow devices which are supported and not already saved
            if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE && this.isSupportedDevice(device) == true && saved.contains(new BLEDevice(device.getAddress())) == false)
            {
                // skip addresses that are already listed
                HashSet addresses = this.deviceAdapter.seenAddresses;
                // seenAddresses is updated together with the adapter, so each address is added at
                // most once.
                if (addresses.contains(device.getAddress()) == false)
                {
                    this.deviceAdapter.add(device);
                    addresses.add(device.getAddress());
                }
            }
        }
    }
}
