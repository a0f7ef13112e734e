/*
 * Handles the ID typed into the set-existing-predictor dialog. It stores the ID on a new
 * predictor, then checks its status in a background task behind a progress dialog. On success a
 * predictor that exists is saved again and its ID is kept in the setup preferences, and the setup
 * listener is told in either case. On error, a dialog is posted to the main thread.
 */
package com.garrotix.fragments;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.garrotix.db.suggestic.CheckPredictorRunnable;
import com.garrotix.db.suggestic.SuggesticPredictor;
import app.ui2.InputDialogCallback;
import app.ui2.UiHelper;

final class ExistingIdCallback implements InputDialogCallback
{
    final SuggesticSetupView view;

    ExistingIdCallback(SuggesticSetupView view) {
        this.view = view;
    }

    @Override
    public final void onOK(final String predictorId)
    {
        final SuggesticPredictor predictor = new SuggesticPredictor(view.getContext());
        predictor.predictorId = predictorId;
        predictor.save();

        SuggesticPredictor.PredictorCallback callback = new SuggesticPredictor.PredictorCallback()
        {
            @Override
            public final void onSuccess(SuggesticPredictor predictor)
            {
                // save to settings
                if (predictor.state != SuggesticPredictor.PredictorState.NOT_CREATED) {
                    predictor.save();
                    view.savePredictorId(predictorId);
                }

                // The listener runs even when the state is NOT_CREATED, so the host finishes with
                // RESULT_OK without the ID being written to the setup preferences.
                view.listener.onExistingPredictorSet();
            }

            @Override
            public final void onError()
            {
                // Posting to the main looper lets the dialog be shown whatever thread reports the
                // error.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                                     @Override
                                     public void run() {
                                         UiHelper.showTitledDialog(view.getContext(), "Error", "Invalid Predictor ID!");
                                     }
                                 }
                );
            }
        };

        // check status
        UiHelper.showProgressTask((Activity)predictor.context,
                new CheckPredictorRunnable(predictor, callback),
                "Suggestic",
                "Checking status..."
        );
    }

    @Override public final void onCancel() {}
}
