package com.garrotix.activities;

import static app.glucose.ble.DeviceTestSetup.nfcTag;
import static app.glucose.ble.DeviceTestSetup.prepareNfcPhone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * Libre by NFC from any screen: with the setting on, an open screen routes a discovered tag to the
 * NFC screen, which starts the scan.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BaseActivityNfcTest.CountingTag.class)
public class BaseActivityNfcTest {

    /** Stand-in sensor that counts the reads it answers. */
    @Implements(NfcV.class)
    public static class CountingTag extends ShadowBasicTagTechnology {
        static volatile int reads;

        @Implementation
        protected byte[] transceive(byte[] command) {
            reads++;
            return new byte[28];
        }
    }

    @Test
    public void tagFoundOnOpenScreenReachesScan() throws Exception {
        prepareNfcPhone();
        CGMActivity screen = Robolectric.buildActivity(CGMActivity.class).setup().get();
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(screen));
        assertSame(screen, nfc.getEnabledActivity());

        // the system hands the tag to the screen's dispatch intent
        Tag tag = nfcTag();
        nfc.getIntent().send(screen, 0, new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        Intent dispatched = shadowOf(screen).getNextStartedActivity();
        while (!dispatched.getComponent().getClassName().equals(NFCConnectionActivity.class.getName())) {
            dispatched = shadowOf(screen).getNextStartedActivity();
        }
        assertEquals(NfcAdapter.ACTION_TECH_DISCOVERED, dispatched.getAction());

        Robolectric.buildActivity(NFCConnectionActivity.class, dispatched).setup();
        for (int i = 0; i < 50 && CountingTag.reads == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(CountingTag.reads > 0);
    }
}
