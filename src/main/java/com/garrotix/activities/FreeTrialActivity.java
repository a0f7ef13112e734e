/*
 * Shows a free-trial offer screen whose title, subtitle and trial button all include a number of
 * trial days. onCreate inflates the layout, pads the top view for edge-to-edge display, keeps the
 * three text views in fields and wires the close and trial views to FreeTrialClickListener with
 * codes 0 and 1. onResume then fills in the texts and applies the user's font scale, so they are
 * rebuilt each time the screen returns to the foreground.
 */
package com.garrotix.activities;

import app.ui2.SubscriptionManager;
import app.ui2.UiHelper;

import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garrotix.R;

import app.insulin.PreferenceHelper;

import app.listeners.FreeTrialClickListener;

public class FreeTrialActivity extends AppCompatActivity {

    public TextView titleText;
    public TextView subtitleText;
    public TextView trialButton;
    public View rootLayout;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.applyLanguage(this, "FreeTrialActivity");
        setContentView(R.layout.activity_freetrial);
        // The inset is 96 dp converted to pixels, for example 288 px at a display density of 3.0.
        UiHelper.applyEdgeToEdgeInsets(this, R.id.freeTrialTop, (int) (96 * getResources().getDisplayMetrics().density));

        rootLayout = findViewById(R.id.freeTrialRootLayout);
        ScrollView freeTrialScrollView = (ScrollView) findViewById(R.id.freeTrialScrollView);
        titleText = (TextView) findViewById(R.id.freeTrialTitle);
        subtitleText = (TextView) findViewById(R.id.freeTrialSubtitle);
        TextView closeButton = (TextView) findViewById(R.id.freeTrialClose);
        closeButton.setOnClickListener(new FreeTrialClickListener(this, 0));

        trialButton = ((TextView) findViewById(R.id.freeTrialButton));
        trialButton.setOnClickListener(new FreeTrialClickListener(this, 1));
    }

    @Override
    public final void onResume() {
        super.onResume();
        PreferenceHelper.initialize(this, true);
        String trialDays;
        // When SubscriptionManager reports a trial plan, its duration_days gives the number, such
        // as 30 becoming "30"; otherwise the fixed fallback "14" is used.
        if (new SubscriptionManager(this, true, null).hasTrialPlan())
            trialDays = Integer.toString(new SubscriptionManager(this, true, null).subscription.availableTrialPlan.duration_days);
        else
            trialDays = "14";

        // The same day string fills the placeholder of all three strings; the text fields set in
        // onCreate are non-null here because onCreate always runs before onResume.
        titleText.setText(getString(R.string.start_your_1_month_free_trial, trialDays));
        subtitleText.setText(getString(R.string.enable_all_premium_features_for_free_for_1_month_no_strings_attached, trialDays));
        trialButton.setText(getString(R.string.start_my_trial_free_upgrade_date, trialDays));

        UiHelper.applyTextScale(rootLayout, PreferenceHelper.getFontScale());
    }
}
