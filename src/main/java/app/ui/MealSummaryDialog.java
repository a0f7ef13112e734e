/*
 * A dialog that shows a working copy of a meal's ingredient list with running energy, carbs,
 * protein and fat totals. The totals are changed through adjust, which redraws the summary. The
 * initial values are kept so that, on confirm, only the net change is pushed into the calculator
 * activity. The first two buttons get IndexClickListener with indexes 0 and 1, and openFoodEditor
 * packs the ingredients into a new food record for the editor activity.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.database.FoodRepository;
import app.insulin.PreferenceHelper;
import app.listeners.CalculatorClickListener;
import app.prefs.TaggedHolder;
import app.ui2.AppUtils;
import app.ui2.UiHelper;

import com.google.gson.Gson;
import com.garrotix.R;
import com.garrotix.activities.CalculatorActivity;
import com.garrotix.activities.FoodEditActivity;
import com.garrotix.comm.dto.food.Food;
import com.garrotix.comm.dto.food.FoodDetails;
import com.garrotix.comm.dto.food.Serving;
import com.garrotix.fragments.ChoiceButton;

import java.util.ArrayList;
import java.util.Collections;

public final class MealSummaryDialog extends BaseDialog {
	public ArrayList ingredients = new ArrayList();
	/**
	 * The four initial* fields snapshot the totals given to the constructor; onConfirm compares
	 * the live totals against them.
	 */
	public final float initialFat;
	public final float initialEnergy;
	public final float initialProtein;
	public final float initialCarbs;
	public float carbs;
	public final TextView summaryText;
	public float fat;
	public float protein;
	public final ChoiceButton secondButton;
	public final ChoiceButton firstButton;
	public final ListView listView;
	public final TaggedHolder holder;
	public final FoodAdapter adapter;
	public final View header;
	public float energy;

	@Override
	public final void dismissDialog(AlertDialog dialog) {
		// Clears the list and subtracts each current total from itself, so every total ends at
		// zero and the summary shows zeros.
		ingredients.clear();
		listView.invalidateViews();
		adjust(-energy, -carbs, -protein, -fat);
	}

	@Override
	public final boolean onConfirm() {
		ArrayList ingredients = this.ingredients;
		// Each delta is initial minus current, so the negated values passed on below are the net
		// change. Example: energy went from 500 to 350, the delta is 150 and -150 is applied to
		// the activity.
		float energyDelta = initialEnergy - energy;
		float carbsDelta = initialCarbs - carbs;
		float proteinDelta = initialProtein - protein;
		float fatDelta = initialFat - fat;
		// holder.value must be a CalculatorClickListener, or this cast throws.
		CalculatorClickListener listener = (CalculatorClickListener) holder.value;
		listener.activity.selectedFoods.clear();
		CalculatorActivity activity = listener.activity;
		// The activity's selection is replaced by this dialog's list rather than merged with it.
		activity.selectedFoods.addAll(ingredients);
		// The argument orders differ: addTotals takes energy, fat, carbs, protein, while
		// updateTotals takes carbs, fat, protein, energy.
		activity.addTotals(-energyDelta, -fatDelta, -carbsDelta, -proteinDelta);
		activity.updateTotals(-carbsDelta, -fatDelta, -proteinDelta, -energyDelta);
		activity.postCallback(null);
		return true;
	}

	public MealSummaryDialog(
			Context context,
			ArrayList ingredients,
			float energy,
			float carbs,
			float protein,
			float fat,
			TaggedHolder holder) {
		super(context, R.layout.meal_summary, context.getString(R.string.label_meal_summary));
		this.holder = holder;
		// The list is copied, so removing ingredients here leaves the caller's list untouched
		// until confirm.
		ingredients = new ArrayList(ingredients);
		this.ingredients = ingredients;
		this.energy = energy;
		this.initialEnergy = energy;
		this.carbs = carbs;
		this.initialCarbs = carbs;
		this.protein = protein;
		this.initialProtein = protein;
		this.fat = fat;
		this.initialFat = fat;
		header = view.findViewById(R.id.header);
		summaryText = (TextView) view.findViewById(R.id.text);
		firstButton = (ChoiceButton) view.findViewById(R.id.button1);
		firstButton.setOnClickListener(new IndexClickListener(this, 0));
		UiHelper.updateLockState(context, firstButton);
		secondButton = (ChoiceButton) view.findViewById(R.id.button2);
		secondButton.setOnClickListener(new IndexClickListener(this, 1));
		UiHelper.updateLockState(context, secondButton);
		adapter = new FoodAdapter(this, context, ingredients);
		listView = (ListView) view.findViewById(R.id.list_view);
		listView.setAdapter(adapter);
		UiHelper.applyTextScale(header, PreferenceHelper.getFontScale());
		// The summary is filled once here; after that it changes only through adjust and
		// updateSummary.
		updateSummary();
	}

	@Override
	public final String getNeutralText() {
		return context.getString(R.string.button_ingredient_edit);
	}

	/**
	 * Changes the totals by the given signed amounts. Any exception is caught and the method
	 * returns normally; because the fields are updated first, a failure inside updateSummary
	 * leaves the totals changed but the text out of date.
	 */
	public final void adjust(float deltaEnergy, float deltaCarbs, float deltaProtein, float deltaFat) {
		try {
			energy += deltaEnergy;
			carbs += deltaCarbs;
			protein += deltaProtein;
			fat += deltaFat;
			updateSummary();
		} catch (Exception e) {
			Log.getStackTraceString(e);
		}
	}

	/**
	 * Type 0 builds a meal and type 1 a dish, each with its own localized serving unit. Any other
	 * value builds a plain food measured in "g".
	 */
	public final void openFoodEditor(int type) {
		Context ctx = context;
		Intent intent = new Intent(ctx, FoodEditActivity.class);
		FoodDetails details = new FoodDetails();
		details.supplements = new ArrayList();
		Food food = new Food();
		food.has_ingredients = ingredients.size() > 0;
		details.food = food;
		details.ingredients = ingredients;
		String unit;
		switch (type) {
			case 0:
				unit = ctx.getString(R.string.food_serving_unit_meal);
				food.food_type = "meal";
				break;
			case 1:
				unit = ctx.getString(R.string.food_serving_unit_dish);
				food.food_type = "dish";
				break;
			default:
				unit = "g";
				food.food_type = "food";
				break;
		}
		// All ingredients are merged into one serving of quantity 1 in the chosen unit, and that
		// serving is the record's only entry in servings.
		Serving serving = FoodRepository.combineIngredients(unit, 1.0F, details.ingredients);
		ArrayList servings = new ArrayList();
		Collections.addAll(servings, new Serving[]{serving});
		details.servings = servings;
		
		// The editor gets edit mode plus the record as JSON. The context must be an Activity for
		// the cast below, and the result comes back with request code 1.
		intent.putExtra("EDIT", true);
		intent.putExtra("EXTRA_FOOD_DETAILS",
			new Gson().toJson(details));

		((Activity) ctx).startActivityForResult(intent, 1);
	}


	public final void updateSummary() {
		// The format arguments go in the order carbs, protein, fat, energy, each with one decimal
		// place.
		String statsText = context.getString(R.string.carbs_and_other,
			new Object[]{
				AppUtils.formatFloat(carbs, true, 1),
				AppUtils.formatFloat(protein, true, 1),
				AppUtils.formatFloat(fat, true, 1),
				AppUtils.formatFloat(energy, true, 1)
			});
		summaryText.setText(UiHelper.toSpanned(statsText));
	}
}
