package app.glucose.ble;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.garrotix.StartApp;
import com.garrotix.comm.dto.ble.BLEDevice;
import com.garrotix.receivers.ble.BLEService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.time.Duration;
import java.util.Calendar;
import java.util.UUID;

import app.insulin.PreferenceHelper;
import cgm.CgmHelper;
import no.nordicsemi.android.ble.data.Data;

/** Set-up shared by the Bluetooth and sensor device tests. */
public class DeviceTestSetup {

    /** Prepares the device and the preferences helper; returns the application. */
    public static Context prepareApp() {
        StartApp.prepareDevice();
        Context app = RuntimeEnvironment.getApplication();
        PreferenceHelper.initialize(app, true);
        return app;
    }

    /** Prepares the device as a phone with NFC, Libre by NFC switched on in the settings. */
    public static void prepareNfcPhone() {
        StartApp.prepareDevice();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("PREF_ENABLE_LIBRE_NFC", true).commit();
    }

    /** A sensor's tag with the NfcV technology, as the system hands it on. */
    public static Tag nfcTag() {
        return Tag.createMockTag(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, new int[] {5}, new Bundle[] {new Bundle()}, 0L);
    }

    /** Grants the Bluetooth permissions and returns the default adapter, switched on. */
    public static BluetoothAdapter enabledAdapter() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** A characteristic with these properties: writable if it takes writes, else readable. */
    public static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        return new BluetoothGattCharacteristic(uuid, properties, (properties & PROPERTY_WRITE) != 0 ? PERMISSION_WRITE : PERMISSION_READ);
    }

    /** Creates the device service and makes it the one that binding to it gets. */
    public static BLEService boundService(Context app) {
        BLEService service = Robolectric.buildService(BLEService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class), service.onBind(null));
        return service;
    }

    /** The glucose meter's manager with its record access point. */
    public static GlucoseManager meter(Context app) {
        GlucoseManager manager = new GlucoseManager(app, new BLEDevice(1, "Contour7830H", "00:11:22:33:44:55", 1));
        manager.racpCharacteristic = characteristic(GlucoseManager.RACP_UUID, PROPERTY_WRITE | PROPERTY_INDICATE);
        return manager;
    }

    /** A measurement in mol/L with type and location: sequence, time, value in mmol/L times 10. */
    public static Data measurement(int sequence, int day, int hour, int tenthsMmol) {
        int sfloat = 0xC000 | tenthsMmol;
        return new Data(new byte[] {0x06, (byte) sequence, 0, (byte) 0xEA, 0x07, 12, (byte) day, (byte) hour, 0, 0, (byte) sfloat, (byte) (sfloat >> 8), 0x11});
    }

    /** The time of that day of December 2026 at that hour. */
    public static long time(int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2026, Calendar.DECEMBER, day, hour, 0, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Fills a Libre sensor's memory with 16 trend readings a minute apart, rising 10 raw units a
     * minute (newest, index 15, 1150; oldest 1000), and the checksums of its three parts.
     */
    public static byte[] libreMemory(byte[] memory) {
        return libreMemory(memory, 10);
    }

    /** The same memory with readings rising that many raw units a minute (0 for a steady level). */
    public static byte[] libreMemory(byte[] memory, int rise) {
        memory[4] = 3;
        memory[26] = 16;
        for (int index = 0; index < 16; index++) {
            int raw = 1000 + index * rise;
            memory[28 + index * 6] = (byte) raw;
            memory[29 + index * 6] = (byte) (raw >> 8);
        }
        memory[316] = (byte) 0xE8;
        memory[317] = 0x03;
        int[] parts = {0, 24, 320, 344};
        for (int part = 0; part < 3; part++) {
            int crc = CgmHelper.crc16(memory, parts[part] + 2, parts[part + 1]);
            memory[parts[part]] = (byte) crc;
            memory[parts[part] + 1] = (byte) (crc >> 8);
        }
        return memory;
    }

    /** Runs what the main looper has due. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for that many milliseconds. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
