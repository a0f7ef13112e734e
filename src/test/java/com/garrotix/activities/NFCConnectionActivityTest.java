package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.garrotix.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.shadows.ShadowNfcAdapter;

import cgm.CgmHelper;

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

    private static void putCrc(byte[] data, int start, int end) {
        int crc = CgmHelper.crc16(data, start + 2, end);
        data[start] = (byte) crc;
        data[start + 1] = (byte) (crc >> 8);
    }

    @Test
    public void tagMemoryBecomesReadingsWithTrend() throws Exception {
        StartApp.prepareDevice();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("PREF_ENABLE_LIBRE_NFC", true).commit();
        byte[] memory = StandInSensorTag.memory;
        memory[4] = 3;
        memory[26] = 16;
        // a minute apart, rising 10 raw units a minute: newest (index 15) 1150, oldest 1000
        for (int index = 0; index < 16; index++) {
            int raw = 1000 + index * 10;
            memory[28 + index * 6] = (byte) raw;
            memory[29 + index * 6] = (byte) (raw >> 8);
        }
        memory[316] = (byte) 0xE8;
        memory[317] = 0x03;
        putCrc(memory, 0, 24);
        putCrc(memory, 24, 320);
        putCrc(memory, 320, 344);

        Tag tag = Tag.createMockTag(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, new int[] {5}, new Bundle[] {new Bundle()}, 0L);
        Intent discovered = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
        NFCConnectionActivity activity = Robolectric.buildActivity(NFCConnectionActivity.class, discovered).setup().get();
        for (int i = 0; i < 100 && activity.scanning; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        assertEquals(16, activity.scanResult);
        float trend = activity.getSharedPreferences("CGM_PREFS", 0).getFloat("CGM_PREF_LAST_TREND", 0f);
        assertEquals(150 / 8.5f / 18.018f / 15f, trend, 0.001f);
        assertTrue(activity.glucoseText.getText().toString().matches("[0-9.]+"));
    }
}
