package app.glucose.ble;

import static app.glucose.ble.DeviceTestSetup.idle;
import static app.glucose.ble.DeviceTestSetup.measurement;
import static app.glucose.ble.DeviceTestSetup.meter;
import static app.glucose.ble.DeviceTestSetup.prepareApp;
import static app.glucose.ble.DeviceTestSetup.time;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.garrotix.receivers.ble.BLEService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import app.ble.BleDeviceCallbacks;
import app.ble.ScanCallback2;
import app.database.EntryStore;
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
        Context app = prepareApp();
        GlucoseManager manager = meter(app);

        // one record, 6.5 mmol/L on 3 December 2026 at 8:00, then "procedure not completed"
        manager.requestRecordCount();
        manager.racpCallback.onDataReceived(null, new Data(new byte[] {5, 0, 1, 0}));
        manager.measurementCallback.onDataReceived(null, measurement(1, 3, 8, 65));
        idle();
        manager.racpCallback.onDataReceived(null, new Data(new byte[] {6, 0, 1, 8}));

        assertNull(EntryStore.getInstance(app).getEntryAtTime(time(3, 8)));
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
