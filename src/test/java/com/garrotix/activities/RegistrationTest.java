package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.insulin.PreferenceHelper;
import com.garrotix.StartApp;
import com.garrotix.comm.CredentialsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import server.AppServer;

/**
 * Registering on the profile screen: the account is created at the stand-in, the e-mailed code is
 * entered, and the new user is logged in and sent to the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private AppServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void registeredUserEntersMailedCodeAndIsLoggedIn() throws Exception {
        StartApp.prepareDevice();
        Context app = RuntimeEnvironment.getApplication();
        server = AppServer.start();
        server.pointAppAt(app);
        PreferenceHelper.initialize(app, true);

        Intent intent = new Intent().putExtra("new_registry", true);
        EditProfileActivity screen = Robolectric.buildActivity(EditProfileActivity.class, intent).setup().get();
        screen.usernameEdit.setText("carl");
        screen.firstNameEdit.setText("Carl");
        screen.emailEdit.setText("carl@example.org");
        screen.addressEdit.setText("secret123");
        screen.phoneEdit.setText("secret123");
        screen.actionText.performClick();
        for (int i = 0; i < 100 && (ShadowAlertDialog.getLatestAlertDialog() == null || ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); i++) {
            idle();
        }
        AlertDialog codeDialog = ShadowAlertDialog.getLatestAlertDialog();
        StringBuilder shown = new StringBuilder();
        texts(codeDialog.getWindow().getDecorView(), shown);
        findEditText(codeDialog.getWindow().getDecorView()).setText(server.mailedCodes.get("carl"));
        codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.settle(screen);

        Intent next = shadowOf(screen).getNextStartedActivity();
        StringBuilder sent = new StringBuilder(shown).append(handledErrors());
        texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), sent);
        for (String[] request : server.received) {
            sent.append(request[1]).append('\n');
        }
        assertNotNull(sent.toString(), next);
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(CredentialsManager.loggedIn);
        assertEquals(server.user("carl").get("user_id").getAsInt(), PreferenceHelper.getCurrentUserId());
        assertTrue(server.user("carl").get("email_verified").getAsBoolean());
    }

    private static void texts(View view, StringBuilder sb) {
        if (view instanceof android.widget.TextView) {
            sb.append(((android.widget.TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The stack traces of the errors ApiClient handled, for failure messages. */
    private static String handledErrors() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ApiClient")) {
            sb.append(android.util.Log.getStackTraceString(item.throwable));
        }
        return sb.toString();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
    }
}
