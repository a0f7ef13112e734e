package app.glucose.ble;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Looper;

import com.garrotix.StartApp;
import com.garrotix.comm.dto.ble.BLEDevice;
import com.garrotix.receivers.ble.BLEService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.HashMap;

import app.ble.BleDeviceCallbacks;
import app.ble.ScanCallback2;
import app.database.EntryStore;
import app.insulin.PreferenceHelper;
import no.nordicsemi.android.ble.data.Data;

/**
 * Devices refused: a meter that ends its transfer with a record access point error keeps its
 * records out of the diary, and in the device service's scan a device under an unknown name is
 * not taken for the saved one at its address.
 */
@RunWith(RobolectricTestRunner.class)
public class GlucoseErrorAnswersTest {

    @Test
    public void errorAnswerAndUnknownNameAreRefused() throws Exception {
        StartApp.prepareDevice();
        Context app = RuntimeEnvironment.getApplication();
        PreferenceHelper.initialize(app, true);
        GlucoseManager manager = new GlucoseManager(app, new BLEDevice(1, "Contour7830H", "00:11:22:33:44:55", 1));
        manager.racpCharacteristic = new BluetoothGattCharacteristic(GlucoseManager.RACP_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_WRITE);

        // one record, 6.5 mmol/L on 3 December 2026 at 8:00, then "procedure not completed"
        manager.requestRecordCount();
        manager.racpCallback.onDataReceived(null, new Data(new byte[] {5, 0, 1, 0}));
        int sfloat = 0xC000 | 65;
        manager.measurementCallback.onDataReceived(null, new Data(new byte[] {0x06, 1, 0, (byte) 0xEA, 0x07, 12, 3, 8, 0, 0,
                (byte) sfloat, (byte) (sfloat >> 8), 0x11}));
        shadowOf(Looper.getMainLooper()).idle();
        manager.racpCallback.onDataReceived(null, new Data(new byte[] {6, 0, 1, 8}));

        Calendar time = Calendar.getInstance();
        time.clear();
        time.set(2026, Calendar.DECEMBER, 3, 8, 0, 0);
        assertNull(EntryStore.getInstance(app).getEntryAtTime(time.getTimeInMillis()));
        assertFalse(((BleDeviceCallbacks) GlucoseManager.getOperatorCallbacks(manager)).busy);

        BLEService service = Robolectric.buildService(BLEService.class).create().get();
        HashMap<String, GlucoseManager> managers = new HashMap<>();
        managers.put("00:11:22:33:44:55", manager);
        BluetoothDevice inRange = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(inRange).setName("Headset");
        new ScanCallback2(service, managers).onLeScan(inRange, -60, new byte[0]);
        assertTrue(service.seenDevices.isEmpty());
    }
}
