package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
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
 * The stand-in offers a trial plan: the subscriptions screen links to the trial screen, which
 * shows the plan's days; starting the trial reaches no store, and the user stays on the free plan.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeTrialActivityTest {
    private AppServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void trialOfferedByServerEndsUnpaidWithoutStore() throws Exception {
        StartApp.prepareDevice();
        Context app = RuntimeEnvironment.getApplication();
        server = AppServer.start();
        server.pointAppAt(app);
        PreferenceHelper.initialize(app, true);
        server.addPlan("{\"plan_id\":1,\"type\":\"free\",\"display\":true,\"google_external_id\":\"basic\"}", null);
        server.addPlan("{\"plan_id\":3,\"type\":\"paid\",\"plan_group\":\"TRIAL\",\"display\":true,\"google_external_id\":\"premium_trial\",\"duration_days\":30}", null);
        new ApiClient(app).postJson("/user/profile/register", "{\"username\":\"anna\",\"password\":\"secret1\"}");
        new DiarySync(app).login("anna", "secret1", null, null);

        SubscriptionsActivity plans = Robolectric.buildActivity(SubscriptionsActivity.class).setup().get();
        ImportWaits.waitFor(() -> plans.progressBar.getVisibility() != View.VISIBLE, 450);
        assertEquals(View.VISIBLE, plans.helpText.getVisibility());
        plans.helpText.performClick();
        Intent next = shadowOf(plans).getNextStartedActivity();
        assertEquals(FreeTrialActivity.class.getName(), next.getComponent().getClassName());

        FreeTrialActivity trial = Robolectric.buildActivity(FreeTrialActivity.class, next).setup().get();
        assertEquals(trial.getString(com.garrotix.R.string.start_your_1_month_free_trial, "30"), trial.titleText.getText().toString());
        trial.trialButton.performClick();
        ImportWaits.waitFor(() -> dialogText().equals("Cannot bind to payment service!"), 700);
        assertEquals("Cannot bind to payment service!", dialogText());
        assertFalse(server.user("anna").has("plan_id"));
    }

    private static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = dialog != null ? dialog.findViewById(android.R.id.message) : null;
        return message != null ? message.getText().toString() : "";
    }
}
