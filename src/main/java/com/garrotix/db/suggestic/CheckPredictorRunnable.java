package com.garrotix.db.suggestic;

import app.ui2.PlaybackListener;

/**
 * Checks the status of the predictor id entered in the link dialog, behind a progress dialog:
 * start() asks the service, end() tells the callback on the main thread.
 */
public final class CheckPredictorRunnable implements PlaybackListener {
    public final SuggesticPredictor predictor;
    public final SuggesticPredictor.PredictorCallback callback;
    public boolean failed;

    public CheckPredictorRunnable(SuggesticPredictor predictor, SuggesticPredictor.PredictorCallback callback) {
        this.predictor = predictor;
        this.callback = callback;
    }

    @Override
    public void start() {
        try {
            predictor.checkStatus();
        } catch (Exception e) {
            failed = true;
        }
    }

    @Override
    public void end() {
        if (failed) {
            callback.onError();
        } else {
            callback.onSuccess(predictor);
        }
    }
}
