package app.listeners;

import com.garrotix.activities.CalculatorActivity;
import com.garrotix.comm.dto.food.FoodDetails;

import api.ApiClient;
import app.ui2.PlaybackListener;

/**
 * Loads the full details of a search result behind a progress dialog, then opens the food editor
 * with them. start() runs in the background and end() on the UI thread.
 */
public final class FoodDetailsTask implements PlaybackListener {
    public final CalculatorActivity activity;
    public final FoodDetails food;
    public FoodDetails details;

    public FoodDetailsTask(CalculatorActivity activity, FoodDetails food) {
        this.activity = activity;
        this.food = food;
    }

    @Override
    public void start() {
        try {
            details = CalculatorActivity.loadFoodDetails(activity, food);
        } catch (Exception e) {
            ApiClient.handleError(e, activity);
        }
    }

    @Override
    public void end() {
        // Nothing opens when the details could not be loaded.
        if (details != null) {
            activity.openFoodEditor(details, null);
        }
    }
}
