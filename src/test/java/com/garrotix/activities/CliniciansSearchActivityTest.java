package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import api.ApiClient;
import api.DiarySync;
import app.insulin.PreferenceHelper;
import com.garrotix.ImportWaits;
import com.garrotix.StartApp;
import com.garrotix.comm.dto.clinician.Clinician;
import com.garrotix.fragments.ClinicianRowView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AppServer;

/**
 * A clinician the stand-in holds is found by search, linked by the code the user types, and then
 * listed among the user's clinicians.
 */
@RunWith(RobolectricTestRunner.class)
public class CliniciansSearchActivityTest {
    private AppServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void clinicianIsFoundAndLinkedByCode() throws Exception {
        StartApp.prepareDevice();
        Context app = RuntimeEnvironment.getApplication();
        server = AppServer.start();
        server.pointAppAt(app);
        PreferenceHelper.initialize(app, true);
        server.addClinician("{\"monitor_user_id\":501,\"type\":\"TYPE_DOCTOR\",\"code\":\"DRLEE1\",\"include_in_listing\":true,"
                + "\"firstname\":\"Mia\",\"lastname\":\"Lee\",\"city\":\"Graz\",\"specialty\":\"Diabetology\"}");
        server.addClinician("{\"monitor_user_id\":502,\"type\":\"TYPE_DOCTOR\",\"code\":\"DRROE2\",\"include_in_listing\":true,"
                + "\"firstname\":\"Tom\",\"lastname\":\"Roe\",\"city\":\"Linz\"}");
        new ApiClient(app).postJson("/user/profile/register", "{\"username\":\"anna\",\"password\":\"secret1\"}");
        new DiarySync(app).login("anna", "secret1", null, null);

        CliniciansSearchActivity search = Robolectric.buildActivity(CliniciansSearchActivity.class).setup().get();
        search.searchEditText.setText("graz");
        search.searchButtonRow.performClick();
        ImportWaits.waitFor(() -> search.clinicianLoader != null && search.clinicianLoader.getItemCount() == 1, 100);
        assertEquals("Lee", ((Clinician) search.clinicianLoader.clinicians.get(0)).lastname);

        ClinicianAddActivity add = Robolectric.buildActivity(ClinicianAddActivity.class).setup().get();
        add.codeEditText.setText("DRLEE1");
        add.addButton.performClick();
        StartApp.settle(add);
        Intent next = shadowOf(add).getNextStartedActivity();
        assertEquals(CliniciansListActivity.class.getName(), next.getComponent().getClassName());

        CliniciansListActivity list = Robolectric.buildActivity(CliniciansListActivity.class, next).setup().get();
        ImportWaits.waitFor(() -> list.listContainer.getChildCount() != 0, 100);
        int rows = 0;
        for (int i = 0; i < list.listContainer.getChildCount(); i++) {
            rows += list.listContainer.getChildAt(i) instanceof ClinicianRowView ? 1 : 0;
        }
        assertEquals(1, rows);
    }
}
