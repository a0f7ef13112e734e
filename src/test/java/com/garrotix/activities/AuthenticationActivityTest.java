package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.garrotix.R;
import com.garrotix.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Another app asks for access to the diary: allowing returns an access token that the app keeps,
 * refusing returns nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationActivityTest {

    @Test
    public void allowReturnsTokenRefuseReturnsNothing() {
        StartApp.prepareDevice();
        AuthenticationActivity allowed = request();
        allowed.findViewById(R.id.authorize_yes).performClick();
        Intent result = shadowOf(allowed).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(allowed).getResultCode());
        assertEquals("granted", result.getStringExtra("result"));
        assertTrue(result.getBooleanExtra("pushDataPermission", false));
        assertEquals(result.getStringExtra("accessToken"), allowed.getSharedPreferences("EXTERNAL_APPS_ACCESS_PREFS", 0)
                .getString("EXTERNAL_ACCESS_TOKEN.org.example.pump", null));

        AuthenticationActivity refused = request();
        refused.findViewById(R.id.authorize_no).performClick();
        Intent refusal = shadowOf(refused).getResultIntent();
        assertEquals("rejected", refusal.getStringExtra("result"));
        assertNull(refusal.getStringExtra("accessToken"));
        assertNull(refused.getSharedPreferences("EXTERNAL_APPS_ACCESS_PREFS", 0).getString("EXTERNAL_ACCESS_TOKEN.org.example.pump", null));
    }

    private static AuthenticationActivity request() {
        Intent intent = new Intent().putExtra("pushDataPermissionRequest", true);
        ActivityController<AuthenticationActivity> controller = Robolectric.buildActivity(AuthenticationActivity.class, intent);
        shadowOf(controller.get()).setCallingPackage("org.example.pump");
        return controller.setup().get();
    }
}
