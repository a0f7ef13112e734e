package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import api.ApiClient;
import api.DiarySync;
import app.database.EntryStore;
import app.insulin.PreferenceHelper;
import com.garrotix.StartApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.AppServer;

/**
 * A family profile the account holds at the stand-in comes with the login, gets its own login on
 * the sub-account screen and is switched to.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateSubAccountActivityTest {
    private AppServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void familyProfileGetsLoginAndIsSwitchedTo() throws Exception {
        StartApp.prepareDevice();
        Context app = RuntimeEnvironment.getApplication();
        server = AppServer.start();
        server.pointAppAt(app);
        PreferenceHelper.initialize(app, true);
        new ApiClient(app).postJson("/user/profile/register", "{\"username\":\"anna\",\"password\":\"secret1\"}");
        int ben = server.addFamilyProfile("anna", "{\"firstname\":\"Ben\",\"lastname\":\"Berg\"}");
        new DiarySync(app).login("anna", "secret1", null, null);
        assertNotNull(EntryStore.getInstance(app).getProfile(ben));

        Intent intent = new Intent().putExtra("sub_user_id", ben);
        CreateSubAccountActivity screen = Robolectric.buildActivity(CreateSubAccountActivity.class, intent).setup().get();
        screen.usernameEditText.setText("ben");
        screen.emailEditText.setText("secret2");
        screen.phoneEditText.setText("secret2");
        screen.saveButton.performClick();
        for (int i = 0; i < 100 && (ShadowAlertDialog.getLatestAlertDialog() == null || ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); i++) {
            idle();
        }
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ben, server.user("ben").get("user_id").getAsInt());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && PreferenceHelper.getCurrentUserId() != ben; i++) {
            idle();
        }
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertEquals(String.valueOf(message != null ? message.getText() : null), ben, PreferenceHelper.getCurrentUserId());
        assertEquals(1, server.requests("/user/authentication/switch_profile").size());
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
    }
}
