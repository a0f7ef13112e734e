package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import api.ApiClient;
import api.DiarySync;
import app.insulin.PreferenceHelper;
import com.garrotix.StartApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

/**
 * The subscriptions screen of a user on the stand-in's free plan: with no store on the device the
 * payment service can't be reached, the user stays on the free plan and its status shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsActivityTest {
    private AppServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void freePlanShowsFreeStatusAndStoreIsUnavailable() throws Exception {
        StartApp.prepareDevice();
        Context app = RuntimeEnvironment.getApplication();
        server = AppServer.start();
        server.pointAppAt(app);
        PreferenceHelper.initialize(app, true);
        server.addPlan("{\"plan_id\":1,\"type\":\"free\",\"display\":true,\"google_external_id\":\"basic\"}", null);
        server.addPlan("{\"plan_id\":2,\"type\":\"paid\",\"display\":true,\"google_external_id\":\"premium_monthly\",\"duration_months\":1}", null);
        new ApiClient(app).postJson("/user/profile/register", "{\"username\":\"anna\",\"password\":\"secret1\"}");
        new DiarySync(app).login("anna", "secret1", null, null);

        SubscriptionsActivity screen = Robolectric.buildActivity(SubscriptionsActivity.class).setup().get();
        for (int i = 0; i < 450 && screen.progressBar.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals("Cannot bind to payment service!", ShadowToast.getTextOfLatestToast());
        assertEquals("free", screen.subscriptionManager.subscription.plan.type);
        assertEquals(screen.getString(2131887978), screen.descriptionText.getText().toString());
        assertEquals(View.VISIBLE, screen.contentLayout.getVisibility());
        assertEquals(View.GONE, screen.helpText.getVisibility());
        assertFalse(server.requests("/user/subscription/get_active_subscription").isEmpty());
    }
}
