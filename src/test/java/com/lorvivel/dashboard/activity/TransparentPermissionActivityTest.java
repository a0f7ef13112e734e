package com.lorvivel.dashboard.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.lorvivel.core.data.foreground.ForegroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The SDK's state alert screen: the location alert asks for the permission and reports its grant
 * to the SDK's foreground service; the sensor alert opens the sensor's settings and closes once
 * the user comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class TransparentPermissionActivityTest {

    private static Activity start(int alert, int info) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransparentPermissionActivity.class)
                .putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT", alert)
                .putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", info);
        return Robolectric.buildActivity(TransparentPermissionActivity.class, intent).setup().get();
    }

    @Test
    public void locationAlertRequestsPermissionAndReportsGrant() {
        Application app = RuntimeEnvironment.getApplication();
        Activity screen = start(1, -1);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), service.getComponent().getClassName());
        assertEquals("com.lorvivel.ACTION_LOC_PERMISSION_GRANTED", service.getAction());
        SharedPreferences sdkPrefs = app.getSharedPreferences("lorvivel_preferences", 0);
        assertFalse(sdkPrefs.getBoolean("SHOULD_DISPLAY_PERMISSION_LOCATION_DIALOG", true));
        assertTrue(sdkPrefs.getBoolean("permission_handled", false));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sensorAlertOpensSettingsUntilUserReturns() {
        Activity screen = start(2, 1);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.intent.getAction());
        assertFalse(screen.isFinishing());

        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
    }
}
