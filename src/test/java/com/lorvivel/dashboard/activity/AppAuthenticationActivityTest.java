package com.lorvivel.dashboard.activity;

import static com.garrotix.ImportWaits.waitFor;
import static com.lorvivel.dashboard.activity.AppAuthenticationHelper.connectedAssistant;
import static com.lorvivel.dashboard.activity.AppAuthenticationHelper.runCommand;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garrotix.R;
import com.garrotix.StartApp;
import com.lorvivel.wtf.AppCredentialStore;
import com.lorvivel.wtf.ConfirmPhoneFragment;
import com.lorvivel.wtf.PermissionsFragment;
import com.lorvivel.wtf.PhoneFragment;
import com.lorvivel.wtf.PreferenceStore;

import lorvivel.LorvivelServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's sign-in screen, started by its intent: it lists the app's permissions, the approved
 * screen sends the phone number through the SDK's command service, which the server texts a code
 * to; the confirmation screen verifies the code, the app is approved for the signed-in user and
 * the screen hands back the app's token once the command service has announced the app's events.
 */
@RunWith(RobolectricTestRunner.class)
public class AppAuthenticationActivityTest {
    private LorvivelServer server;

    @After
    public void stopServer() throws Exception {
        server.stop();
        System.clearProperty("lorvivel.url");
    }

    @Test
    public void signsInByPhoneThroughTheCommandService() throws Exception {
        StartApp.prepareDevice();
        Application app = RuntimeEnvironment.getApplication();
        server = new LorvivelServer();
        // The assistant is connected: the SDK keeps its app's credentials and its anonymous user's token.
        JSONObject anonymous = connectedAssistant(app, server);
        new AppCredentialStore().store(app, "garrotix-app", 2);
        new AppCredentialStore().store(app, "app-secret", 3);
        PreferenceStore store = PreferenceStore.getInstance(app);

        Intent intent = new Intent(app, AppAuthenticationActivity.class)
                .putExtra("com.lorvivel.android.EXTRA_APP_ID", "garrotix-app")
                .putExtra("com.lorvivel.android.EXTRA_APP_SECRET", "app-secret")
                .putExtra("com.lorvivel.android.EXTRA_APP_HASH_KEY", "app-hash")
                .putExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER", "+15550100");
        AppAuthenticationActivity screen = Robolectric.buildActivity(AppAuthenticationActivity.class, intent).setup().get();
        waitFor(() -> screen.authorizedApp != null);
        ((PermissionsFragment) screen.fragmentManager.findFragmentById(R.id.login_activity_fragments_container))
                .permissionsView.approveLayout.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PhoneFragment phone = (PhoneFragment) screen.fragmentManager.findFragmentById(R.id.login_activity_fragments_container);
        phone.phoneInput.setText("+15550123");
        phone.send.performClick();
        runCommand(app, 1);
        waitFor(() -> screen.fragmentManager.findFragmentById(R.id.login_activity_fragments_container) instanceof ConfirmPhoneFragment);
        assertEquals("+15550123", server.pushes.get(0).get("to"));
        String code = server.pushes.get(0).get("pushData").replaceAll("[^0-9]", "");

        ConfirmPhoneFragment confirm = (ConfirmPhoneFragment) screen.fragmentManager.findFragmentById(R.id.login_activity_fragments_container);
        confirm.codeInput.setText(code);
        confirm.verifyButton.performClick();
        runCommand(app, 2);
        waitFor(() -> "garrotix-app".equals(store.preferences.getString("SESSION_APP_ID", null)));
        assertTrue(server.pushes.isEmpty());
        assertEquals(anonymous.getString("userId"), store.getLorvivelUserId());

        runCommand(app, 51);
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        String token = shadowOf(screen).getResultIntent().getStringExtra("com.lorvivel.android.EXTRA_TOKEN");
        assertEquals(store.getAccessToken(), token);
        assertNotEquals(anonymous.getString("accessToken"), token);
    }
}
