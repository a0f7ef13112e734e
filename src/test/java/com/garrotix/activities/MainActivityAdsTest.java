package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import api.ApiClient;
import api.DiarySync;
import app.insulin.PreferenceHelper;
import com.garrotix.ImportWaits;
import com.garrotix.StartApp;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AppServer;

/**
 * The dashboard's account check asks the ad service for an interstitial on the free plan, and not
 * for an account the server marks as without ads.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityAdsTest {
    private AppServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void adAskedForOnFreePlanOnly() throws Exception {
        StartApp.prepareDevice();
        Context app = RuntimeEnvironment.getApplication();
        server = AppServer.start();
        server.pointAppAt(app);
        PreferenceHelper.initialize(app, true);
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DISCLAIMER_ACCEPTED", true)
                .putBoolean("PREFS_WIZARD_COMPLETED", true).putInt("PREVIOUS_VERSION", version).commit();
        server.addPlan("{\"plan_id\":1,\"type\":\"free\",\"display\":true}", null);
        new ApiClient(app).postJson("/user/profile/register", "{\"username\":\"anna\",\"password\":\"secret1\"}");
        new ApiClient(app).postJson("/user/profile/register", "{\"username\":\"bob\",\"password\":\"secret2\"}");
        // The server's no-ads flag (ServerUser.FLAGS_NOADS) on bob's account.
        server.user("bob").addProperty("flags", 1);
        InterstitialAd.requests.clear();

        new DiarySync(app).login("bob", "secret2", null, null);
        openDashboard();
        assertEquals(0, InterstitialAd.requests.size());

        new DiarySync(app).login("anna", "secret1", null, null);
        openDashboard();
        assertEquals(1, InterstitialAd.requests.size());
    }

    /** Opens the dashboard from the launcher and waits until its account check has ended. */
    private void openDashboard() throws Exception {
        int checks = server.requests("/user/subscription/get_plan_features").size();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        StartApp.settle(splash);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, next).setup();
        ImportWaits.waitFor(() -> server.requests("/user/subscription/get_plan_features").size() != checks, 450);
        assertTrue(server.requests("/user/subscription/get_plan_features").size() > checks);
        ImportWaits.settle(20);
    }
}
