/*
 * Receives the outcome of background predictor creation for the setup view. On success it shows
 * the new ID, stores it in the setup preferences, enables the predictor and notifies the listener.
 * On error it posts an error dialog to the main thread.
 */
package com.garrotix.fragments;

import android.os.Handler;
import android.os.Looper;

import com.garrotix.db.suggestic.SuggesticPredictor;
import app.ui2.UiHelper;

final class PredictorCreationCallback implements SuggesticPredictor.PredictorCallback
{
    final SuggesticSetupView view;

    PredictorCreationCallback(SuggesticSetupView view) {
        this.view = view;
    }

    @Override
    public final void onSuccess(final SuggesticPredictor predictor)
    {
        // set prediction ID
        view.predictorIdText.post(new Runnable() {
            @Override
            public void run() { view.setPredictionIDText(predictor.predictorId); }
        });

        // save to settings
        view.savePredictorId(predictor.predictorId);
        predictor.setEnabled(true);

        // The host finishes only if predictorId is non-null, but the ID text and preference are
        // written even when it is null.
        view.listener.onPredictorCreated(predictor);
    }

    @Override
    public final void onError()
    {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post (new Runnable() {
            @Override
            public void run() {
                UiHelper.showTitledDialog(view.getContext(), "Error", "Cannot create predictor!");
            }
        });
    }
}
