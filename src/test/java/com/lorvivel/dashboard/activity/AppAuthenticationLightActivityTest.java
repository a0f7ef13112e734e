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
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import com.garrotix.StartApp;
import com.lorvivel.wtf.PreferenceStore;

import java.util.Map;

import lorvivel.LorvivelServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's phone sign-in screen, started by its intent: it fetches the app and its permissions
 * from the SDK's server, sends the typed phone number, which the server texts a code to, and signs
 * the connected user in with that code; a wrong code shows the server's error.
 */
@RunWith(RobolectricTestRunner.class)
public class AppAuthenticationLightActivityTest {
    private LorvivelServer server;

    @After
    public void stopServer() throws Exception {
        server.stop();
        System.clearProperty("lorvivel.url");
    }


    @Test
    public void signsInByPhoneAndTextedCode() throws Exception {
        StartApp.prepareDevice();
        Application app = RuntimeEnvironment.getApplication();
        server = new LorvivelServer();
        // The assistant is connected: the SDK holds its anonymous user's access token.
        JSONObject anonymous = connectedAssistant(app, server);
        PreferenceStore store = PreferenceStore.getInstance(app);

        Intent intent = new Intent(app, AppAuthenticationLightActivity.class)
                .putExtra("com.lorvivel.android.EXTRA_APP_ID", "garrotix-app")
                .putExtra("com.lorvivel.android.EXTRA_APP_SECRET", "app-secret")
                .putExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER", "");
        AppAuthenticationLightActivity screen = Robolectric.buildActivity(AppAuthenticationLightActivity.class, intent).setup().get();
        Button positive = screen.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(positive::isEnabled);
        screen.phoneNumberField.setText("+15550123");
        positive.performClick();
        waitFor(() -> !server.pushes.isEmpty() && screen.verificationToken != null && positive.isEnabled());
        Map<String, String> sms = server.pushes.get(0);
        assertEquals("+15550123", sms.get("to"));
        String code = sms.get("pushData").replaceAll("[^0-9]", "");

        screen.phoneNumberField.setText(code.equals("0000") ? "1111" : "0000");
        positive.performClick();
        waitFor(() -> screen.phoneInputLayout.getError() != null);
        assertEquals("Wrong code", screen.phoneInputLayout.getError().toString());

        screen.phoneNumberField.setText(code);
        positive.performClick();
        waitFor(() -> anonymous.optString("userId").equals(store.getLorvivelUserId()));
        assertNotEquals(anonymous.getString("accessToken"), store.getAccessToken());
        assertEquals("garrotix-app", store.preferences.getString("SESSION_APP_ID", null));
        assertTrue(server.pushes.isEmpty());

        // The SDK's command service announces this app's event definitions done (command 51): the
        // screen hands back the token.
        runCommand(app, 51);
        waitFor(screen::isFinishing);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(store.getAccessToken(), shadowOf(screen).getResultIntent().getStringExtra("com.lorvivel.android.EXTRA_TOKEN"));
    }
}
