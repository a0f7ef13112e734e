package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.garrotix.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.database.EntryStore;
import app.database.LogEntry;
import app.insulin.BasalRateUtils;
import app.ui2.AppUtils;

/**
 * The bolus calculator opened from the dashboard tile: ratio, sensitivity and target come from the
 * settings, a bolus of an hour ago from the diary.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class CalculatorActivityTest {

    @Test
    public void computesBolusShowsDetailsAndSavesToEntry() throws Exception {
        CalculatorFoodTest.freshDevice();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_glucose_target", "6").putString("pref_glucose_hi", "10")
                .putString("pref_carbohydrates_ratios", "10").putString("pref_insulin_sensitivities", "2")
                .putString("pref_dose_precision", "DOSE_PRECISION_0_1").commit();
        Intent tile = new Intent(RuntimeEnvironment.getApplication(), CalculatorActivity.class)
                .putExtra("showFood", false).putExtra("showCalculator", true);
        CalculatorActivity calculator = Robolectric.buildActivity(CalculatorActivity.class, tile).setup().get();
        StartApp.settle(calculator);
        BasalRateUtils.init(calculator);
        LogEntry earlier = new LogEntry(System.currentTimeMillis() - 3600000L);
        earlier.bolus = 2;
        EntryStore.getInstance(calculator).saveEntry(earlier);

        // A glucose above the code's limit is refused with its message and replaced.
        calculator.glucoseEdit.setText("40");
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(calculator.getString(2131886985), shadowOf(refused).getMessage().toString());
        refused.dismiss();

        // Above target: 60 g / 10 = 6 U food, (10 - 6) / 2 = 2 U correction, less the bolus on board.
        calculator.glucoseEdit.setText("10");
        calculator.carbsEdit.setText("60");
        float[] data = calculator.calculationData;
        assertEquals(10f, data[0], 0.001f);
        assertEquals(2f, data[13], 0.001f);
        assertTrue(data[10] > 0.5f && data[10] < 2f);
        assertEquals(8f - data[10], calculator.totalBolus, 0.01f);
        float aboveTarget = calculator.totalBolus;

        // Below target the correction is negative and lowers the food bolus.
        calculator.glucoseEdit.setText("4");
        assertTrue(calculator.totalBolus < 6f);
        calculator.glucoseEdit.setText("10");
        assertEquals(aboveTarget, calculator.totalBolus, 0.001f);

        calculator.bolusDetailsText.performClick();
        WebView details = (WebView) ShadowDialog.getLatestDialog().findViewById(2131296452);
        String html = shadowOf(details).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<b>" + AppUtils.formatFloat(calculator.totalBolus, true, 2))
                && html.contains(AppUtils.formatFloat(data[10], true, 2) + "<sub><i>IOB"));

        calculator.onOptionsItemSelected(new RoboMenuItem(2131296548));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent entry = shadowOf(calculator).getNextStartedActivity();
        assertEquals(LogEntryActivity.class.getName(), entry.getComponent().getClassName());
        assertEquals("10", entry.getCharSequenceExtra("Glucose").toString());
        assertEquals("60", entry.getCharSequenceExtra("Carbs").toString());
        assertEquals(String.format("%.1f", Math.round(aboveTarget * 10) / 10f), entry.getStringExtra("bolus"));
    }
}
