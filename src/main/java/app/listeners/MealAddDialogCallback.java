package app.listeners;

import android.content.Intent;

import com.garrotix.activities.CalculatorActivity;
import com.garrotix.comm.dto.food.FoodDetails;
import com.google.gson.Gson;

import app.ui2.DialogCallback;

/**
 * Answers the calculator's question whether a meal or dish opened for editing should also take the
 * selected foods. Yes opens the food editor with the selected foods added as ingredients, "just
 * edit" opens it with the meal as it is, and cancel opens nothing. The editor answers with request
 * code 1.
 */
public final class MealAddDialogCallback implements DialogCallback {
    public final CalculatorActivity activity;
    public final Intent intent;
    public final FoodDetails foodDetails;
    public final int kind;

    public MealAddDialogCallback(CalculatorActivity activity, Intent intent, FoodDetails foodDetails, int kind) {
        this.activity = activity;
        this.intent = intent;
        this.foodDetails = foodDetails;
        this.kind = kind;
    }

    @Override
    public void onOK() {
        intent.putExtra("EXTRA_INGREDIENT_DETAILS", new Gson().toJson(activity.selectedFoods));
        openEditor();
    }

    @Override
    public void onNeutral() {
        openEditor();
    }

    @Override
    public void onCancel() {
    }

    private void openEditor() {
        intent.putExtra("EDIT", true);
        intent.putExtra("EXTRA_FOOD_DETAILS", new Gson().toJson(foodDetails));
        activity.startActivityForResult(intent, 1);
    }
}
