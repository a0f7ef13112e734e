package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrotix.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The manage-data screen opens and shows its data sources and switches.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageDataActivityTest {

    @Test
    public void opensWithSourcesAndSwitches() throws Exception {
        StartApp.prepareDevice();
        ManageDataActivity activity = Robolectric.buildActivity(ManageDataActivity.class).setup().get();
        StartApp.settle(activity);
        assertEquals("Nightscout", activity.nightscoutButton.syncButton.getText());
        assertEquals("Fitbit", activity.fitbitButton.syncButton.getText());
        assertEquals("Libre NFC", activity.libreNfcButton.getText());
        assertTrue(!activity.nightscoutButton.isActivated());
    }
}
