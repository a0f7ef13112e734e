package tasks;

import org.json.JSONObject;

import api.ApiClient;
import app.ui2.PlaybackListener;
import com.garrotix.activities.EdamamAnalyzeActivity;

/**
 * Loads the number of food analyses left for the user behind a progress dialog and shows it in
 * the analyze screen's hint (kind 5, run on every resume of that screen).
 */
public final class ProgressTask implements PlaybackListener {
    public final EdamamAnalyzeActivity activity;
    public final int kind;
    public int count;
    public boolean failed;

    public ProgressTask(EdamamAnalyzeActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void start() {
        try {
            JSONObject object = new ApiClient(activity).getJson("/food/available_analysis_count");
            // Falls back to 0 when the response has no count.
            count = object.optInt("count", 0);
        } catch (Exception e) {
            failed = true;
            ApiClient.handleError(e, activity);
        }
    }

    @Override
    public void end() {
        if (!failed) {
            activity.hintText.setText(activity.getString(2131886817, "" + count));
        }
    }
}
