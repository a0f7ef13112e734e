package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import api.ApiClient;
import app.database.EntryStore;
import app.insulin.PreferenceHelper;
import com.garrotix.R;
import com.garrotix.StartApp;
import com.garrotix.comm.CredentialsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.AppServer;

/**
 * Signing in at the app server's stand-in: a wrong password shows the server's message and leaves
 * the user logged out; the right one logs in and brings the profile into the app.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private AppServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void wrongPasswordShowsServerMessageThenLoginBringsProfile() throws Exception {
        StartApp.prepareDevice();
        Context app = RuntimeEnvironment.getApplication();
        server = AppServer.start();
        server.pointAppAt(app);
        new ApiClient(app).postJson("/user/profile/register",
                "{\"username\":\"anna\",\"password\":\"secret1\",\"email\":\"anna@example.org\",\"firstname\":\"Anna\",\"lastname\":\"Berg\"}");
        int userId = server.user("anna").get("user_id").getAsInt();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.usernameField.setText("anna");
        login.passwordField.setText("wrong");
        login.findViewById(R.id.btnFacebookLogin).performClick();
        for (int i = 0; i < 100 && !showsMessage("Wrong username or password"); i++) {
            waitALittle();
        }
        assertTrue(showsMessage("Wrong username or password"));
        assertFalse(CredentialsManager.loggedIn);

        login.passwordField.setText("secret1");
        login.findViewById(R.id.btnFacebookLogin).performClick();
        StartApp.settle(login);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertNotNull(String.valueOf(ShadowAlertDialog.getLatestAlertDialog() != null
                ? ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText() : null), next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(CredentialsManager.loggedIn);
        assertEquals(userId, PreferenceHelper.getCurrentUserId());
        assertEquals("Anna", EntryStore.getInstance(app).getProfile(userId).user.firstname);
    }

    private static boolean showsMessage(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null) {
            return false;
        }
        TextView text = dialog.findViewById(android.R.id.message);
        return text != null && text.getText().toString().contains(message);
    }

    private static void waitALittle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
    }
}
