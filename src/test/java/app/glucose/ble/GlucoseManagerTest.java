package app.glucose.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Looper;

import com.garrotix.StartApp;
import com.garrotix.comm.dto.ble.BLEDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import app.database.EntryStore;
import app.database.LogEntry;
import app.insulin.PreferenceHelper;
import no.nordicsemi.android.ble.data.Data;

/**
 * Glucose meter: the stored records a stand-in meter sends after the record access point's
 * count request become diary entries once each, when the meter reports the transfer done.
 */
@RunWith(RobolectricTestRunner.class)
public class GlucoseManagerTest {

    /** A measurement in mol/L with type and location: sequence, time, value in mmol/L times 10. */
    private static Data measurement(int sequence, int day, int hour, int tenthsMmol) {
        int sfloat = 0xC000 | tenthsMmol;
        return new Data(new byte[] {0x06, (byte) sequence, 0, (byte) 0xEA, 0x07, 12, (byte) day, (byte) hour, 0, 0, (byte) sfloat, (byte) (sfloat >> 8), 0x11});
    }

    private static long time(int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2026, Calendar.DECEMBER, day, hour, 0, 0);
        return calendar.getTimeInMillis();
    }

    /** The stand-in meter answers the count request, sends its records, then reports success. */
    private static void transfer(GlucoseManager manager) {
        manager.requestRecordCount();
        manager.racpCallback.onDataReceived(null, new Data(new byte[] {5, 0, 2, 0}));
        manager.measurementCallback.onDataReceived(null, measurement(1, 1, 8, 65));
        manager.measurementCallback.onDataReceived(null, measurement(2, 2, 13, 92));
        shadowOf(Looper.getMainLooper()).idle();
        manager.racpCallback.onDataReceived(null, new Data(new byte[] {6, 0, 1, 1}));
    }

    @Test
    public void storedRecordsBecomeEntriesOnce() throws Exception {
        StartApp.prepareDevice();
        Context app = RuntimeEnvironment.getApplication();
        PreferenceHelper.initialize(app, true);
        GlucoseManager manager = new GlucoseManager(app, new BLEDevice(1, "Contour7830H", "00:11:22:33:44:55", 1));
        manager.racpCharacteristic = new BluetoothGattCharacteristic(GlucoseManager.RACP_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_WRITE);

        transfer(manager);
        EntryStore store = EntryStore.getInstance(app);
        LogEntry first = store.getEntryAtTime(time(1, 8));
        assertNotNull(first);
        assertEquals(6.5f, first.glucose, 0.01f);
        assertEquals(9.2f, store.getEntryAtTime(time(2, 13)).glucose, 0.01f);

        // the same records sent again are already stored: no second entry
        transfer(manager);
        assertEquals(0, manager.getRecords().size());
    }
}
