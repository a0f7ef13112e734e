package app.listeners;

import android.app.Activity;
import android.content.Intent;

import com.garrotix.activities.FoodEditActivity;
import com.google.gson.Gson;

import api.ApiClient;
import app.database.FoodRepository;
import app.ui2.PlaybackListener;

/**
 * Saves the edited food behind a progress dialog (the form was copied into foodDetails before),
 * reports it to the caller and closes the editor. start() runs in the background and end() on the
 * UI thread.
 */
public final class FoodSaveTask implements PlaybackListener {
    public final FoodEditActivity activity;
    public boolean saved;

    public FoodSaveTask(FoodEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void start() {
        try {
            // new_food is true when the food had no input_id before saving.
            boolean newFood = activity.foodDetails.food.input_id == 0;
            new FoodRepository(activity).saveFood(activity.foodDetails);
            Intent intent = new Intent();
            intent.putExtra("new_food", newFood);
            intent.putExtra("EXTRA_FOOD_DETAILS", new Gson().toJson(activity.foodDetails));
            activity.setResult(Activity.RESULT_OK, intent);
            saved = true;
        } catch (Exception e) {
            ApiClient.handleError(e, activity);
        }
    }

    @Override
    public void end() {
        if (saved) {
            activity.finish();
        }
    }
}
