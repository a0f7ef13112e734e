package com.lorvivel.dashboard.activity;

import static com.garrotix.ImportWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import com.garrotix.StartApp;
import com.lorvivel.resources.authentication.AnonymousAuthenticateCallBack;
import com.lorvivel.resources.authentication.AnonymousAuthenticateData;
import com.lorvivel.sdk.object.AnonymousAuthenticationRequest;
import com.lorvivel.sdk.object.EventDefinition;
import com.lorvivel.standalonesdk.service.LorvivelApiClient;
import com.lorvivel.wtf.PreferenceStore;


import lorvivel.LorvivelServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The SDK's simulation screen lists its events; tapping one has the SDK's server simulate it for
 * the signed-in user, who is subscribed to it, and the screen tells the outcome.
 */
@RunWith(RobolectricTestRunner.class)
public class EventSimulationActivityTest {
    private LorvivelServer lorvivel;

    @After
    public void stopServer() throws Exception {
        lorvivel.stop();
        System.clearProperty("lorvivel.url");
    }


    @Test
    public void tappingAnEventSimulatesIt() throws Exception {
        StartApp.prepareDevice();
        Application app = RuntimeEnvironment.getApplication();
        lorvivel = new LorvivelServer();
        lorvivel.addApp("garrotix-app", "app-secret");
        System.setProperty("lorvivel.url", lorvivel.url());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LorvivelApiClient client = LorvivelApiClient.getClient(app, "garrotix-app", "app-secret");
        client.authenticate(new AnonymousAuthenticationRequest("push-1"), new AnonymousAuthenticateCallBack() {
            @Override
            public void onSuccess(AnonymousAuthenticateData data) {
            }

            @Override
            public void onFailure(int errorCode) {
                fail("authentication failed: " + errorCode);
            }
        });
        waitFor(() -> PreferenceStore.getInstance(app).isAuthorized());
        client.subscribeToEvent("userLeftHome", "leaving-1", null);
        waitFor(() -> lorvivel.subscriptions.values().stream().anyMatch(s -> s.containsKey("leaving-1")));

        EventSimulationActivity screen = Robolectric.buildActivity(EventSimulationActivity.class).setup().get();
        int position = -1;
        for (int i = 0; i < screen.listView.getCount(); i++) {
            if ("Left home".equals(((EventDefinition) screen.listView.getItemAtPosition(i)).toString())) {
                position = i;
            }
        }
        screen.listView.performItemClick(null, position, position);
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals(1, lorvivel.events.size());
        assertEquals("userLeftHome", lorvivel.events.get(0).getJSONObject("event").getString("name"));
        assertEquals("leaving-1", lorvivel.events.get(0).getString("identifier"));
        assertEquals("Event userLeftHome simulated", ShadowToast.getTextOfLatestToast());
    }
}
