package com.garrotix.db.suggestic;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import app.database.EntryStore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates a predictor user at Suggestic and sends it the diary's glucose and carbs of the last
 * 14 days, 50 readings a request, moving the progress dialog from 0 to 100. The dialog is closed
 * and the callback told on the main thread; a cancelled creation tells nothing.
 */
public final class CreatePredictorTask {
    public final SuggesticPredictor predictor;
    public final EntryStore db;
    public final SuggesticPredictor.PredictorCallback callback;
    public final ProgressDialog dialog;

    public CreatePredictorTask(SuggesticPredictor predictor, EntryStore db, SuggesticPredictor.PredictorCallback callback, ProgressDialog dialog) {
        this.predictor = predictor;
        this.db = db;
        this.callback = callback;
        this.dialog = dialog;
    }

    public final void execute() {
        new Thread(this::run).start();
    }

    private void run() {
        boolean created = false;
        try {
            long now = System.currentTimeMillis();
            JSONArray readings = new JSONArray();
            Cursor cursor = db.queryEntriesBetween(now - 14L * 24 * 60 * 60 * 1000, now);
            try {
                while (cursor.moveToNext()) {
                    float glucose = cursor.getFloat(cursor.getColumnIndexOrThrow("glucose"));
                    float carbs = cursor.getFloat(cursor.getColumnIndexOrThrow("carbs"));
                    if (glucose > 0 || carbs > 0) {
                        readings.put(new JSONObject().put("time", cursor.getLong(cursor.getColumnIndexOrThrow("entry_datetime")))
                                .put("glucose", glucose).put("carbs", carbs));
                    }
                }
            } finally {
                cursor.close();
            }
            predictor.create();
            dialog.setProgress(10);
            for (int from = 0; from < readings.length() && !predictor.cancelled; from += 50) {
                JSONArray batch = new JSONArray();
                for (int i = from; i < Math.min(from + 50, readings.length()); i++) {
                    batch.put(readings.get(i));
                }
                predictor.upload(batch.toString());
                dialog.setProgress(10 + 90 * Math.min(from + 50, readings.length()) / readings.length());
            }
            if (!predictor.cancelled) {
                predictor.checkStatus();
                predictor.save();
                created = true;
            }
        } catch (Exception e) {
            created = false;
        }
        final boolean success = created;
        new Handler(Looper.getMainLooper()).post(() -> {
            dialog.dismiss();
            if (predictor.cancelled) {
                return;
            }
            if (success) {
                callback.onSuccess(predictor);
            } else {
                callback.onError();
            }
        });
    }
}
