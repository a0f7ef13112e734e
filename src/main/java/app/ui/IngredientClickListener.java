/*
 * A click opens a serving picker for one ingredient row's food and serving. The row's position and
 * nutrient values go to an IngredientAddListener, which handles the picked result.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

import app.database.FoodRepository;
import pickers.ServingPicker;
import com.garrotix.comm.dto.food.Food;
import com.garrotix.comm.dto.food.IngredientDetails;
import com.garrotix.comm.dto.food.Serving;

public final class IngredientClickListener implements View.OnClickListener {
	public final FoodAdapter adapter;
	public final IngredientDetails details;
	public final int position;
	public final Float carbs;
	public final Float protein;
	public final Float fat;
	public final Float energy;

	public IngredientClickListener(FoodAdapter adapter, IngredientDetails details, int position, Float carbs, Float protein, Float fat, Float energy) {
        this.adapter = adapter;
		this.details = details;
		this.position = position;
        this.carbs = carbs;
		this.protein = protein;
		this.fat = fat;
		this.energy = energy;

	}

	@Override
	public final void onClick(View view) {
		// The adapter's host must be a MealSummaryDialog whose context is an Activity, or these
		// casts throw ClassCastException.
		Activity activity = (Activity)((MealSummaryDialog)adapter.host).context;
		Food food = details.food;
		Serving serving = details.serving;
		// The boolean argument is true when the serving's name is not in FoodRepository.units.
		ServingPicker.show(activity, -1.0F, food, serving,
				!FoodRepository.units.contains(serving.serving),
				new IngredientAddListener(adapter, details, position, carbs, protein, fat, energy));
	}
}
