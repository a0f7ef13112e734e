/*
 * Relays a bolus-calculation request to the calculator screen. onCreate shows the splash layout.
 * onResume finishes at once when a session is closing or the intent has no action. Otherwise it
 * initializes PreferenceHelper and posts a main-looper task that, for the calculate-bolus action,
 * builds the calculator intent from the incoming extras, starts it and finishes.
 */
package com.garrotix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.AppCompatActivity;

import com.garrotix.R;
import app.insulin.PreferenceHelper;
import app.ui2.AppUtils;
import app.prefs.PrefsHelper;
import app.prefs.TaggedHolder;

/**
 * The type Action handler activity.
 */
public class ActionHandlerActivity extends AppCompatActivity {

    private void launchCalculator(Intent intent) {
        Intent correctionActivity = new Intent(this, CalculatorActivity.class);

        correctionActivity.setAction("com.garrotix.action.CALCULATE_BOLUS");
        correctionActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // Each extra arrives as a float and is passed on as a string formatted by AppUtils; an
        // absent extra becomes 0f before formatting.
        String carbs = AppUtils.formatNumber(intent.getFloatExtra("Carbs", 0f));
        String prots = AppUtils.formatNumber(intent.getFloatExtra("Prots", 0f));
        String fats = AppUtils.formatNumber(intent.getFloatExtra("Fats", 0f));
        String cals = AppUtils.formatNumber(intent.getFloatExtra("Cals", 0f));
        String weight = AppUtils.formatNumber(intent.getFloatExtra("Weight", 0f));

        // Save weight if not set before
        if (PreferenceHelper.getWeightKg() == 0f) {
            // The incoming weight is stored only while PreferenceHelper reports 0, so an existing
            // weight is kept.
            TaggedHolder editor = PrefsHelper.edit(this);
            editor.putStringIfEnabled("pref_weight", weight, true);
            editor.commitEdits();
        }

        correctionActivity.putExtra("Carbs", carbs);
        correctionActivity.putExtra("Prots", prots);
        correctionActivity.putExtra("Fats", fats);
        correctionActivity.putExtra("Cals", cals);
        // Weight goes out under EXTRA_WEIGHT, while the nutrient values keep their incoming key
        // names.
        correctionActivity.putExtra("EXTRA_WEIGHT", weight);

        startActivity(correctionActivity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
    }

    @Override
    public void onResume() {
        super.onResume();

        // BaseActivity.logoutAndExit holds this flag true for two seconds, so a request arriving
        // during logout closes without opening the calculator.
        if (BaseActivity.sessionClosing) {
            finish();
        } else {
            final Intent intent = getIntent();
            final String action = intent.getAction();

            if (action == null) {
                finish();
                return;
            }

            // Init runs before the posted task because launchCalculator reads PreferenceHelper.getWeightKg.
            PreferenceHelper.initialize(this, false);

            Handler handler = new Handler(getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (action.equals("com.garrotix.action.CALCULATE_BOLUS")) {
                        launchCalculator(intent);
                        // Finishing after startActivity keeps this splash screen off the back
                        // stack.
                        finish();
                    }
                }
            });
        }
    }
}
