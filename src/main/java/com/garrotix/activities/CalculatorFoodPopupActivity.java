/*
 * Shows a popup form that adds, edits or deletes a custom food: a name, a category, a serving and
 * four nutrient values. onCreate sets up the input fragments and buttons. loadState then copies
 * either the intent extras or the saved state into fields. onResume calls updateViews, which
 * copies those fields into the views once per loadState. Save and delete change both the database
 * and the in-memory FoodRepository, then finish with RESULT_OK. The EDIT extra sets editMode,
 * which picks update over insert and shows the Delete button.
 */
package com.garrotix.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.insulin.PreferenceHelper;
import com.garrotix.R;
import com.garrotix.data.Database;
import com.garrotix.data.FoodRepository;
import com.garrotix.data.FoodRepository.FoodEntry;
import com.garrotix.fragments.DataInputFragment;
import com.garrotix.fragments.DataInputSpinnerFragment;
import com.garrotix.utils.ActivityTracker;
import app.ui2.AppUtils;
import com.garrotix.utils.UiUtils;
import app.ui2.UiHelper;

public class CalculatorFoodPopupActivity extends Activity {

	// Data variable
	private long foodId;
    /**
     * Category the food was loaded under, not the spinner's current choice; replaceFood and
     * removeFood receive this value.
     */
    private int categoryId;
    /**
     * Spinner position written by onSaveInstanceState; it is -1 on a fresh launch, where
     * categoryId picks the position instead.
     */
    private int selectedCategory;
    private String foodName;
    /**
     * Serving label or custom serving text; findPortionIndex maps it to a spinner position.
     */
    private String quantity;
    /**
     * Each nutrient defaults to -1 when its key is missing; updateViews shows any value not above
     * zero as an empty field.
     */
    private float carbs;
    private float proteins;
    private float fats;
    private float calories;
	/**
	 * Set from the EDIT key; decides whether Save updates or inserts and whether Delete is
	 * visible.
	 */
	private boolean editMode = false;

	/**
	 * Lets updateViews fill the views only once after each loadState; without it every onResume
	 * would overwrite what the user has typed.
	 */
	boolean dataLoaded = false;

    // Activity layout
    View popupLayout;
    TextView title;
    TextView saveButton;
    TextView deleteButton;
    TextView cancelButton;
    private EditText nameInput;
    private Spinner categorySpinner;
    private Spinner servingSpinner;
    private EditText customPortionInput;
    private EditText carbsInput;
    private EditText proteinsInput;
    private EditText fatsInput;
    private EditText caloriesInput;

    // Extra views
    private DataInputFragment nameFragment;
    private DataInputFragment customPortionFragment;
    private DataInputFragment carbsFragment;
    private DataInputFragment proteinsFragment;
    private DataInputFragment fatsFragment;
    private DataInputFragment caloriesFragment;
    private DataInputSpinnerFragment categoryFragment;
    private DataInputSpinnerFragment servingFragment;

    // Serving portions
    private String[] portions;

    /**
     * Fetched in updateViews, so it is null until the first onResume; the save and delete paths
     * rely on that having run.
     */
    FoodRepository foodManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        UiHelper.applyLanguage(this, CalculatorFoodPopupActivity.class.getSimpleName());

		setContentView(R.layout.calculator_food_popup);

		popupLayout = findViewById(R.id.calculator_food_popup_layout);

		setTitle(R.string.explanation_title);
		title = findViewById(R.id.calculator_food_popup_title);
		title.setText(getString(R.string.add_edit_food));
		
		FragmentManager fragmentManager = getFragmentManager();

        // The form fields are fragments declared in the layout, so they can be looked up right
        // after setContentView.
        nameFragment = (DataInputFragment)fragmentManager.findFragmentById(R.id.calculator_food_name);
        nameFragment.setMaxLength(100);
        customPortionFragment = (DataInputFragment)fragmentManager.findFragmentById(R.id.calculator_food_custom_portion);
        customPortionFragment.setMaxLength(100);
        carbsFragment = (DataInputFragment)fragmentManager.findFragmentById(R.id.calculator_food_carbs);
        proteinsFragment = (DataInputFragment)fragmentManager.findFragmentById(R.id.calculator_food_proteins);
        fatsFragment = (DataInputFragment)fragmentManager.findFragmentById(R.id.calculator_food_fats);
        caloriesFragment = (DataInputFragment)fragmentManager.findFragmentById(R.id.calculator_food_calories);
        categoryFragment = (DataInputSpinnerFragment)fragmentManager.findFragmentById(R.id.calculator_food_category);
        servingFragment = (DataInputSpinnerFragment)fragmentManager.findFragmentById(R.id.calculator_food_serving);

        nameFragment.setLabel(getString(R.string.food_name));
        nameFragment.setUnitVisible(false);
        nameFragment.setHint("");

        categoryFragment.setLabel(getResources().getString(R.string.logentry_category));
        categoryFragment.setUnit("");

        servingFragment.setLabel(getResources().getString(R.string.food_serving));
        servingFragment.setUnit("");

        customPortionFragment.setLabel("");
        customPortionFragment.setUnitVisible(false);
        customPortionFragment.setHint("");

        carbsFragment.setLabel(getString(R.string.label_carbs));
        carbsFragment.setUnit(getString(R.string.grams));
        // Six characters fit a value like 123.45; calories get seven to allow 1234.56.
        carbsFragment.setMaxLength(6);
        carbsFragment.setHint("000.00");
        carbsFragment.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        proteinsFragment.setLabel(getString(R.string.label_prot));
        proteinsFragment.setUnit(getString(R.string.grams));
        proteinsFragment.setMaxLength(6);
        proteinsFragment.setHint("000.00");
        proteinsFragment.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        fatsFragment.setLabel(getString(R.string.label_fat));
        fatsFragment.setUnit(getString(R.string.grams));
        fatsFragment.setMaxLength(6);
        fatsFragment.setHint("000.00");
        fatsFragment.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        caloriesFragment.setLabel(getString(R.string.label_cal));
        caloriesFragment.setUnit(getString(R.string.unit_kcal));
        caloriesFragment.setMaxLength(7);
        caloriesFragment.setHint("000.00");
        caloriesFragment.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // The inner EditText and Spinner views are kept in fields so later code reads and writes
        // values without going through the fragments.
        nameInput = (EditText)nameFragment.getInputView();
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);

        carbsInput = (EditText)carbsFragment.getInputView();
        proteinsInput = (EditText)proteinsFragment.getInputView();
        fatsInput = (EditText)fatsFragment.getInputView();
        caloriesInput = (EditText)caloriesFragment.getInputView();

        customPortionInput = (EditText)customPortionFragment.getInputView();
        customPortionInput.setInputType(InputType.TYPE_CLASS_TEXT);

        categorySpinner = (Spinner)categoryFragment.getInputView();
        servingSpinner = (Spinner)servingFragment.getInputView();
        servingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                // Position 0 is the custom serving, so the free-text portion field shows only for
                // it and hides for any listed portion.
                customPortionFragment.setVisibility(
                    (servingSpinner.getSelectedItemPosition() < 1) ? View.VISIBLE : View.GONE
                );
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

        // Save button click event
        saveButton = findViewById(R.id.calculator_food_popup_SAVE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // editMode picks update for an existing food and insert for a new one; both
                // validate through buildFoodEntry first.
                if (editMode) {
                    updateFood();
                } else {
                    saveNewFood();
                }
            }
        });

		// Delete button click event
		deleteButton = findViewById(R.id.calculator_food_popup_DELETE);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deleteFood();
			}
		});		

		// Cancel button click event		
		cancelButton = findViewById(R.id.calculator_food_popup_CANCEL);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel returns without touching the database or the repository.
				setResult(RESULT_CANCELED);
				close();
			}
		});

        // Index 0 of this array is treated as the custom serving typed into customPortionInput;
        // the other entries are fixed labels shown in the serving spinner.
        portions = getResources().getStringArray(R.array.food_portions_array);

		// For non-metric units the labels at positions 1 and 2 are replaced, so quantities saved
		// with these labels map back to the same positions in findPortionIndex.
		if (!PreferenceHelper.isUnitsMetric()) {
			portions[1] = "1 oz";
			portions[2] = "1 fl oz";
		}
		
		// Read passed data
		loadState((savedInstanceState == null) ? getIntent().getExtras() : savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
        ActivityTracker.activityStarted(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
        ActivityTracker.activityStopped(this);
	}
	
	/**
	 * Returns the spinner position for a stored serving by a case-insensitive match against
	 * positions 1 onward, so the custom entry at 0 is never matched by text. A null serving gives
	 * 1. An unmatched one gives 0, so updateViews shows the custom field holding that text.
	 * Example: "1 OZ" under non-metric units returns 1, while "half a cup" returns 0.
	 */
	int findPortionIndex(String portion) {
		int result = 0;

		// Try to map quantity to the index in the portions list
		if (portion != null) {
			for (int itemN = 1; itemN < portions.length; ++itemN) {
				if (portion.equalsIgnoreCase(portions[itemN])) {
					result = itemN;
					break;
				}
			}
		} else {
			result = 1;
		}

		return result;
	}
	
	/**
	 * Reads and checks the form, returning a FoodEntry, or null after showing a warning dialog.
	 * Null comes back for an empty trimmed name, a custom serving with empty text, or all four
	 * nutrient fields empty; both callers then stay on the form.
	 */
	private FoodEntry buildFoodEntry() {
		FoodEntry result = null;

        String name = nameInput.getText().toString().trim();

		if (name.isEmpty()) {
            UiHelper.showTitledDialog(this, getString(R.string.warning), getString(R.string.food_name_empty));
		} else {
            int cat = categorySpinner.getSelectedItemPosition();

            int servingIndex = servingSpinner.getSelectedItemPosition();
            String serving = portions[servingIndex];
            // Position 0 takes the serving from the custom text instead of the portions label.
            if (servingIndex == 0) {
                serving = customPortionInput.getText().toString().trim();

                if (serving.isEmpty()) {
                    UiHelper.showTitledDialog(this, getString(R.string.warning), getString(R.string.food_serving_empty));
                    return null;
                }
            }

            String stringCarbs = carbsInput.getText().toString();
            // A single empty nutrient field counts as 0; e.g. only calories typed as 250 gives
            // carbs, proteins and fats of 0.
            float carbs =  (stringCarbs.isEmpty() ? 0.0f : AppUtils.parseLocalizedFloat(stringCarbs));

            String stringProt = proteinsInput.getText().toString();
            float prot =  (stringProt.isEmpty() ? 0.0f : AppUtils.parseLocalizedFloat(stringProt));

            String stringFat = fatsInput.getText().toString();
            float fat =  (stringFat.isEmpty() ? 0.0f : AppUtils.parseLocalizedFloat(stringFat));

            String stringCal = caloriesInput.getText().toString();
            float cal =  (stringCal.isEmpty() ? 0.0f : AppUtils.parseLocalizedFloat(stringCal));

            // The entry is refused only if every nutrient field is empty; a field holding 0 still
            // counts as filled.
            if (stringCarbs.isEmpty() && stringProt.isEmpty() && stringFat.isEmpty() && stringCal.isEmpty()) {
                UiHelper.showTitledDialog(this, getString(R.string.warning), getString(R.string.food_nutrition_empty));
            } else {
                result = new FoodEntry(this, name, serving, cat, fat, carbs, prot, cal);
                result.custom = true;
                // The loaded foodId is carried over, which updateFood relies on; saveNewFood
                // overwrites it with the database id.
                result.id = foodId;
            }
        }

        return result;
	}

    /**
     * Inserts first and copies the database id into the entry before adding it to the repository,
     * so the in-memory entry shares the row's id and later edits or deletes can find it.
     */
    private void saveNewFood() {
        FoodEntry entry = buildFoodEntry();
        if (entry != null) {
            entry.id = Database.getInstance(this).insertFood(foodManager.toRecord(entry), System.currentTimeMillis()).id;

            foodManager.addFood(entry);

            // Return success to parent activity
            setResult(RESULT_OK);
            close();
        }
    }

    /**
     * Replaces the entry in the repository under the loaded categoryId, then writes the same
     * record to the database using the id from buildFoodEntry.
     */
    private void updateFood() {
        FoodEntry entry = buildFoodEntry();
        if (entry != null) {
            foodManager.replaceFood(categoryId, entry);

            Database.getInstance(this).updateFood(foodManager.toRecord(entry), System.currentTimeMillis());

            // Return success to parent activity
            setResult(RESULT_OK);
            close();
        }
    }

	/**
	 * Deletes only after the user confirms. Both the database row and the repository entry are
	 * removed by foodId, the latter under the loaded categoryId. Cancelling or dismissing the
	 * dialog does nothing.
	 */
	private void deleteFood() {
		UiUtils.showConfirmation(this, new UiUtils.DialogListener() {

            @Override
            public void onConfirm() {
                // Delete the food from the database
                Database.getInstance(CalculatorFoodPopupActivity.this).deleteFood(foodId);

                // Remove entry from the food list
                foodManager.removeFood(categoryId, foodId);

                // Return success to parent activity
                setResult(RESULT_OK);
                close();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onDismiss() {

            }

        }, getResources().getString(R.string.dialog_delete_food_title), getResources().getString(R.string.dialog_delete_food_message));
	}
	
	/**
	 * Copies the form values from the extras or saved state into fields, with -1 or false where a
	 * key is missing. It clears dataLoaded so the next updateViews writes these values into the
	 * views.
	 */
	void loadState(Bundle state) {
		// Retrieve all parameters from parent Activity
		editMode = state.getBoolean("EDIT", false);
		foodName = state.getString("Food Name");
		foodId = state.getLong("FoodId", -1);
		categoryId = state.getInt("Category ID", -1);
		selectedCategory = state.getInt("Selected Category", -1);
		quantity = state.getString("QUANTITY");
		carbs = state.getFloat("Carbs", -1);
		proteins = state.getFloat("Proteins", -1);
		fats = state.getFloat("Fats", -1);
		calories = state.getFloat("Calories", -1);

		dataLoaded = false;
	}
	
	/**
	 * Runs on every resume: it re-reads preferences, fetches the repository and applies the theme,
	 * then fills the views only if loadState ran since the last fill.
	 */
	void updateViews() {
		// Setup screen format according to the user preferences
        boolean settingsChanged = UiHelper.applyLanguage(this, CalculatorFoodPopupActivity.class.getSimpleName());

		PreferenceHelper.initialize(this, false);
        foodManager = FoodRepository.getInstance(this, settingsChanged);

        // Dark UI
        UiUtils.applyTheme(popupLayout, PreferenceHelper.isDarkModeEnabled());

		// Fill in the spinner and the text fields
		if (!dataLoaded) {
			if (editMode) {
				deleteButton.setVisibility(View.VISIBLE);
			} else {
				deleteButton.setVisibility(View.GONE);			
			}
			
			nameInput.setText(foodName);

			// Category list
            if (categoryId == 17) {
                // A category id of 17 is replaced by 0 before it is used as a spinner position.
                categoryId = 0;
            }

            categoryFragment.setItems(foodManager.categories);
            // A saved spinner position wins over the loaded category; e.g. after recreation a
            // selectedCategory of 3 selects position 3 even if categoryId is 5.
            categorySpinner.setSelection((selectedCategory >= 0) ? selectedCategory : categoryId);

            servingFragment.setItems(portions);
            int index = findPortionIndex(quantity);
            servingSpinner.setSelection(index);
            customPortionFragment.setVisibility((servingSpinner.getSelectedItemPosition() >= 1) ? View.GONE : View.VISIBLE);
            // Index 0 means the stored text matched no listed label, so that text goes into the
            // visible custom portion field.
            if (index == 0) {
                customPortionInput.setText(quantity);
            }

            // A value of 0 or the -1 default leaves the field empty so its hint shows; a positive
            // value is formatted by AppUtils.formatTrimmed with 2 as the digit count.
            carbsInput.setText((carbs > 0) ? AppUtils.formatTrimmed(carbs, 2) : "");
            proteinsInput.setText((proteins > 0) ? AppUtils.formatTrimmed(proteins, 2) : "");
            fatsInput.setText((fats > 0) ? AppUtils.formatTrimmed(fats, 2) : "");
            caloriesInput.setText((calories > 0) ? AppUtils.formatTrimmed(calories, 2) : "");

			// mark data as loaded
			dataLoaded = true;
		}
		
	}

	/**
	 * Save, delete and cancel all end here after their setResult call.
	 */
	protected void close() {
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();

        UiHelper.recreateIfLanguageChanged(this, CalculatorFoodPopupActivity.class.getSimpleName());

		PreferenceHelper.initialize(this, false);
		updateViews();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only stores the new intent for getIntent; extras are read from the intent only in
		// onCreate.
		setIntent(intent);
	}
	
	/**
	 * Writes the current inputs under the keys loadState reads. Category goes in as the loaded
	 * category plus the selected spinner position, and quantity as the selected label. For the
	 * custom entry the typed text is stored instead.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putBoolean("EDIT", editMode);
		savedInstanceState.putString("Food Name", nameInput.getText().toString());
		savedInstanceState.putLong("FoodId", foodId);
		savedInstanceState.putInt("Category ID", categoryId);
		savedInstanceState.putInt("Selected Category", categorySpinner.getSelectedItemPosition());
		savedInstanceState.putString("QUANTITY", (servingSpinner.getSelectedItemPosition() == 0)
				? customPortionInput.getText().toString() : servingSpinner.getSelectedItem().toString());
		savedInstanceState.putFloat("Carbs", AppUtils.parseLocalizedFloat(carbsInput.getText().toString()));
		savedInstanceState.putFloat("Proteins", AppUtils.parseLocalizedFloat(proteinsInput.getText().toString()));
		savedInstanceState.putFloat("Fats", AppUtils.parseLocalizedFloat(fatsInput.getText().toString()));
		savedInstanceState.putFloat("Calories", AppUtils.parseLocalizedFloat(caloriesInput.getText().toString()));
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// loadState clears dataLoaded, so the updateViews call in the following onResume refills
		// the views from the restored values.
		loadState(savedInstanceState);
	}
	
}
