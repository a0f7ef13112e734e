package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import api.ApiClient;
import api.DiarySync;
import app.database.EntryStore;
import app.database.LogEntry;
import app.insulin.PreferenceHelper;
import app.ui.ImageTextRow;
import com.garrotix.ImportWaits;
import com.garrotix.StartApp;
import com.garrotix.comm.dto.ServerSettings;
import com.garrotix.comm.dto.UserProfile;
import com.garrotix.receivers.TestWork;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.AppServer;

/**
 * A family profile of the account, listed on the profile screen, gets its own login on the
 * sub-account screen and is switched to: its diary holds its own entry, not the parent's.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateSubAccountActivityTest {
    private AppServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void subAccountCreatedFromProfileScreenHasItsOwnDiary() throws Exception {
        StartApp.prepareDevice();
        Context app = RuntimeEnvironment.getApplication();
        server = AppServer.start();
        server.pointAppAt(app);
        PreferenceHelper.initialize(app, true);
        TestWork.startWorkManager(app);
        // Registered from a new device, as the profile screen does: with the device's settings.
        UserProfile device = new UserProfile();
        device.settings = new ServerSettings();
        device.initializeFromDevicePreferences(app, true);
        new ApiClient(app).postJson("/user/profile/register", "{\"username\":\"anna\",\"password\":\"secret1\",\"settings\":"
                + new Gson().toJson(device.settings) + "}");
        int ben = server.addFamilyProfile("anna", "{\"firstname\":\"Ben\",\"lastname\":\"Berg\"}");
        LogEntry bens = new LogEntry(System.currentTimeMillis() - 3600000L);
        bens.entryId = 515151L;
        bens.glucose = 8.25f;
        server.addEntry(ben, bens);
        new DiarySync(app).login("anna", "secret1", null, null);
        LogEntry annas = new LogEntry(System.currentTimeMillis());
        annas.glucose = 5.5f;
        EntryStore.getInstance(app).saveEntry(annas);

        ProfileActivity profiles = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ImageTextRow benRow = null;
        for (int i = 0; i < 450 && benRow == null; i++) {
            ImportWaits.settle(1);
            for (int child = 0; child < profiles.profileList.getChildCount(); child++) {
                Object tag = profiles.profileList.getChildAt(child).getTag();
                if (tag instanceof UserProfile && ((UserProfile) tag).getUserId() == ben) {
                    benRow = (ImageTextRow) profiles.profileList.getChildAt(child);
                }
            }
        }
        benRow.container.performClick();
        Intent intent = shadowOf(profiles).getNextStartedActivity();
        CreateSubAccountActivity screen = Robolectric.buildActivity(CreateSubAccountActivity.class, intent).setup().get();
        screen.usernameEditText.setText("ben");
        screen.emailEditText.setText("secret2");
        screen.phoneEditText.setText("secret2");
        screen.saveButton.performClick();
        ImportWaits.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 100);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ben, server.user("ben").get("user_id").getAsInt());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ImportWaits.waitFor(() -> EntryStore.getInstance(app).getEntryByInputId(515151L) != null, 100);

        assertEquals(ben, PreferenceHelper.getCurrentUserId());
        assertEquals(com.garrotix.activities.setup.SetupWizardActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(EntryStore.getInstance(app).getEntryByInputId(515151L));
        assertNull(EntryStore.getInstance(app).getEntryByInputId(annas.entryId));
        assertEquals(1, EntryStore.getInstance(app).countActiveEntries());
    }
}
