package com.garrotix.db.suggestic;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garrotix.R;

import app.oauth.util.CommonUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's glucose predictor at Suggestic: its id and status, kept in "SUGGESTIC_PREFS", and
 * the requests to the predictor service, whose address is the setting "SUGGESTIC_PREF_API_URL"
 * (default: the string suggestic_api_url).
 */
public final class SuggesticPredictor {

    /** Where a predictor stands: not made yet, learning from the data sent, predicting, or gone. */
    public enum PredictorState { NOT_CREATED, TRAINING, READY, NOT_AVAILABLE }

    /** Told on the main thread when a predictor has been created or checked, or when that failed. */
    public interface PredictorCallback {
        void onSuccess(SuggesticPredictor predictor);

        void onError();
    }

    public final Context context;
    public String predictorId;
    /** The status the service last reported, as it wrote it. */
    public String predictorStatus;
    public PredictorState state;
    /** Set from the progress dialog's cancel button; a running creation stops at its next step. */
    public volatile boolean cancelled;

    public SuggesticPredictor(Context context) {
        this.context = context;
        SharedPreferences prefs = prefs();
        predictorId = prefs.getString("SUGGESTIC_PREF_PREDICTOR_ID", null);
        predictorStatus = prefs.getString("SUGGESTIC_PREF_STATUS", null);
        state = stateOf(predictorStatus);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("SUGGESTIC_PREFS", Context.MODE_PRIVATE);
    }

    public final void save() {
        prefs().edit()
                .putString("SUGGESTIC_PREF_PREDICTOR_ID", predictorId)
                .putString("SUGGESTIC_PREF_STATUS", predictorStatus)
                .commit();
    }

    public final boolean hasPredictor() {
        return predictorId != null;
    }

    public final boolean isEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_use_suggestic", false);
    }

    public final void setEnabled(boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_use_suggestic", enabled).commit();
    }

    /** Asks the service for this predictor's status; a missing predictor throws. */
    public final void checkStatus() throws IOException, JSONException {
        setStatus(new JSONObject(request("GET", "/users/" + predictorId, null)).getString("status"));
    }

    /** Makes a new predictor user at the service and takes its id. */
    public final void create() throws IOException, JSONException {
        JSONObject created = new JSONObject(request("POST", "/users", "{}"));
        predictorId = created.getString("id");
        setStatus(created.getString("status"));
    }

    /** Sends readings, a JSON array of {time, glucose, carbs}, to this predictor. */
    public final void upload(String readings) throws IOException {
        request("POST", "/users/" + predictorId + "/readings", readings);
    }

    private void setStatus(String status) {
        predictorStatus = status;
        state = stateOf(status);
    }

    private static PredictorState stateOf(String status) {
        if (status == null) {
            return PredictorState.NOT_CREATED;
        }
        try {
            return PredictorState.valueOf(status);
        } catch (IllegalArgumentException unknown) {
            return PredictorState.NOT_AVAILABLE;
        }
    }

    private String request(String method, String path, String body) {
        String base = prefs().getString("SUGGESTIC_PREF_API_URL", context.getString(R.string.suggestic_api_url));
        return CommonUtils.requestString(base + path, method, null, null, body, false,
                body != null ? "application/json; charset=utf-8" : null);
    }
}
