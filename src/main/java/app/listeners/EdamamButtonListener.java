/*
 * One listener class serves several buttons of the analyze screen, chosen by action: 0 starts
 * speech input, 1 clears the inputs, 2 analyzes or accepts, and any other value goes back. Action
 * 2 works in two steps. While no result is shown it runs an EdamamAnalyzeTask or reuses the
 * previous result. Once a result is shown, it rescales the first serving and returns the food as
 * JSON.
 */
package app.listeners;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.ui2.UiHelper;
import com.google.gson.Gson;
import com.garrotix.activities.EdamamAnalyzeActivity;
import com.garrotix.comm.dto.food.FoodDetails;
import com.garrotix.comm.dto.food.Serving;

public final class EdamamButtonListener implements View.OnClickListener {

    public final int action;
    public final EdamamAnalyzeActivity activity;

    public EdamamButtonListener(EdamamAnalyzeActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            // Any action other than 0, 1 or 2 lands here. With a result showing, it returns to the
            // progress state with a status text; otherwise it cancels and finishes.
            default: {
                EdamamAnalyzeActivity activity = this.activity;
                if (activity.resultView.getVisibility() == View.VISIBLE) {
                    activity.progressView.setVisibility(View.VISIBLE);
                    activity.resultView.setVisibility(View.INVISIBLE);
                    activity.statusText.setText(activity.getString(2131886304));
                } else {
                    activity.setResult(Activity.RESULT_CANCELED, null);
                    activity.finish();
                }
                return;
            }
            case 1: {
                EdamamAnalyzeActivity activity = this.activity;
                // Clears both the amount field and the notes text.
                activity.amountInput.getEditTextView().setText("");
                activity.notesEdit.setText("");
                return;
            }
            case 0: {
                this.activity.startSpeechRecognition();
                return;
            }
            case 2: {
                EdamamAnalyzeActivity activity = this.activity;

                if (activity.resultView.getVisibility() != View.VISIBLE) {
                    final String query = activity.notesEdit.getText().toString();

                    // The same text, ignoring case, reuses the previous successful analysis instead of
                    // making another request. The new query is stored before the task runs.
                    if (activity.queryText.equalsIgnoreCase(query) && activity.foodDetails != null) {
                        activity.showResult();
                    } else {
                        activity.queryText = query;
                        activity.foodDetails = null;
                        // The task receives the same query string that was just stored on the
                        // activity.
                        UiHelper.showProgressTask(activity, new EdamamAnalyzeTask(activity, query),
                                "Edamam", activity.getString(2131887831));
                    }
                } else {
                    // Accepting needs at least one serving, since servings.get(0) throws on an
                    // empty list. With no result, the activity finishes without setting a result
                    // here.
                    final FoodDetails foodDetails = activity.foodDetails;
                    if (foodDetails != null) {
                        // The name is blanked and serving_size set to 1 before each nutrient is
                        // converted through toPerServing.
                        foodDetails.food.name = "";

                        final Serving serving = foodDetails.servings.get(0);
                        serving.serving_size = 1.0f;
                        serving.calories = activity.toPerServing(serving.calories);
                        serving.total_fat = activity.toPerServing(serving.total_fat);
                        serving.trans_fat = activity.toPerServing(serving.trans_fat);
                        serving.saturated_fat = activity.toPerServing(serving.saturated_fat);
                        serving.cholesterol = activity.toPerServing(serving.cholesterol);
                        serving.sodium = activity.toPerServing(serving.sodium);
                        serving.total_carbs = activity.toPerServing(serving.total_carbs);
                        serving.fiber = activity.toPerServing(serving.fiber);
                        serving.sugars = activity.toPerServing(serving.sugars);
                        serving.protein = activity.toPerServing(serving.protein);
                        serving.alcohol = activity.toPerServing(serving.alcohol);

                        final Intent intent = new Intent();
                        // Gson serializes the modified foodDetails under the key
                        // EXTRA_FOOD_DETAILS for the caller.
                        intent.putExtra("EXTRA_FOOD_DETAILS", new Gson().toJson(activity.foodDetails));
                        activity.setResult(Activity.RESULT_OK, intent);
                    }
                    activity.finish();
                }
                return;
            }
        }
    }
}
