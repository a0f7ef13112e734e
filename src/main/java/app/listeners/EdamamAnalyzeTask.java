/*
 * Runs a food analysis for one query as a progress task. start() asks the API to analyze the
 * query, stores the result on the activity and reads the remaining analysis count. end() logs
 * success or failure and, on success, shows the count and the result. end depends on failed and
 * analyzedCount, which start sets.
 */
package app.listeners;

import app.ui2.AnalyticsUtils;
import app.ui2.PlaybackListener;
import app.ui2.UiHelper;
import api.ApiClient;
import com.garrotix.activities.EdamamAnalyzeActivity;

import org.json.JSONObject;

public final class EdamamAnalyzeTask implements PlaybackListener {

    public final EdamamAnalyzeActivity activity;
    public final String query;
    /**
     * Taken from the "count" field of the second request, 0 when that field is absent.
     */
    public int analyzedCount;
    public boolean failed;

    public EdamamAnalyzeTask(EdamamAnalyzeActivity activity, String query) {
        this.activity = activity;
        this.query = query;
        this.analyzedCount = 0;
        this.failed = false;
    }

    @Override
    public final void end() {
        if (this.failed) {
            AnalyticsUtils.logEvent(this.activity, "Food", "Analyze Food Edamam", "Failed!", 1L);
        } else {
            AnalyticsUtils.logEvent(this.activity, "Food", "Analyze Food Edamam", "Success!", 1L);

            activity.hintText.setText(activity.getString(2131886817, "" + this.analyzedCount));
            activity.showResult();
        }
    }

    @Override
    public final void start() {
        final EdamamAnalyzeActivity activity = this.activity;
        ApiClient apiClient = new ApiClient(activity);
        try {
            final String requestId = "AnalyzedFood_" + System.currentTimeMillis();
            // The request id is "AnalyzedFood_" plus the current time in milliseconds.
            activity.foodDetails = apiClient.analyzeRecipe(requestId, activity.getString(2131886950), this.query);

            // If this second request throws after the analysis succeeded, the catch still clears
            // foodDetails and marks the task failed.
            JSONObject object = apiClient.getJson("/food/available_analysis_count");
            object.toString();
            this.analyzedCount = object.optInt("count", 0);

        } catch (Exception e) {
            this.failed = true;

            int code = ApiClient.appendErrorMessage(activity, null, e);
            // An error code of 555 from appendErrorMessage gets a dialog built from two string
            // resources; any other code shows the exception itself.
            if (code == 555) {
                UiHelper.postErrorDialog(activity, activity.getString(2131887828), activity.getString(2131886818));
            } else {
                UiHelper.showErrorDialog(activity, e);
            }
            // Clearing this keeps EdamamButtonListener from reusing a failed analysis as a cached
            // result.
            activity.foodDetails = null;
        }
    }
}
