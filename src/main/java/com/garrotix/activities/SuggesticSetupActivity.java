/*
 * Hosts the predictor setup view in a popup screen and turns its callbacks into an activity
 * result. onCreate inflates the layout and registers the activity as the view's listener. onResume
 * reloads preferences, applies the theme and refreshes the view so it matches stored state. A
 * created predictor with an ID, a linked existing one or a toggle finishes with RESULT_OK, and the
 * cancel control finishes with RESULT_CANCELED.
 */
package com.garrotix.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;

import app.insulin.PreferenceHelper;
import com.garrotix.R;
import com.garrotix.db.suggestic.SuggesticPredictor;
import com.garrotix.fragments.SuggesticSetupView;
import app.ui2.AnalyticsUtils;
import app.ui2.UiHelper;

public class SuggesticSetupActivity extends AppCompatActivity implements SuggesticSetupView.SetupListener {

    SuggesticSetupView suggesticView;
    private View popupLayout;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsUtils.logEvent(this, "Screen", "name", "SuggesticSetupActivity", 1L);
        setContentView(R.layout.suggestic_popup);

        popupLayout = findViewById(R.id.suggestic_popup_layout);
        suggesticView = (SuggesticSetupView) findViewById(R.id.suggestic_popup_view);
        // The view calls back through this listener on create, set-existing and toggle, so it must
        // be set before those buttons are used.
        suggesticView.setButtonsListener(this);

        findViewById(R.id.suggestic_popup_CANCEL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // PreferenceHelper is initialized before its dark-mode flag is read for the theme.
        PreferenceHelper.initialize(this, false);
        UiHelper.applyTheme(popupLayout, PreferenceHelper.isDarkModeEnabled());
        suggesticView.refreshState();
    }

    @Override
    public final void onPredictorCreated(SuggesticPredictor predictor) {
        // A predictor without an ID leaves the screen open, so the user can retry or cancel.
        if (predictor.predictorId != null) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public final void onExistingPredictorSet() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public final void onPredictorToggled() {
        setResult(RESULT_OK);
        finish();
    }
}
