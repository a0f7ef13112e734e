package app.glucose.ble;

import static app.glucose.ble.DeviceTestSetup.idle;
import static app.glucose.ble.DeviceTestSetup.measurement;
import static app.glucose.ble.DeviceTestSetup.meter;
import static app.glucose.ble.DeviceTestSetup.prepareApp;
import static app.glucose.ble.DeviceTestSetup.time;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.database.EntryStore;
import app.database.LogEntry;
import no.nordicsemi.android.ble.data.Data;

/**
 * Glucose meter: the stored records a stand-in meter sends after the record access point's
 * count request become diary entries once each, when the meter reports the transfer done.
 */
@RunWith(RobolectricTestRunner.class)
public class GlucoseManagerTest {

    /** The stand-in meter answers the count request, sends its records, then reports success. */
    private static void transfer(GlucoseManager manager) {
        manager.requestRecordCount();
        manager.racpCallback.onDataReceived(null, new Data(new byte[] {5, 0, 2, 0}));
        manager.measurementCallback.onDataReceived(null, measurement(1, 1, 8, 65));
        manager.measurementCallback.onDataReceived(null, measurement(2, 2, 13, 92));
        idle();
        manager.racpCallback.onDataReceived(null, new Data(new byte[] {6, 0, 1, 1}));
    }

    @Test
    public void storedRecordsBecomeEntriesOnce() throws Exception {
        Context app = prepareApp();
        GlucoseManager manager = meter(app);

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
