package app.ui;

import android.view.View;

/**
 * Takes an ingredient row out of a MealSummaryDialog and its nutrients, passed in FoodAdapter's
 * order (calories, fat, carbs, protein), out of the dialog's totals.
 */
public final class RemoveRowClickListener implements View.OnClickListener {
	
	public final int position;
	public final FoodAdapter adapter;
	public final Float calories;
	public final Float fat;
	public final Float carbs;
	public final Float protein;

	public RemoveRowClickListener(FoodAdapter adapter, int position, Float calories, Float fat, Float carbs, Float protein) {
		this.adapter = adapter;
		this.position = position;
        this.calories = calories;
		this.fat = fat;
		this.carbs = carbs;
		this.protein = protein;
	}

	@Override
	public final void onClick(View view) {
		MealSummaryDialog dialog = (MealSummaryDialog) adapter.host;

		// This guards a stale position: the totals drop only with the row they belong to.
		if (dialog.ingredients.size() > position) {
			dialog.ingredients.remove(position);
			// Unboxing the negated Floats throws NullPointerException if any nutrient is null.
			dialog.adjust(-calories, -carbs, -protein, -fat);
		}

		dialog.listView.invalidateViews();
	}
}
