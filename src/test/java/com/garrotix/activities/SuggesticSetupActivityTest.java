package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garrotix.ImportWaits;
import com.garrotix.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import suggestic.SuggesticServer;

/**
 * The glucose predictor setup: a new predictor user is created at the Suggestic stand-in and its
 * id stored and enabled; after unlinking, an unknown id is refused and the stored one links again.
 */
@RunWith(RobolectricTestRunner.class)
public class SuggesticSetupActivityTest {
    private SuggesticServer server;

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void predictorIsCreatedThenLinkedById() throws Exception {
        CalculatorFoodTest.freshDevice();
        Context app = RuntimeEnvironment.getApplication();
        server = SuggesticServer.start();
        server.pointAppAt(app);

        SuggesticSetupActivity setup = Robolectric.buildActivity(SuggesticSetupActivity.class).setup().get();
        setup.findViewById(R.id.suggestic_button_new).performClick();
        ImportWaits.settle(30);
        assertEquals(1, server.users.size());
        String id = server.users.keySet().iterator().next();
        assertEquals(id, app.getSharedPreferences("SUGGESTIC_SETUP_PREFS", 0).getString("SUGGESTIC_SETUP_PREF_PREDICTOR_ID", null));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_use_suggestic", false));
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());

        SuggesticSetupActivity again = Robolectric.buildActivity(SuggesticSetupActivity.class).setup().get();
        again.findViewById(R.id.suggestic_button_unlink).performClick();
        enterId(again, "999");
        assertEquals("Invalid Predictor ID!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        enterId(again, id);
        assertTrue(again.isFinishing());
        assertEquals("TRAINING", app.getSharedPreferences("SUGGESTIC_PREFS", 0).getString("SUGGESTIC_PREF_STATUS", null));
    }

    private static void enterId(Activity setup, String id) throws InterruptedException {
        setup.findViewById(R.id.suggestic_button_set_existing).performClick();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(input).getView()).getChildAt(0)).setText(id);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ImportWaits.settle(30);
    }
}
