package com.garrotix.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrotix.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * CGM settings: a tap on an option stores the whole screen's choices.
 */
@RunWith(RobolectricTestRunner.class)
public class CGMActivityTest {

    @Test
    public void tappedOptionsAreStored() throws Exception {
        StartApp.prepareDevice();
        CGMActivity activity = Robolectric.buildActivity(CGMActivity.class).setup().get();
        activity.highAlarmButton.performClick();
        activity.cgmNotificationButton.performClick();

        SharedPreferences prefs = activity.getSharedPreferences("CGM_PREFS", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("CGM_PREF_ENABLE_HIGH_ALARM", true));
        assertTrue(prefs.getBoolean("CGM_PREF_ENABLE_LOW_ALARM", false));
        assertFalse(prefs.getBoolean("CGM_PREF_ENABLE_CGM_NOTIFICATION", true));
        // without CGM notifications the persistent notification can't be chosen
        assertFalse(activity.persistentNotificationButton.isEnabled());
    }
}
