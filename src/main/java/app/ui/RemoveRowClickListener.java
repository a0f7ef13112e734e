package app.ui;

import android.view.View;

public final class RemoveRowClickListener implements View.OnClickListener {
	
	public final int position;
	public final FoodAdapter adapter;
	public final Float carbs;
	public final Float protein;
	public final Float fat;
	public final Float energy;

	public RemoveRowClickListener(FoodAdapter adapter, int position, Float carbs, Float protein, Float fat, Float energy) {
		this.adapter = adapter;
		this.position = position;
        this.carbs = carbs;
		this.protein = protein;
		this.fat = fat;
		this.energy = energy;
	}

	@Override
	public final void onClick(View view) {
		MealSummaryDialog dialog = (MealSummaryDialog) adapter.host;

		// This guards a stale position. The totals are still reduced even when no row is removed.
		if (dialog.ingredients.size() > position) {
			dialog.ingredients.remove(position);
		}

		dialog.listView.invalidateViews();
		// Unboxing the negated Floats throws NullPointerException if any nutrient is null.
		dialog.adjust(-carbs, -protein, -fat, -energy);
	}
}
