/*
 * Edits one food entry: it loads a FoodDetails object from a bundle, shows its fields in the input
 * views, and writes the inputs back into that same object when saving. onCreate only finds and
 * configures the views. loadFoodFromBundle, called from onRestoreInstanceState or onResume, parses
 * the JSON extras, mirrors the first serving into public fields and clears dataLoaded. onResume
 * then fills the views once, enables or disables them, and shows any stored photo. saveForm copies
 * the inputs into foodDetails.food and the shared serving object, and it runs both before the save
 * task and in onSaveInstanceState, which serializes foodDetails back under the same key that the
 * loader reads.
 */
package com.garrotix.activities;

import app.dispatch.TaskRunnable;

import app.ui.ClickDispatcher;
import app.ui.IngredientRowView;
import app.ui.RowClickListener;

import app.ui2.AnalyticsUtils;
import app.ui2.AppUtils;
import app.ui2.UiHelper;

import app.listeners.DispatchingCallback;
import app.listeners.FoodEditClickListener;
import app.listeners.FoodEditRunnable;
import app.listeners.KeyboardLayoutListener;
import app.listeners.PhotoCaptureActivity;

import app.task.TaskRunner;
import app.callback.CallbackDispatcher;
import app.ui.callbacks.CallbackRunner;

import app.database.EntryStore;
import app.database.FoodRepository;
import app.insulin.PreferenceHelper;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.listeners.FoodSaveTask;
import com.google.gson.Gson;
import com.garrotix.R;
import com.garrotix.comm.dto.food.Food;
import com.garrotix.comm.dto.food.FoodDetails;
import com.garrotix.comm.dto.food.IngredientDetails;
import com.garrotix.comm.dto.food.Serving;
import com.garrotix.fragments.ChoiceButton;
import com.garrotix.fragments.DataInputFragment;
import com.garrotix.fragments.DataInputSpinnerFragment;
import com.garrotix.fragments.ImageButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The superclass delivers picked or captured images through the onImageReceived and
 * onImageCancelled overrides below, and the permission results for the photo flow arrive in
 * onRequestPermissionsResult.
 */
public class FoodEditActivity extends PhotoCaptureActivity {

    public static final int DEFAULT_INDEX = 0;

    /**
     * Stays -1 until loadFoodFromBundle copies foodDetails.food.input_id into it; the favourites
     * query for source code 7 uses this value as the food id.
     */
    public long inputId = -1;
    /**
     * dataLoaded is cleared by every loadFoodFromBundle call and set at the end of onResume's fill
     * block, so the views are refilled exactly once after each load; editMode comes from the
     * "EDIT" extra and is forced on for source code 7.
     */
    public boolean editMode = false, dataLoaded = false;
    public String foodName = "", brand, barcode = "";
    public int glycemicIndex;
    /**
     * These are copies of the first serving's values; displayNutrition shows any value of -1 or
     * less as an empty field, and sodium and cholesterol are held in the unit that is divided by
     * 1000 on save.
     */
    public float carbs = 0.0f, protein = 0.0f, totalFat = 0.0f, calories = 0.0f,
            saturatedFat, transFat, cholesterol, sodium, fiber, alcohol, sugars;
    /**
     * Raw list of IngredientDetails taken from foodDetails.ingredients; when it is null, the
     * ingredients container is hidden and showIngredients does nothing.
     */
    public List ingredients;
    public long servingId;
    public boolean favorite = false;
    /**
     * The default 9 is overwritten on every load; 0 hides the source row and 7 makes the whole
     * form read-only.
     */
    public int externalSourceCode = 9, servingIndex;
    public FoodDetails foodDetails;
    /**
     * This is the same object that is stored in foodDetails.servings, so saveForm's writes to it
     * reach the serialized foodDetails without copying.
     */
    public Serving serving;
    public boolean editable;
    /**
     * onResume sets this to the absolute path of the user's food photo directory, and
     * loadPhotoBitmap decodes whatever file this path names.
     */
    public String photoPath;
    public Bitmap photoBitmap;
    /**
     * Once true, a later showPhoto call with no bitmap returns at once instead of resetting the
     * photo views.
     */
    public boolean photoLoaded = false;
    public long photoTimestamp = 0;
    /**
     * Holds the bundle from onRestoreInstanceState until onResume has used it, and onResume then
     * sets it back to null so the next load falls back to the intent extras.
     */
    private Bundle restoredState;

    public View rootView, sourceRow, servingContainer, detailsPanel;
    public TextView sourceLabel, photoLabel;
    public LinearLayout ingredientsList;
    public ImageView photoView;
    public DataInputFragment barcodeFragment;
    public ProgressBar progressBar;
    public KeyboardLayoutListener layoutListener;

    public EditText nameInput, brandInput, barcodeInput, glycemicIndexInput,
            carbsInput, proteinInput, fatInput, caloriesInput, saturatedFatInput, transFatInput,
            fiberInput, sugarsInput, sodiumInput, cholesterolInput, alcoholInput;

    public ChoiceButton servingChoice, languageChoice;
    public ImageButton addServingButton, removeServingButton;

    /**
     * Stores the index, moves the choice button to it, and posts a TaskRunner with code 12 and the
     * chosen serving so that it runs after the current UI work on the button's thread.
     */
    public static void selectServing(FoodEditActivity activity, int index, Serving s) {
        activity.servingIndex = index;
        activity.servingChoice.setSelection(index);
        activity.servingChoice.post(new TaskRunner(activity, 12, s, false));
    }

    @Override
    public final String getScreenName() {
        // The same string is passed to UiHelper.applyLanguage in onResume, so the two must stay
        // equal.
        return "FoodPopupActivity";
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // No food data is read here; the views are only wired up, and the data is filled in later
        // by onResume.
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.title_activity_food));
        setContentLayout(R.layout.activity_food_edit);

        rootView = findViewById(R.id.food_root);
        fitContentInMiddle(findViewById(R.id.main_container));

        sourceRow = findViewById(R.id.food_source_row);
        sourceLabel = (TextView) findViewById(R.id.food_source_label);
        ingredientsList = (LinearLayout) findViewById(R.id.ingredients);

        barcodeFragment = (DataInputFragment) findViewById(R.id.data_input_barcode);
        barcodeInput = (EditText) barcodeFragment.getInputView();
        barcodeFragment.setLabel(getString(R.string.food_barcode));
        barcodeFragment.hideSuffix();
        // A barcode is limited to 13 digits of numeric input, which matches the 13-character hint.
        barcodeFragment.setMaxLength(13);
        barcodeFragment.setHint("0000000000000");
        barcodeFragment.setInputType(EditorInfo.TYPE_CLASS_NUMBER);

        DataInputFragment glycemicIndexFragment = (DataInputFragment) findViewById(R.id.data_input_glycemic_index);
        glycemicIndexInput = (EditText) glycemicIndexFragment.getInputView();
        glycemicIndexFragment.setLabel(getString(R.string.food_glycemic_index));
        glycemicIndexFragment.hideSuffix();
        // The glycemic index accepts up to three digits.
        glycemicIndexFragment.setMaxLength(3);
        glycemicIndexFragment.setHint("0");
        glycemicIndexFragment.setInputType(EditorInfo.TYPE_CLASS_NUMBER);

        DataInputSpinnerFragment languageSpinnerFragment = (DataInputSpinnerFragment) findViewById(R.id.data_input_language);
        languageSpinnerFragment.setLabel(getString(R.string.food_language));
        // The displayed entries come from language_list, but saveForm and onResume map the
        // selection index through locale_tags_list, so both arrays must have the same order and
        // length.
        languageSpinnerFragment.setValidEntries(getResources().getStringArray(R.array.language_list));
        languageChoice = languageSpinnerFragment.getSpinnerView();
        languageChoice.setOnClickListener(new FoodEditClickListener(this, 1));

        DataInputFragment carbsFragment = (DataInputFragment) findViewById(R.id.data_input_carbs);
        DataInputFragment proteinFragment = (DataInputFragment) findViewById(R.id.data_input_protein);
        DataInputFragment fatFragment = (DataInputFragment) findViewById(R.id.data_input_fat);
        DataInputFragment caloriesFragment = (DataInputFragment) findViewById(R.id.data_input_calories);
        DataInputFragment saturatedFatFragment = (DataInputFragment) findViewById(R.id.data_input_saturated_fat);
        DataInputFragment transFatFragment = (DataInputFragment) findViewById(R.id.data_input_trans_fat);
        DataInputFragment fiberFragment = (DataInputFragment) findViewById(R.id.data_input_fiber);
        DataInputFragment sugarsFragment = (DataInputFragment) findViewById(R.id.data_input_sugars);
        DataInputFragment sodiumFragment = (DataInputFragment) findViewById(R.id.data_input_sodium);
        DataInputFragment cholesterolFragment = (DataInputFragment) findViewById(R.id.data_input_cholesterol);
        DataInputFragment alcoholFragment = (DataInputFragment) findViewById(R.id.data_input_alcohol);

        // A null suffix falls back to grams; only calories (kcal) and sodium and cholesterol (mg)
        // pass their own suffix.
        configureNumberField(carbsFragment, R.string.food_carbs_per_serving, null);
        configureNumberField(proteinFragment, R.string.food_protein_per_serving, null);
        configureNumberField(fatFragment, R.string.food_fat_per_serving, null);
        configureNumberField(caloriesFragment, R.string.food_calories_per_serving, getString(R.string.kcal));
        configureNumberField(saturatedFatFragment, R.string.food_saturated_fat_per_serving, null);
        configureNumberField(transFatFragment, R.string.food_trans_fat_per_serving, null);
        configureNumberField(fiberFragment, R.string.food_fiber_per_serving, null);
        configureNumberField(sugarsFragment, R.string.food_sugars_per_serving, null);
        configureNumberField(sodiumFragment, R.string.food_sodium_per_serving, getString(R.string.mg));
        configureNumberField(cholesterolFragment, R.string.food_cholesterol_per_serving, getString(R.string.mg));
        configureNumberField(alcoholFragment, R.string.food_alcohol_per_serving, null);

        nameInput = (EditText) findViewById(R.id.edit_name);
        // The name may wrap over three visible lines, while the brand stays a plain single-line
        // text field.
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        nameInput.setLines(3);
        brandInput = (EditText) findViewById(R.id.edit_brand);
        brandInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);
        carbsInput = (EditText) carbsFragment.getInputView();
        proteinInput = (EditText) proteinFragment.getInputView();
        fatInput = (EditText) fatFragment.getInputView();
        caloriesInput = (EditText) caloriesFragment.getInputView();
        saturatedFatInput = (EditText) saturatedFatFragment.getInputView();
        transFatInput = (EditText) transFatFragment.getInputView();
        fiberInput = (EditText) fiberFragment.getInputView();
        sugarsInput = (EditText) sugarsFragment.getInputView();
        sodiumInput = (EditText) sodiumFragment.getInputView();
        cholesterolInput = (EditText) cholesterolFragment.getInputView();
        alcoholInput = (EditText) alcoholFragment.getInputView();

        servingChoice = (ChoiceButton) findViewById(R.id.serving_choice);
        detailsPanel = findViewById(R.id.food_details);
        servingContainer = findViewById(R.id.serving_container);
        addServingButton = (ImageButton) findViewById(R.id.serving_add);
        addServingButton.setOnClickListener(new FoodEditClickListener(this, 2));
        removeServingButton = (ImageButton) findViewById(R.id.serving_remove);
        removeServingButton.setOnClickListener(new FoodEditClickListener(this, 3));

        photoView = (ImageView) findViewById(R.id.food_photo);
        progressBar = (ProgressBar) findViewById(R.id.pb_loading_photo);
        photoLabel = (TextView) findViewById(R.id.food_photo_label);
        photoLabel.setOnClickListener(new FoodEditClickListener(this, 4));

        // The listener is registered on the root view's tree observer, so it is called on every
        // global layout pass of the screen.
        layoutListener = new KeyboardLayoutListener(this, 1);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Applies the shared setup for the eleven nutrient fields: a label, a suffix defaulting to
     * grams, at most 6 characters to match the "000.00" hint, and decimal numeric input.
     */
    public final void configureNumberField(DataInputFragment field, int label, String suffix) {
        field.setLabel(getString(label));
        field.setSuffix(suffix != null ? suffix : getString(R.string.grams));
        field.setMaxLength(6);
        field.setHint("000.00");
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_food, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only request codes 11 and 12 are handled here, and all others go to the superclass. A
        // grant for 11 opens the image source dialog, and a grant for 12 goes on to the camera
        // permission request. A denial, or an empty result array as Android returns for an
        // interrupted request, shows the file permission dialog for 11 only.
        if (requestCode == 11 || requestCode == 12) {
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && requestCode == 11) {
                showImageSourceDialog();
            } else if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && requestCode == 12) {
                UiHelper.requestCameraPermission(this, rootView);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                if (requestCode == 11) {
                    builder.setTitle(R.string.file_permission_title).setMessage(R.string.file_permission_message)
                            .setPositiveButton(android.R.string.ok, null).show();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume reads getIntent() only while dataLoaded is false, so the new extras are used
        // only on the next load.
        setIntent(intent);
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Delete appears only for an entry opened in edit mode that is also editable, and save
        // appears only when the entry is editable; onResume calls invalidateOptionsMenu once both
        // flags are known.
        menu.findItem(R.id.action_delete_food_input).setVisible(editMode && editable);
        menu.findItem(R.id.action_save_food_input).setVisible(editable);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Items the superclass consumes stop here before the food-specific cases.
        boolean handled = super.onOptionsItemSelected(item);
        if (handled) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.action_save_food_input: {
                // saveForm(true) shows an error dialog and returns false without touching
                // foodDetails when validation fails, so the save task starts only for valid input.
                if (saveForm(true)) {
                    UiHelper.showProgressTask(this, new FoodSaveTask(FoodEditActivity.this), getString(R.string.saving_data), getString(R.string.please_wait));
                }
            }
            break;
            case R.id.action_delete_food_input: {
                // Deletion waits for the warning dialog, whose answer goes to CallbackDispatcher
                // with code 17; this case is last, so it needs no break.
                UiHelper.showWarningDialog(this, new CallbackDispatcher(this, 17), getResources().getString(R.string.delete_food),
                        getResources().getString(R.string.sure_delete_food));
            }
        }

        return false;
    }

    /**
     * Reads every input first, then validates only when checkInput is true, and only after that
     * writes to foodDetails.food and serving. A failed check returns before any write. With
     * checkInput false, as in onSaveInstanceState, the inputs are written even if the name is
     * blank.
     */
    public final boolean saveForm(boolean checkInput) {
        String name = nameInput.getText().toString();
        String brand = brandInput.getText().toString();
        String carbString = carbsInput.getText().toString();
        // An empty field counts as 0 after the emptiness has been recorded for validation. The
        // remaining nutrients go through parseLocalizedFloat as well.
        float carb = carbString.isEmpty() ? 0.0f : AppUtils.parseLocalizedFloat(carbString);
        String proteinString = proteinInput.getText().toString();
        float protein = proteinString.isEmpty() ? 0.0f : AppUtils.parseLocalizedFloat(proteinString);
        String fatString = fatInput.getText().toString();
        float fat = fatString.isEmpty() ? 0.0f : AppUtils.parseLocalizedFloat(fatString);
        String calString = caloriesInput.getText().toString();
        float calories = calString.isEmpty() ? 0.0f : AppUtils.parseLocalizedFloat(calString);
        float saturatedFat = AppUtils.parseLocalizedFloat(saturatedFatInput.getText().toString());
        float transFat = AppUtils.parseLocalizedFloat(transFatInput.getText().toString());
        float fiber = AppUtils.parseLocalizedFloat(fiberInput.getText().toString());
        float sugars = AppUtils.parseLocalizedFloat(sugarsInput.getText().toString());
        // Sodium and cholesterol are typed in mg and stored divided by 1000; for example, typing
        // 250 stores 0.25, and displayNutrition multiplies it back.
        float sodium = AppUtils.parseLocalizedFloat(sodiumInput.getText().toString()) / 1000;
        float cholesterol = AppUtils.parseLocalizedFloat(cholesterolInput.getText().toString()) / 1000;
        float alcohol = AppUtils.parseLocalizedFloat(alcoholInput.getText().toString());
        if (checkInput) {
            // A name that is only spaces counts as empty.
            if (name.trim().isEmpty()) {
                UiHelper.showTitledDialog(this, getString(R.string.error), getString(R.string.err_food_title_empty));
                return false;
            }
            // At least one of carbs, protein, fat or calories must have text; a form with only
            // fiber filled in fails here with err_food_details_empty.
            if (carbString.isEmpty() && proteinString.isEmpty() && fatString.isEmpty() && calString.isEmpty()) {
                UiHelper.showTitledDialog(this, getString(R.string.error), getString(R.string.err_food_details_empty));
                return false;
            }
        }

        String barcodeString = barcodeInput.getText().toString().trim();
        String glycemicIndexString = glycemicIndexInput.getText().toString().trim();
        String[] locale_tags = getResources().getStringArray(R.array.locale_tags_list);
        // The spinner position indexes the parallel locale_tags_list array; for example, position
        // 0 stores the first tag in that array.
        String locale = locale_tags[languageChoice.getSelection()];

        foodDetails.food.name = name;
        foodDetails.food.brand = brand;
        foodDetails.food.barcode = barcodeString;
        foodDetails.food.glycemic_index = AppUtils.parseIntLenient(glycemicIndexString);
        foodDetails.food.language = locale;
        // An input_id of 0 marks an entry not yet saved under this user, including a copy made by
        // loadFoodFromBundle, so its external source code is reset to 0 and the source row will be
        // hidden on the next load.
        if (foodDetails.food.input_id == 0) {
            foodDetails.food.external_source_code = 0;
        }

        serving.total_carbs = carb;
        serving.protein = protein;
        serving.total_fat = fat;
        serving.calories = calories;
        serving.saturated_fat = saturatedFat;
        serving.trans_fat = transFat;
        serving.fiber = fiber;
        serving.sugars = sugars;
        serving.sodium = sodium;
        serving.cholesterol = cholesterol;
        serving.alcohol = alcohol;

        // The modification time uses server time from PreferenceHelper rather than the device
        // clock.
        serving.date_modified = PreferenceHelper.getServerTimeMillis();

        return true;
    }

    @Override
    public final void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        // loadFoodFromBundle also clears dataLoaded, so the onResume that follows refills every
        // view from the restored state instead of keeping stale values.
        restoredState = savedState;
        loadFoodFromBundle(savedState);
    }

    @Override
    public final void onResume() {
        // The menu item is selected before super.onResume runs.
        selectMenuItem(R.id.food_menu_item);
        super.onResume();
        UiHelper.applyLanguage(this, "FoodPopupActivity");
        // PreferenceHelper is initialized before getFontScale here and before getCurrentUserId is
        // used further down.
        PreferenceHelper.initialize(this, true);
        UiHelper.applyTextScale(rootView, PreferenceHelper.getFontScale());

        if (!dataLoaded) {
            // A restored state takes priority over the launch intent, and it is consumed once.
            loadFoodFromBundle(restoredState != null ? restoredState : getIntent().getExtras());
            restoredState = null;
            // editable must be set before updateServingChoice, which sizes the serving list and
            // shows the add and remove buttons according to it.
            editable = externalSourceCode != 7;
            updateServingChoice();

            // Source code 0 means there is no external source to name, so the row is hidden.
            if (externalSourceCode == 0) {
                sourceRow.setVisibility(View.GONE);
            } else {
                sourceRow.setVisibility(View.VISIBLE);
                sourceLabel.setText(FoodRepository.sourceName(externalSourceCode));
            }
            photoLabel.setVisibility(editable ? View.VISIBLE : View.GONE);
            nameInput.setText(foodName);
            brandInput.setText(brand);
            // The barcode input is shown only for entries whose food_type is exactly "food".
            barcodeInput.setVisibility(foodDetails.food.food_type.equals("food") ? View.VISIBLE : View.GONE);
            barcodeInput.setText(barcode);
            // A glycemic index of -1 or less shows as an empty field.
            glycemicIndexInput.setText(glycemicIndex > -1 ? AppUtils.formatTrimmed(glycemicIndex, 1) : "");

            String locale_tag = foodDetails.food.language;
            // The stored language tag is looked up in locale_tags_list, and its position becomes
            // the spinner selection.
            int pos = AppUtils.findStringIndexInArray(getResources(), R.array.locale_tags_list, locale_tag);
            languageChoice.setSelection(pos);

            displayNutrition();
            showIngredients();
            // A stored photo is looked for only for an entry saved under a user (input_id above 0)
            // that has a photo timestamp.
            if (foodDetails.food.input_id > 0 && foodDetails.food.photo_timestamp > 0) {
                File cacheDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                File privatePhotoDir = UiHelper.getFoodDir(this, PreferenceHelper.getCurrentUserId());
                // The photo file is named after the input id; for example, input_id 42 looks for
                // 42.jpg in the user's food directory, and nothing happens if that file is
                // missing.
                File photoFile = new File(privatePhotoDir, foodDetails.food.input_id + ".jpg");
                if (photoFile.exists()) {
                    photoPath = privatePhotoDir.getAbsolutePath();
                    photoBitmap = UiHelper.decodeImageFile(UiHelper.getFoodDir(this, PreferenceHelper.getCurrentUserId()), "" + foodDetails.food.input_id, ".jpg");
                    photoTimestamp = foodDetails.food.photo_timestamp;
                    // The decoded bitmap is also written as a JPEG into the app's external
                    // pictures directory and as a PNG named LastFoodPhoto before it is displayed.
                    UiHelper.saveJpeg(photoBitmap, cacheDir, "DiabetesM_food_photo");
                    UiHelper.savePng(photoBitmap, "LastFoodPhoto");
                    showPhoto();
                }
            }

            // The flag is set here, so the block above runs again only after another
            // loadFoodFromBundle.
            dataLoaded = true;

            if (!editable) {
                // For a read-only entry, CallbackRunner with code 18 is posted to run after the
                // name field's current layout work.
                nameInput.post(new CallbackRunner(this, 18));
            }
            nameInput.setEnabled(editable);
            brandInput.setEnabled(editable);
            barcodeInput.setEnabled(editable);
            glycemicIndexInput.setEnabled(editable);
            languageChoice.setEnabled(editable);
            ingredientsList.setVisibility(ingredients == null ? View.GONE : View.VISIBLE);
            carbsInput.setEnabled(editable);
            proteinInput.setEnabled(editable);
            fatInput.setEnabled(editable);
            caloriesInput.setEnabled(editable);
            saturatedFatInput.setEnabled(editable);
            transFatInput.setEnabled(editable);
            fiberInput.setEnabled(editable);
            sugarsInput.setEnabled(editable);
            sodiumInput.setEnabled(editable);
            cholesterolInput.setEnabled(editable);
            alcoholInput.setEnabled(editable);
            // Refreshes the menu so that onPrepareOptionsMenu sees the final editMode and editable
            // values.
            invalidateOptionsMenu();
        }
    }

    /**
     * Fills the inputs from the mirrored fields, not from serving, so it shows the first serving
     * as loaded. Sodium and cholesterol are scaled back to mg with three decimals; for example,
     * 0.0125 shows as 12.5 subject to formatFloat's trimming.
     */
    public final void displayNutrition() {
        carbsInput.setText(carbs > -1 ? AppUtils.formatFloat(carbs, true, 2) : "");
        proteinInput.setText(protein > -1 ? AppUtils.formatFloat(protein, true, 2) : "");

        fatInput.setText(totalFat > -1 ? AppUtils.formatFloat(totalFat, true, 2) : "");

        caloriesInput.setText(calories > -1 ? AppUtils.formatFloat(calories, true, 2) : "");
        saturatedFatInput.setText(saturatedFat > -1 ? AppUtils.formatFloat(saturatedFat, true, 2) : "");
        transFatInput.setText(transFat > -1 ? AppUtils.formatFloat(transFat, true, 2) : "");
        fiberInput.setText(fiber > -1 ? AppUtils.formatFloat(fiber, true, 2) : "");
        sugarsInput.setText(sugars > -1 ? AppUtils.formatFloat(sugars, true, 2) : "");
        sodiumInput.setText(sodium > -1 ? AppUtils.formatFloat(sodium * 1000, true, 3) : "");
        cholesterolInput.setText(cholesterol > -1 ? AppUtils.formatFloat(cholesterol * 1000, true, 3) : "");
        alcoholInput.setText(alcohol > -1 ? AppUtils.formatFloat(alcohol, true, 2) : "");
    }

    /**
     * A serving size of 0 turns the choice into a single "copy to custom" button (listener code 0)
     * and hides all serving controls. Otherwise, each serving becomes an entry made of its
     * formatted size, a space and its name. An editable entry gets an extra "add serving" item at
     * the end.
     */
    public final void updateServingChoice() {
        String[] args;
        if (serving.serving_size == 0) {
            servingChoice.setText(getString(R.string.copy_to_custom));
            servingChoice.setOnClickListener(new FoodEditClickListener(this, 0));
            addServingButton.setVisibility(View.GONE);
            removeServingButton.setVisibility(View.GONE);
            servingContainer.setVisibility(View.GONE);
        } else {
            // The extra slot holds the "add serving" item, so an editable food with two servings
            // gets three entries.
            int servingCount = editable ? foodDetails.servings.size() + 1 : foodDetails.servings.size();
            args = new String[servingCount];

            for (int i = 0; i < foodDetails.servings.size(); i++) {
                args[i] = AppUtils.formatTrimmed(foodDetails.servings.get(i).serving_size, 1) + " " +
                        foodDetails.servings.get(i).serving;
            }

            if (editable) {
                args[servingCount - 1] = getString(R.string.add_serving);
            }

            servingChoice.setTitle(getString(R.string.serving_title));
            servingChoice.setSelectionList(args);
            servingChoice.setSelection(servingIndex);
            // Removal is enabled only when more than one real serving exists in the editable case;
            // one serving plus the add item gives 2, which leaves it disabled.
            removeServingButton.setEnabled(servingCount > 2);
            servingChoice.setOnClickListener(new ClickDispatcher(16, this, args));
            addServingButton.setVisibility(editable ? View.VISIBLE : View.GONE);
            removeServingButton.setVisibility(editable ? View.VISIBLE : View.GONE);
            servingContainer.setVisibility(View.VISIBLE);

            // Meals and dishes keep their servings fixed: the choice is disabled and the remove
            // and barcode controls are hidden, overriding the visibility set just above.
            if (foodDetails.food.food_type.equals("meal") || foodDetails.food.food_type.equals("dish")) {
                servingChoice.setEnabled(false);
                removeServingButton.setVisibility(View.GONE);
                barcodeFragment.setVisibility(View.GONE);
            } else {
                servingChoice.setEnabled(true);
                removeServingButton.setVisibility(editable ? View.VISIBLE : View.GONE);
                barcodeFragment.setVisibility(View.VISIBLE);
                barcodeFragment.setEnabled(editable);
            }
        }
    }

    /**
     * Builds foodDetails from the bundle and then mirrors it into the public fields. Both paths
     * leave at least one serving in foodDetails.servings and point serving at its first element,
     * so the get(0) calls below always have an element. The JSON path expects food and ingredients
     * to be present after parsing.
     */
    public final void loadFoodFromBundle(Bundle bundle) {
        editMode = bundle.getBoolean("EDIT", false);
        String foodDetailsString = bundle.getString("EXTRA_FOOD_DETAILS");
        if (foodDetailsString != null) {
            foodDetails = new Gson().fromJson(foodDetailsString, FoodDetails.class);
            // Parsed details with no servings get one default serving, so a missing serving list
            // does not fail later.
            if (foodDetails.servings == null || foodDetails.servings.size() == 0) {
                serving = FoodRepository.newDefaultServing();
                foodDetails.servings = new ArrayList<>();
                Collections.addAll(foodDetails.servings, serving);
            } else {
                serving = foodDetails.servings.get(0);
            }

            // A food without a user_id is turned into a new copy owned by the current user: the
            // old food_id moves to parent_id, and both ids become 0 so that it saves as a new
            // entry.
            if (foodDetails.food.user_id == null) {
                foodDetails.food.parent_id = foodDetails.food.food_id;
                foodDetails.food.food_id = 0;
                foodDetails.food.input_id = 0;
                foodDetails.food.user_id = PreferenceHelper.getCurrentUserId();
            }

            String ingredientJsonString = bundle.getString("EXTRA_INGREDIENT_DETAILS");
            // Extra ingredients from a separate extra are appended to those already in the parsed
            // details, not replacing them.
            if (ingredientJsonString != null) {
                List<IngredientDetails> ingredientList = new Gson().fromJson(
                        ingredientJsonString,
                        new IngredientListTypeToken().getType()
                );
                foodDetails.ingredients.addAll(ingredientList);
            }
        } else {
            // With no JSON, a blank "food" entry in "en" is created, using the barcode passed in
            // the "BARCODE" extra and one default serving.
            foodDetails = new FoodDetails();
            foodDetails.supplements = new ArrayList<>();
            Food newInput = new Food();
            newInput.food_type = "food";
            newInput.language = "en";
            newInput.barcode = bundle.getString("BARCODE");
            foodDetails.food = newInput;
            serving = FoodRepository.newDefaultServing();
            foodDetails.servings = new ArrayList<>();
            Collections.addAll(foodDetails.servings, serving);
        }

        foodName = foodDetails.food.name;
        brand = foodDetails.food.brand;
        inputId = foodDetails.food.input_id;
        String servingName = foodDetails.servings.get(0).serving;
        carbs = foodDetails.servings.get(0).total_carbs;
        protein = foodDetails.servings.get(0).protein;
        totalFat = foodDetails.servings.get(0).total_fat;
        calories = foodDetails.servings.get(0).calories;
        saturatedFat = foodDetails.servings.get(0).saturated_fat;
        transFat = foodDetails.servings.get(0).trans_fat;
        cholesterol = foodDetails.servings.get(0).cholesterol;
        fiber = foodDetails.servings.get(0).fiber;
        sugars = foodDetails.servings.get(0).sugars;
        sodium = foodDetails.servings.get(0).sodium;
        alcohol = foodDetails.servings.get(0).alcohol;

        favorite = foodDetails.is_favorite;
        barcode = foodDetails.food.barcode;
        String externalSourceID = foodDetails.food.external_source_id;
        externalSourceCode = foodDetails.food.external_source_code;
        glycemicIndex = foodDetails.food.glycemic_index;
        servingId = foodDetails.servings.get(0).serving_id;
        List<IngredientDetails> ingredientList = foodDetails.ingredients;
        // A null ingredient list leaves the ingredients field as it was.
        if (ingredientList != null) {
            ingredients = ingredientList;
        }

        // Entries with source code 7 always open in edit mode, and their favourite flag is checked
        // in the local favourites table when the details don't already mark them as favourite.
        if (externalSourceCode == 7) {
            editMode = true;
            if (!favorite) {
                // look up whether this FatSecret food/serving is stored among the favorites
                EntryStore store = EntryStore.getInstance(this);
                long foodId = inputId;
                String servingKey = "" + servingId;
                store.ensureOpen();
                // The query matches on the entry's input id and on the serving id as text, and
                // EXISTS returns 1 or 0 in a single row.
                String query = "SELECT EXISTS(SELECT 1 FROM food_favorites_table WHERE lang='FatSecret' AND food_id=" + foodId
                        + " AND serving='" + servingKey + "') AS has_records";
                store.ensureOpen();
                boolean exists = true;
                Cursor cursor = null;
                try {
                    cursor = store.database.rawQuery(query, null);
                    cursor.moveToFirst();
                    if (cursor.getInt(0) != 1) {
                        exists = false;
                    }
                } catch (Exception e) {
                    exists = false;
                } finally {
                    EntryStore.closeCursor(cursor);
                }
                favorite = exists;
            }
        }

        // Clearing the flag makes the next onResume refill every view from the data just loaded.
        dataLoaded = false;

    }

    /**
     * Rebuilds the ingredients container from scratch, so calling it again after the list changes
     * leaves no duplicate rows. Each row inflates element_ingredient into an IngredientRowView
     * that keeps references to its labels, its remove button and a DispatchingCallback with code
     * 8.
     */
    public final void showIngredients() {
        if (ingredients != null) {
            ingredientsList.removeAllViews();
            for (int i = 0; i < ingredients.size(); i++) {
                final IngredientDetails ingredient = (IngredientDetails) ingredients.get(i);
                IngredientRowView rowView = new IngredientRowView(this);
                rowView.activity = this;
                View view = LayoutInflater.from(this).inflate(
                        R.layout.element_ingredient, rowView, true
                );
                rowView.nameLabel = (TextView) view.findViewById(R.id.food_name);
                rowView.amountLabel = (TextView) view.findViewById(R.id.food_amount);
                rowView.removeButton = (ImageButton) view.findViewById(R.id.food_remove);

                rowView.holder = new DispatchingCallback(this, 8);

                // For example, quantity 2 of "Rice" with a 100 g serving gives a bold "2x Rice"
                // followed by " - 100 g" in the secondary text colour.
                String name = ingredient.ingredient.component_quantity + "x " + ingredient.food.name;
                String serving = ingredient.serving.serving_size + " " + ingredient.serving.serving;
                name = "<b>" + name + "</b>" + " - " + "<font color=\"" +
                        UiHelper.getHexColor(rowView.activity, R.color.secondaryTextColor) +
                        "\">" + serving + "</font>";
                rowView.nameLabel.setText(UiHelper.toSpanned(name));
                // The per-ingredient totals are formatted to one decimal and passed in the order
                // that the ingredient_stats_detail format expects: fat, carbs, protein, then
                // calories.
                String amount = rowView.activity.getString(R.string.ingredient_stats_detail,
                        AppUtils.formatFloat(ingredient.getTotalFat(), true, 1),
                        AppUtils.formatFloat(ingredient.getTotalCarb(), true, 1),
                        AppUtils.formatFloat(ingredient.getProtein(), true, 1),
                        AppUtils.formatFloat(ingredient.getCalories(), true, 1));
                rowView.amountLabel.setText(amount);
                // The remove listener gets the row's position i and its ingredient, and a click on
                // the row itself goes to ClickDispatcher with code 15.
                rowView.removeButton.setOnClickListener(new RowClickListener(rowView, i, ingredient));
                rowView.setClickable(true);
                rowView.setOnClickListener(
                        new ClickDispatcher(15, this, ingredient));
                ingredientsList.addView(rowView);
            }
        }
    }

    @Override
    public final void onImageReceived(Bitmap bitmap) {
        // The progress bar is shown before the received bitmap is handed to a new background
        // thread through TaskRunnable with code 17.
        progressBar.setVisibility(View.VISIBLE);
        new Thread(new TaskRunnable(17, this, bitmap)).start();
    }

    @Override
    public final void onImageCancelled() {
        // Cancelling posts FoodEditRunnable with code 0 to run on the root view's UI thread.
        rootView.post(new FoodEditRunnable(this, 0));
    }

    /**
     * Shows the bitmap scaled with an icon-only label, or hides the image and offers "add photo"
     * when there is no bitmap. It then hides the progress bar and sets photoLoaded. An exception
     * skips the remaining steps and leaves photoLoaded unchanged.
     */
    public final void showPhoto() {
        try {
            if (photoLoaded && photoBitmap == null) {
                return;
            }
            if (photoBitmap != null) {
                UiHelper.setScaledImage(this, photoView, photoBitmap);
                photoView.setVisibility(View.VISIBLE);
                photoLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.photo_scale, 0, 0, 0);
                photoLabel.setText("");
            } else {
                photoView.setImageBitmap(null);
                photoView.setVisibility(View.GONE);
                photoLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.photo, 0, 0, 0);
                photoLabel.setText(getString(R.string.add_photo));
            }
            progressBar.setVisibility(View.GONE);
            photoLoaded = true;
        } catch (Exception ex) {
            // ignored
        }
    }

    /**
     * Decodes in two passes: the first reads only the image size, and the second decodes with a
     * sample size equal to the long side divided by 480, using integer division. For example, a
     * 4000x3000 image gives 8 and decodes to 500x375. Android rounds the sample size down to a
     * power of two, and any value of 1 or less, such as 0 for images under 480 px, decodes at full
     * size.
     */
    public final void loadPhotoBitmap() {
        final int MAX_DIMENSION = 480;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, options);

        int w = options.outWidth, h = options.outHeight;
        int longSide = Math.max(w, h);
        int scale = longSide / MAX_DIMENSION;

        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        photoBitmap = BitmapFactory.decodeFile(photoPath, options);
        // The photo timestamp is set to server time on each decode.
        photoTimestamp = PreferenceHelper.getServerTimeMillis();
    }

    @Override
    public final void onSaveInstanceState(Bundle onDownState) {
        super.onSaveInstanceState(onDownState);

        onDownState.putBoolean("EDIT", editMode);
        saveForm(false);
        onDownState.putString("EXTRA_FOOD_DETAILS", new Gson().toJson(foodDetails));
    }

    @Override
    public final void onStart() {
        super.onStart();
        // AnalyticsUtils gets a hook at start and at stop, paired with the stop hook below.
        AnalyticsUtils.handleDialog(this);
    }

    @Override
    public final void onStop() {
        super.onStop();
        AnalyticsUtils.handleFragment(this);
    }

}
