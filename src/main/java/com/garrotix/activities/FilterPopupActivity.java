/*
 * Shows a popup that edits a log filter: a from and to date, twelve entry-type checkboxes, a note
 * and one checkbox per category. The FILTER extra is parsed into a FilterCriteria in onCreate and
 * onNewIntent. Each onResume runs refreshViews to copy that criteria into the views. Save builds a
 * fresh FilterCriteria from the views, serializes it under FILTER and finishes with RESULT_OK.
 * Every other exit ends in the finish override with RESULT_CANCELED. Both results carry whatever
 * extrasHelper.putExtras adds after readExtras was given the incoming extras.
 */
package com.garrotix.activities;

import android.app.Activity;
import app.database.CategoryCache;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.insulin.PreferenceHelper;
import com.garrotix.R;
import com.garrotix.data.FilterCriteria;
import com.garrotix.fragments.DateTimeInputFragment;
import com.garrotix.utils.ActivityTracker;
import com.garrotix.utils.UiUtils;
import app.ui2.UiHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FilterPopupActivity extends Activity {

    View layout;
    TextView title;
    TextView saveButton;
    TextView newButton;
    TextView cancelButton;

    // filter views
    DateTimeInputFragment fromDateFragment;
    DateTimeInputFragment toDateFragment;

    private View fromDateButton;

    private View toDateButton;

    CheckBox glucoseBox;
    CheckBox sensorBox;
    CheckBox carbsBox;
    CheckBox bolusBox;
    CheckBox basalBox;
    CheckBox medicationsBox;
    CheckBox weightBox;
    CheckBox hba1cBox;
    CheckBox cholesterolBox;
    CheckBox ketonesBox;
    CheckBox bloodPressureBox;
    CheckBox activityBox;
    EditText noteInput;
    private LinearLayout categoriesPanel;

    /**
     * Built once in onCreate, in the same order as the category array; refreshViews and
     * buildFilterString index into it.
     */
    private List<CheckBox> categoryCheckBoxes;

    private TextView fromDateClearButton;
    private TextView toDateClearButton;

    private TextView typesClearButton;
    private TextView categoriesClearButton;
    private TextView typesAllButton;
    private TextView categoriesAllButton;

    // Activity variables
    ExtrasHelper extrasHelper = new ExtrasHelper();
    /**
     * Stays null until applyFilter runs. finish uses it to tell a confirmed filter from a cancel,
     * and refreshViews sets it back to null on each resume.
     */
    Intent resultIntent = null;

    /**
     * Criteria from the FILTER extra, read only by refreshViews; buildFilterString starts from a
     * new FilterCriteria instead.
     */
    FilterCriteria filter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiHelper.applyLanguage(this, FilterPopupActivity.class.getSimpleName());

        setContentView(R.layout.filter_popup);

        // Get passed extras
        if (getIntent() != null) {
            // The incoming extras go to extrasHelper here, so both applyFilter and finish can put
            // them back on the result.
            extrasHelper.readExtras(getIntent().getExtras());

            String filterStr = getIntent().getStringExtra("FILTER");
            filter = new FilterCriteria(filterStr);
        }

        // get widgets
        layout = findViewById(R.id.filter_popup_layout);

        // Set title text
        title = findViewById(R.id.filter_popup_title);
        title.setText(getString(R.string.filter));

        fromDateButton = findViewById(R.id.filter_from_date_button);
        toDateButton = findViewById(R.id.filter_to_date_button);

        noteInput = (EditText) findViewById(R.id.note_filter);

        // Both date fields start at the current time; refreshViews then sets or clears them from
        // the filter on resume.
        long defaultTime = System.currentTimeMillis();
        final Activity activity = this;

        FragmentManager fragmentManager = getFragmentManager();
        fromDateFragment = (DateTimeInputFragment)fragmentManager.findFragmentById(R.id.filter_from_date);
        fromDateFragment.setTimeFormat(PreferenceHelper.getTimeFormatPattern(this));
        fromDateFragment.setTime(defaultTime);
        fromDateFragment.setMode(DateTimeInputFragment.MODE_DATE);

        fromDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Select the right date
                Calendar currentCal = Calendar.getInstance();

                // A year of 0 means the field holds no date, so the picker opens on today's date
                // instead.
                int year = fromDateFragment.getYear();
                int month = fromDateFragment.getMonth();
                int day = fromDateFragment.getDay();
                
                // If no values were selected before, use the current date
                if (year == 0) {
                    year = currentCal.get(Calendar.YEAR);
                }

                if (fromDateFragment.getYear() == 0) {
                    month = currentCal.get(Calendar.MONTH);
                }

                if (day == 0) {
                    day = currentCal.get(Calendar.DAY_OF_MONTH);
                }
                
                DatePickerDialog dialog = new DatePickerDialog(activity, new OnDateSetListener() {
                    public void onDateSet(DatePicker view, int eventYear, int eventMonth, int eventDay) {
                        // Set the selected date
                        Date newDate = new Date(eventYear - 1900, eventMonth, eventDay, 0, 0);
                        // Date takes the year minus 1900 and a zero-based month, the same month
                        // numbering DatePicker reports, so the stored time is local midnight of
                        // the chosen day.
                        fromDateFragment.setTime(newDate.getTime());
                    }
                }, year, month, day);

                dialog.setTitle(getString(R.string.input_date));
                // DatePickerDialog is its own click listener, so passing it keeps onDateSet firing
                // when OK is pressed while only the button text changes.
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok), dialog);
                dialog.show();
            }
        });


        toDateFragment = (DateTimeInputFragment)fragmentManager.findFragmentById(R.id.filter_to_date);
        toDateFragment.setTimeFormat(PreferenceHelper.getTimeFormatPattern(this));
        toDateFragment.setTime(defaultTime);
        toDateFragment.setMode(DateTimeInputFragment.MODE_DATE);

        toDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Select the right date
                Calendar currentCal = Calendar.getInstance();

                // Same empty-field fallback and midnight conversion as the from-date picker above.
                int year = toDateFragment.getYear();
                int month = toDateFragment.getMonth();
                int day = toDateFragment.getDay();

                // If no values were selected before, use the current date
                if (year == 0) {
                    year = currentCal.get(Calendar.YEAR);
                }

                if (toDateFragment.getYear() == 0) {
                    month = currentCal.get(Calendar.MONTH);
                }

                if (day == 0) {
                    day = currentCal.get(Calendar.DAY_OF_MONTH);
                }
                
                DatePickerDialog dialog = new DatePickerDialog(activity, new OnDateSetListener() {
                    public void onDateSet(DatePicker view, int eventYear, int eventMonth, int eventDay) {
                        // Set the selected date
                        Date newDate = new Date(eventYear - 1900, eventMonth, eventDay, 0, 0);
                        toDateFragment.setTime(newDate.getTime());
                    }
                }, year, month, day);

                dialog.setTitle(getString(R.string.input_date));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok), dialog);
                dialog.show();
            }
        });

        // Save button click event
        saveButton = (TextView) findViewById(R.id.filter_popup_SAVE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyFilter();
            }
        });

        // New filter button click event
        newButton = (TextView) findViewById(R.id.filter_popup_NEW);
        newButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // New clears everything: both dates, all type and category boxes, and the note.
                resetFilters(true, true, true, true);
            }
        });

        // Clear Types button click event
        typesClearButton = (TextView) findViewById(R.id.filter_types_clear);
        typesClearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Like every resetFilters call, this also clears both dates; it unchecks the
                // twelve type boxes and leaves categories and the note as they are.
                resetFilters(true, false, false, false);
            }
        });

        // All Types button click event
        typesAllButton = (TextView) findViewById(R.id.filter_types_all);
        typesAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Checks all twelve type boxes; the category boxes and the note keep their state.
                resetFilters(true, false, true, false);
            }
        });

        // Clear Categories button click event
        categoriesClearButton = (TextView) findViewById(R.id.filter_categories_clear);
        categoriesClearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unchecks every category box and keeps the type boxes and note.
                resetFilters(false, true, false, false);
            }
        });

        // All Categories button click event
        categoriesAllButton = (TextView) findViewById(R.id.filter_categories_all);
        categoriesAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Checks every category box and keeps the type boxes and note.
                resetFilters(false, true, true, false);
            }
        });

        // Cancel button click event
        cancelButton = (TextView) findViewById(R.id.filter_popup_CANCEL);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                close();
            }
        });

        // Clear From Date button click event
        fromDateClearButton = (TextView) findViewById(R.id.filter_from_date_clear);
        fromDateClearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears only the from date; the to date and all checkboxes keep their values.
                fromDateFragment.clear();
            }
        });

        // Clear To Date button click event
        toDateClearButton = (TextView) findViewById(R.id.filter_to_date_clear);
        toDateClearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toDateFragment.clear();
            }
        });

        glucoseBox = (CheckBox) findViewById(R.id.filter_glucose);
        sensorBox = (CheckBox) findViewById(R.id.filter_sensor);
        carbsBox = (CheckBox) findViewById(R.id.filter_carbs);
        bolusBox = (CheckBox) findViewById(R.id.filter_bolus_insulin);
        basalBox = (CheckBox) findViewById(R.id.filter_basal_insulin);
        medicationsBox = (CheckBox) findViewById(R.id.filter_medications);
        weightBox = (CheckBox) findViewById(R.id.filter_weight);
        hba1cBox = (CheckBox) findViewById(R.id.filter_hba1c);
        cholesterolBox = (CheckBox) findViewById(R.id.filter_cholesterol);
        ketonesBox = (CheckBox) findViewById(R.id.filter_ketones);
        bloodPressureBox = (CheckBox) findViewById(R.id.filter_blood_pressure);
        activityBox = (CheckBox) findViewById(R.id.filter_physical_activity);

        categoriesPanel = (LinearLayout) findViewById(R.id.filter_categories_panel);
        // One checkbox per array entry, in array order. A list position equals the array position
        // that CategoryCache.getPositionForId and getIdForPosition map to and from category ids.
        String[] categories = getResources().getStringArray(R.array.pref_categories_selection_array);

        categoryCheckBoxes = new ArrayList<>();

        // One checkbox is created for each array entry, with the left margin and text size set in
        // code to match the form.
        for (String category : categories) {
            CheckBox checkBox = new CheckBox(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.food_input_margin_left_right);

            checkBox.setLayoutParams(layoutParams);
            // getDimension returns pixels while setTextSize(float) expects scaled pixels, hence
            // the pxToSp conversion.
            checkBox.setTextSize(UiHelper.pxToSp(this, getResources().getDimension(R.dimen.input_form_text_size)));

            checkBox.setText(category);

            categoryCheckBoxes.add(checkBox);
            categoriesPanel.addView(checkBox);
        }

        // Restore state from the passed data
        restoreState((savedInstanceState == null) ? getIntent().getExtras() : savedInstanceState);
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
     * Resets form groups. types picks the twelve type boxes, categories picks the category boxes,
     * check is the state they get, and resetNote decides whether the note is emptied. Example:
     * (true, false, true, false) checks every type box and leaves categories and note as they are.
     */
    private void resetFilters(boolean types, boolean categories, boolean check, boolean resetNote) {
        // Both dates are cleared on every call, whatever the flags.
        fromDateFragment.clear();
        toDateFragment.clear();

        if (types) {
            glucoseBox.setChecked(check);
            sensorBox.setChecked(check);
            carbsBox.setChecked(check);
            bolusBox.setChecked(check);
            basalBox.setChecked(check);
            medicationsBox.setChecked(check);
            weightBox.setChecked(check);
            hba1cBox.setChecked(check);
            cholesterolBox.setChecked(check);
            ketonesBox.setChecked(check);
            bloodPressureBox.setChecked(check);
            activityBox.setChecked(check);
        }

        if (categories) {
            for (CheckBox checkBox : categoryCheckBoxes) {
                checkBox.setChecked(check);
            }
        }

        if (resetNote) {
            noteInput.setText("");
        }
    }

    void restoreState(Bundle state) {

    }

    /**
     * Copies the filter field into the views. It runs on every resume, so the views go back to the
     * filter, which changes only in onCreate and onNewIntent.
     */
    void refreshViews() {
        // With resultIntent cleared, a finish from here on reports RESULT_CANCELED unless
        // applyFilter runs again.
        resultIntent = null;

        UiHelper.applyLanguage(this, FilterPopupActivity.class.getSimpleName());

        PreferenceHelper.initialize(this, false);

        UiUtils.applyTheme(layout, PreferenceHelper.isDarkModeEnabled());

        // Load filter criteria
        if (filter.fromDate != -1) {
            // -1 marks an unset date, which leaves the field cleared.
            fromDateFragment.setTime(filter.fromDate);
        } else {
            fromDateFragment.clear();
        }

        if (filter.toDate != -1) {
            toDateFragment.setTime(filter.toDate);
        } else {
            toDateFragment.clear();
        }

        glucoseBox.setChecked(filter.glucose);
        sensorBox.setChecked(filter.sensor);
        carbsBox.setChecked(filter.carbs);
        bolusBox.setChecked(filter.bolusInsulin);
        basalBox.setChecked(filter.basalInsulin);
        medicationsBox.setChecked(filter.medications);
        weightBox.setChecked(filter.weight);
        hba1cBox.setChecked(filter.hba1c);
        cholesterolBox.setChecked(filter.cholesterol);
        ketonesBox.setChecked(filter.ketones);
        bloodPressureBox.setChecked(filter.bloodPressure);
        activityBox.setChecked(filter.physicalActivity);

        if (filter.note != null) {
            // A null note leaves the field's current text unchanged.
            noteInput.setText(filter.note);
        }

        for (int category : filter.categories) {
            // Category ids are mapped to list positions. Boxes are only checked here, so a box
            // outside the filter keeps whatever state it had.
            int categoryIndex = CategoryCache.getPositionForId(category);
            categoryCheckBoxes.get(categoryIndex).setChecked(true);
        }
    }

    void applyFilter() {
        // The result carries the extras from extrasHelper plus the serialized filter. Setting
        // resultIntent stops finish from replacing RESULT_OK.
        resultIntent = new Intent();
        extrasHelper.putExtras(resultIntent);

        // Create the filter
        resultIntent.putExtra("FILTER", buildFilterString());

        // Return success to parent activity
        setResult(RESULT_OK, resultIntent);
        close();
    }

    /**
     * Builds a new FilterCriteria from the current views and returns its serialized form for the
     * FILTER result extra.
     */
    private String buildFilterString() {
        FilterCriteria criteria = new FilterCriteria();

        // Gather all filter criteria
        criteria.fromDate = (fromDateFragment.getYear() == 0 ? -1: fromDateFragment.getTime());
        // A year of 0 is saved as -1, the same unset marker refreshViews checks.
        criteria.toDate = (toDateFragment.getYear() == 0 ? -1: toDateFragment.getTime());

        criteria.glucose = glucoseBox.isChecked();
        criteria.sensor = sensorBox.isChecked();
        criteria.carbs = carbsBox.isChecked();
        criteria.bolusInsulin = bolusBox.isChecked();
        criteria.basalInsulin = basalBox.isChecked();
        criteria.medications = medicationsBox.isChecked();
        criteria.weight = weightBox.isChecked();
        criteria.hba1c = hba1cBox.isChecked();
        criteria.cholesterol = cholesterolBox.isChecked();
        criteria.ketones = ketonesBox.isChecked();
        criteria.bloodPressure = bloodPressureBox.isChecked();
        criteria.physicalActivity = activityBox.isChecked();

        // Text filters
        String noteFilter = noteInput.getText().toString().trim();
        // An empty or blank note leaves criteria.note at the FilterCriteria default.
        if (!noteFilter.isEmpty()) {
            criteria.note = noteFilter;
        }

        for (int i = 0; i < categoryCheckBoxes.size(); i++) {
            boolean selected = categoryCheckBoxes.get(i).isChecked();

            if (selected) {
                // Each checked position is turned back into a category id; e.g. checking only the
                // third box adds the id CategoryCache maps position 2 to.
                int category = CategoryCache.getIdForPosition(i);
                criteria.categories.add(category);
            }
        }

        return criteria.serialize();
    }

    protected void close() {
        finish();
    }

    /**
     * Handles every exit other than Save, including the Cancel button and the back key. When
     * applyFilter has not set resultIntent, it replaces any earlier result with RESULT_CANCELED
     * and the carried extras.
     */
    @Override
    public void finish() {
        if (resultIntent == null) {
            Intent data = new Intent();
            extrasHelper.putExtras(data);

            setResult(RESULT_CANCELED, data);
        }

        super.finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        UiHelper.recreateIfLanguageChanged(this, FilterPopupActivity.class.getSimpleName());

        PreferenceHelper.initialize(this, false);
        refreshViews();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        // Get passed extras
        String filterStr = getIntent().getStringExtra("FILTER");
        // The new FILTER string replaces the criteria, and the onResume that follows onNewIntent
        // redraws the views from it.
        filter = new FilterCriteria(filterStr);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        restoreState(savedInstanceState);
    }

}
