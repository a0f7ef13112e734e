package com.garrotix.activities;

import static app.glucose.ble.DeviceTestSetup.idle;
import static app.glucose.ble.DeviceTestSetup.libreMemory;
import static app.glucose.ble.DeviceTestSetup.nfcTag;
import static app.glucose.ble.DeviceTestSetup.prepareNfcPhone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;

import com.garrotix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

/**
 * Libre by NFC: a tag's memory, read three blocks at a time, becomes sensor readings with their
 * trend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NFCConnectionActivityTest.StandInSensorTag.class)
public class NFCConnectionActivityTest {

    /** Stand-in Libre sensor: answers each three-block read with the blocks of its memory. */
    @Implements(NfcV.class)
    public static class StandInSensorTag extends ShadowBasicTagTechnology {
        static final byte[] memory = new byte[360];

        @Implementation
        protected byte[] transceive(byte[] command) {
            byte[] response = new byte[28];
            for (int part = 0; part < 3; part++) {
                System.arraycopy(memory, ((command[10] & 0xFF) + part) * 8, response, part * 9 + 2, 8);
            }
            return response;
        }
    }

    @Test
    public void tagMemoryBecomesReadingsWithTrend() throws Exception {
        NFCConnectionActivity activity = scan(10);

        assertEquals(16, activity.scanResult);
        float trend = activity.getSharedPreferences("CGM_PREFS", 0).getFloat("CGM_PREF_LAST_TREND", 0f);
        assertEquals(150 / 8.5f / 18.018f / 15f, trend, 0.001f);
        assertTrue(activity.glucoseText.getText().toString().matches("[0-9.]+"));
    }

    @Test
    public void steadySensorShowsTheFlatArrow() throws Exception {
        NFCConnectionActivity activity = scan(0);

        assertEquals(16, activity.scanResult);
        assertEquals(R.drawable.ic_fluent_arrow_curve_right_16_regular, shadowOf(activity.trendArrow.getDrawable()).getCreatedFromResId());
    }

    /** Scans a sensor whose readings rise that many raw units a minute, until the scan ends. */
    private static NFCConnectionActivity scan(int rise) throws Exception {
        prepareNfcPhone();
        libreMemory(StandInSensorTag.memory, rise);

        Tag tag = nfcTag();
        Intent discovered = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
        NFCConnectionActivity activity = Robolectric.buildActivity(NFCConnectionActivity.class, discovered).setup().get();
        for (int i = 0; i < 100 && activity.scanning; i++) {
            idle();
            Thread.sleep(100);
        }
        return activity;
    }
}
