package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.garrotix.R;
import com.garrotix.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.insulin.BasalRateUtils;

/**
 * Another app asks a set-up diary for a bolus through the launcher with CALCULATE_BOLUS, its carbs
 * and food list; the calculator opens with them and the result goes back to the caller's action.
 */
@RunWith(RobolectricTestRunner.class)
public class CalculateBolusActionTest {

    @Test
    public void externalActionOpensCalculatorAndHandsBack() throws Exception {
        CalculatorFoodTest.freshDevice();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_glucose_target", "6").putString("pref_carbohydrates_ratios", "10")
                .putString("pref_insulin_sensitivities", "2").putBoolean("DISCLAIMER_ACCEPTED", true)
                .putBoolean("PREFS_WIZARD_COMPLETED", true).putInt("PREVIOUS_VERSION", RuntimeEnvironment.getApplication()
                        .getPackageManager().getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionCode)
                .commit();
        Intent request = new Intent("com.garrotix.action.CALCULATE_BOLUS").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("Carbs", 45f).putExtra("Prots", 4f).putExtra("Fats", 2f).putExtra("Cals", 210f)
                .putExtra("FoodList", "[{\"name\":\"Rice\",\"serving\":\"cup\",\"serving_size\":1,\"carbs\":45,"
                        + "\"fat\":2,\"prot\":4,\"cal\":210}]")
                .putExtra("Session", "meal-7").putExtra("CallbackAction", "com.example.caller.BOLUS_RESULT");
        request.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, request).setup().get();
        StartApp.settle(splash);
        Intent open = shadowOf(splash).getNextStartedActivity();
        assertEquals(CalculatorActivity.class.getName(), open.getComponent().getClassName());

        CalculatorActivity calculator = Robolectric.buildActivity(CalculatorActivity.class, open).setup().get();
        BasalRateUtils.init(calculator);
        calculator.glucoseEdit.setText("6");
        assertEquals("45", calculator.carbsEdit.getText().toString());
        assertEquals("Rice", calculator.selectedFoods.get(0).food.name);
        assertTrue(calculator.totalBolus > 4f);

        // The screen's button for the pending outside action hands the result back.
        View back = calculator.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        Intent result = shadowOf(calculator).getNextStartedActivity();
        assertEquals("com.example.caller.BOLUS_RESULT", result.getAction());
        assertEquals("meal-7", result.getStringExtra("Session"));
    }
}
