package app.ui;

import app.ui2.ValueInputCallback;

import com.garrotix.comm.dto.food.IngredientDetails;

/**
 * Takes the amount entered for an ingredient row of a MealSummaryDialog: the row's quantity
 * becomes the entered value, and the dialog's totals move by the difference between the row's
 * new nutrients and the ones it showed when clicked (passed in FoodAdapter's order: calories,
 * fat, carbs, protein).
 */
public final class IngredientAddListener implements ValueInputCallback {
	public final FoodAdapter adapter;
	public final IngredientDetails details;
	public final int position;
	public final Float calories;
	public final Float fat;
	public final Float carbs;
	public final Float protein;

	public IngredientAddListener(FoodAdapter adapter, IngredientDetails details, int position, Float calories, Float fat, Float carbs, Float protein) {
		this.adapter = adapter;
		this.details = details;
		this.position = position;
		this.calories = calories;
		this.fat = fat;
		this.carbs = carbs;
		this.protein = protein;
	}

	@Override
	public final void onValueEntered(String text, float value) {
		MealSummaryDialog dialog = (MealSummaryDialog) adapter.host;
		details.ingredient.component_quantity = value;
		dialog.listView.invalidateViews();
		dialog.adjust(details.getCalories() - calories, details.getTotalCarb() - carbs,
				details.getProtein() - protein, details.getTotalFat() - fat);
	}

	@Override
	public final void onCancel2() {
	}
}
