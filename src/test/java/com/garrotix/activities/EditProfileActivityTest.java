package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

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

import server.AppServer;

/**
 * A signed-in user edits the profile: the new name reaches the stand-in and the screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityTest {
    private AppServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void editedNameReachesServer() throws Exception {
        StartApp.prepareDevice();
        Context app = RuntimeEnvironment.getApplication();
        server = AppServer.start();
        server.pointAppAt(app);
        PreferenceHelper.initialize(app, true);
        new ApiClient(app).postJson("/user/profile/register",
                "{\"username\":\"anna\",\"password\":\"secret1\",\"email\":\"anna@example.org\",\"firstname\":\"Anna\"}");
        new DiarySync(app).login("anna", "secret1", null, null);

        EditProfileActivity screen = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        assertEquals("anna", screen.usernameEdit.getText().toString());
        screen.firstNameEdit.setText("Annika");
        screen.actionText.performClick();
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals("Annika", server.user("anna").get("firstname").getAsString());
        assertTrue(screen.isFinishing());
    }
}
