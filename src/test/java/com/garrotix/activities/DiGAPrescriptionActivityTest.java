package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import api.ApiClient;
import api.DiarySync;
import app.insulin.PreferenceHelper;
import com.garrotix.ImportWaits;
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
 * A signed-in user enters a prescription code: one the stand-in doesn't hold shows the server's
 * error and is not kept; one it holds is stored with the profile and closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DiGAPrescriptionActivityTest {
    private AppServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void heldCodeIsAcceptedWrongCodeShowsError() throws Exception {
        StartApp.prepareDevice();
        Context app = RuntimeEnvironment.getApplication();
        server = AppServer.start();
        server.pointAppAt(app);
        PreferenceHelper.initialize(app, true);
        server.addPrescriptionCode("AB12CD34EF56GH78");
        new ApiClient(app).postJson("/user/profile/register", "{\"username\":\"anna\",\"password\":\"secret1\"}");
        new DiarySync(app).login("anna", "secret1", null, null);

        Intent intent = new Intent().putExtra("update_code", true);
        DiGAPrescriptionActivity screen = Robolectric.buildActivity(DiGAPrescriptionActivity.class, intent).setup().get();
        screen.codeEditText.setText("ZZ99ZZ99ZZ99ZZ99");
        screen.actionLink.performClick();
        ImportWaits.waitFor(() -> dialogText().equals("The prescription code is not valid"), 100);
        assertEquals("The prescription code is not valid", dialogText());
        assertNull(server.user("anna").get("externalCode"));
        assertFalse(screen.isFinishing());

        screen.codeEditText.setText("ab12cd34ef56gh78");
        screen.actionLink.performClick();
        ImportWaits.waitFor(() -> screen.isFinishing(), 450);
        assertEquals("AB12CD34EF56GH78", server.user("anna").get("externalCode").getAsString());
        assertTrue(screen.isFinishing());
    }

    private static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = dialog != null ? dialog.findViewById(android.R.id.message) : null;
        return message != null ? message.getText().toString() : "";
    }
}
