/*
 * Shows a log filter dialog that starts from an existing LogFilter and, on confirm, builds a new
 * LogFilter to hand back. createFilter inflates the views, wires listeners and adds one checkbox
 * per category name from CategoryCache. It then loads the given filter into the pickers, the
 * twelve fixed type boxes, the note field and the category boxes. Times use -1 for "no bound": a
 * -1 clears a picker on load, and a picker whose year reads 0 gives -1 on confirm. Category boxes
 * are matched to ids by list position through CategoryCache in both directions, so the category
 * names must not change while the dialog is open.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.garrotix.fragments.ChoiceButton;
import com.garrotix.fragments.DateTimeInputFragment;

import app.database.CategoryCache;
import app.database.LogFilter;
import app.insulin.PreferenceHelper;
import app.ui2.UiHelper;

import java.util.ArrayList;

public final class LogFilterDialog extends BaseDialog {
    /**
     * Free-text note filter; it is trimmed on confirm and ignored when blank.
     */
    public EditText noteField;
    public DateTimeInputFragment startPicker;
    public DateTimeInputFragment endPicker;

    /**
     * The twelve fixed entry-type boxes map one to one, in order, onto LogFilter's with* flags
     * (glucose, sensor, carbs, insulin, basal, medications, weight, HbA1c, cholesterol, ketones,
     * pressure, exercise).
     */
    public CheckBox optionBox1;
    public CheckBox optionBox2;
    public CheckBox optionBox3;
    public CheckBox optionBox4;
    public CheckBox optionBox5;
    public CheckBox optionBox6;
    public CheckBox optionBox7;
    public CheckBox optionBox8;
    public CheckBox optionBox9;
    public CheckBox optionBox10;
    public CheckBox optionBox11;
    public CheckBox optionBox12;

    /**
     * One box per CategoryCache.categoryNames entry; the list index is the category position used
     * for id lookups.
     */
    public ArrayList<CheckBox> checkBoxes;
    /**
     * Receives the newly built LogFilter when the dialog is confirmed.
     */
    public ResultCallback listener;
    public View contentView;
    public LogFilter filterState;

    public LogFilterDialog(Context context, int style, String title) {
        super(context, style, title);
    }

    @Override
    public final String getPositiveText() {
        return context.getString(2131886313);
    }

    /**
     * Both pickers are always cleared. isChecked sets the twelve fixed boxes to isAll, isFilled
     * sets every category box to isAll, and clearNote empties the note. For example, reset(d,
     * true, true, false, true) unchecks everything and clears all inputs.
     */
    public static void reset(LogFilterDialog dialog, boolean isChecked, boolean isFilled, boolean isAll, boolean clearNote) {
        dialog.startPicker.clearInputs();
        dialog.endPicker.clearInputs();

        if (isChecked) {
            dialog.optionBox1.setChecked(isAll);
            dialog.optionBox2.setChecked(isAll);
            dialog.optionBox3.setChecked(isAll);
            dialog.optionBox4.setChecked(isAll);
            dialog.optionBox5.setChecked(isAll);
            dialog.optionBox6.setChecked(isAll);
            dialog.optionBox7.setChecked(isAll);
            dialog.optionBox8.setChecked(isAll);
            dialog.optionBox9.setChecked(isAll);
            dialog.optionBox10.setChecked(isAll);
            dialog.optionBox11.setChecked(isAll);
            dialog.optionBox12.setChecked(isAll);
        }

        if (isFilled) {
            for (CheckBox checkBox : dialog.checkBoxes) {
                checkBox.setChecked(isAll);
            }
        }

        if (clearNote) {
            dialog.noteField.setText("");
        }
    }

    public static void createFilter(Context context, LogFilter filter, ResultCallback callback) {
        // The new dialog takes the filter to edit and the callback, and shows itself at the end;
        // nothing is returned.
        LogFilterDialog dialog = new LogFilterDialog(context, 2131492971, context.getString(2131886928));
        dialog.listener = callback;
        dialog.filterState = filter;
        View viewGroup = dialog.view;
        dialog.contentView = viewGroup.findViewById(2131296944);
        ChoiceButton startButton = (ChoiceButton) viewGroup.findViewById(2131296938);
        ChoiceButton endButton = (ChoiceButton) viewGroup.findViewById(2131296951);
        Drawable drawable = ContextCompat.getDrawable(context, 2131231173);
        int color = ContextCompat.getColor(context, 2131100567);
        // The same tinted drawable instance is set as the left image of both date buttons.
        DrawableCompat.setTint(drawable, color);
        startButton.setLeftImage(drawable);
        endButton.setLeftImage(drawable);
        dialog.noteField = (EditText) viewGroup.findViewById(2131297540);
        long now = System.currentTimeMillis();
        dialog.startPicker = (DateTimeInputFragment) viewGroup.findViewById(2131296937);
        dialog.startPicker.setFormat(PreferenceHelper.getDateFormat());
        // Both pickers start at the current time; this is overwritten or cleared once the filter
        // values are applied below.
        dialog.startPicker.setTime(now);
        dialog.startPicker.setType(1);
        startButton.setOnClickListener(new ActionClickListener2(dialog, 1));
        dialog.endPicker = (DateTimeInputFragment) viewGroup.findViewById(2131296950);
        dialog.endPicker.setFormat(PreferenceHelper.getDateFormat());
        dialog.endPicker.setTime(now);
        dialog.endPicker.setType(1);
        endButton.setOnClickListener(new ActionClickListener2(dialog, 2));
        ((TextView) viewGroup.findViewById(2131296955)).setOnClickListener(new ActionClickListener2(dialog, 3));
        ((TextView) viewGroup.findViewById(2131296954)).setOnClickListener(new ActionClickListener2(dialog, 4));
        ((TextView) viewGroup.findViewById(2131296933)).setOnClickListener(new ActionClickListener2(dialog, 5));
        ((TextView) viewGroup.findViewById(2131296932)).setOnClickListener(new ActionClickListener2(dialog, 6));
        ((TextView) viewGroup.findViewById(2131296939)).setOnClickListener(new ActionClickListener2(dialog, 7));
        ((TextView) viewGroup.findViewById(2131296952)).setOnClickListener(new ActionClickListener2(dialog, 8));
        dialog.optionBox1 = (CheckBox) viewGroup.findViewById(2131296941);
        dialog.optionBox2 = (CheckBox) viewGroup.findViewById(2131296949);
        dialog.optionBox3 = (CheckBox) viewGroup.findViewById(2131296931);
        dialog.optionBox4 = (CheckBox) viewGroup.findViewById(2131296930);
        dialog.optionBox5 = (CheckBox) viewGroup.findViewById(2131296928);
        dialog.optionBox6 = (CheckBox) viewGroup.findViewById(2131296945);
        dialog.optionBox7 = (CheckBox) viewGroup.findViewById(2131296956);
        dialog.optionBox8 = (CheckBox) viewGroup.findViewById(2131296942);
        dialog.optionBox9 = (CheckBox) viewGroup.findViewById(2131296935);
        dialog.optionBox10 = (CheckBox) viewGroup.findViewById(2131296943);
        dialog.optionBox11 = (CheckBox) viewGroup.findViewById(2131296929);
        dialog.optionBox12 = (CheckBox) viewGroup.findViewById(2131296947);
        viewGroup.findViewById(2131296936).setOnClickListener(new ActionClickListener2(dialog, 9));
        LinearLayout checkBoxContainer = (LinearLayout) viewGroup.findViewById(2131296934);
        String[] names = CategoryCache.categoryNames;

        // The category boxes must be built before filter.categoryIds is applied, because that step
        // indexes into this list.
        dialog.checkBoxes = new ArrayList<>();

        for (String name : names) {
            // Each category gets a freshly inflated CheckBox with a left margin and text size
            // taken from dimension resources; the size goes through pxToSp before setTextSize.
            CheckBox optionBox = (CheckBox) dialog.inflater.inflate(2131492924, null);
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lparams.leftMargin = context.getResources().getDimensionPixelSize(2131165375);
            optionBox.setLayoutParams(lparams);
            optionBox.setTextSize(UiHelper.pxToSp(context, context.getResources().getDimension(2131165429)));
            optionBox.setText(name);
            dialog.checkBoxes.add(optionBox);
            checkBoxContainer.addView(optionBox);
        }

        ((TextView) viewGroup.findViewById(2131296946)).setOnClickListener(new ActionClickListener2(dialog, 0));
        UiHelper.applyTextScale(dialog.contentView, PreferenceHelper.getFontScale());
        // A -1 bound clears the picker, so its year later reads 0 and onConfirm maps it back to
        // -1.
        if (filter.fromTime != -1L) {
            dialog.startPicker.setTime(filter.fromTime);
        } else {
            dialog.startPicker.clearInputs();
        }

        if (filter.toTime != -1L) {
            dialog.endPicker.setTime(filter.toTime);
        } else {
            dialog.endPicker.clearInputs();
        }

        dialog.optionBox1.setChecked(filter.withGlucose);
        dialog.optionBox2.setChecked(filter.withSensor);
        dialog.optionBox3.setChecked(filter.withCarbs);
        dialog.optionBox4.setChecked(filter.withInsulin);
        dialog.optionBox5.setChecked(filter.withBasal);
        dialog.optionBox6.setChecked(filter.withMedications);
        dialog.optionBox7.setChecked(filter.withWeight);
        dialog.optionBox8.setChecked(filter.withHba1c);
        dialog.optionBox9.setChecked(filter.withCholesterol);
        dialog.optionBox10.setChecked(filter.withKetones);
        dialog.optionBox11.setChecked(filter.withPressure);
        dialog.optionBox12.setChecked(filter.withExercise);

        // A null note leaves the field empty.
        if (filter.noteFilter != null) {
            dialog.noteField.setText(filter.noteFilter);
        }

        for (Integer id : (java.util.List<Integer>) filter.categoryIds) {
            // Converts each stored category id to its list position and checks that box.
            int position = CategoryCache.getPositionForId(id);
            dialog.checkBoxes.get(position).setChecked(true);
        }

        dialog.show(false, false);
    }

    @Override
    public final boolean onConfirm() {
        // A fresh LogFilter is filled from the current inputs rather than editing the one passed
        // in.
        LogFilter filter = new LogFilter();
        // A picker whose year is 0 has been cleared and yields -1, meaning no bound on that side.
        long startTime = this.startPicker.getYear() == 0 ? -1L : this.startPicker.getTime();
        filter.fromTime = startTime;
        long toTime = this.endPicker.getYear() == 0 ? -1L : this.endPicker.getTime();
        filter.toTime = toTime;
        filter.withGlucose = this.optionBox1.isChecked();
        filter.withSensor = this.optionBox2.isChecked();
        filter.withCarbs = this.optionBox3.isChecked();
        filter.withInsulin = this.optionBox4.isChecked();
        filter.withBasal = this.optionBox5.isChecked();
        filter.withMedications = this.optionBox6.isChecked();
        filter.withWeight = this.optionBox7.isChecked();
        filter.withHba1c = this.optionBox8.isChecked();
        filter.withCholesterol = this.optionBox9.isChecked();
        filter.withKetones = this.optionBox10.isChecked();
        filter.withPressure = this.optionBox11.isChecked();
        filter.withExercise = this.optionBox12.isChecked();
        String noteFilter = this.noteField.getText().toString().trim();
        // A blank or whitespace-only note leaves noteFilter at the LogFilter default.
        if (!noteFilter.isEmpty()) {
            filter.noteFilter = noteFilter;
        }

        // Checked boxes are turned back into category ids by position; this relies on LogFilter's
        // constructor providing a non-null categoryIds list.
        for (int i = 0; i < this.checkBoxes.size(); i++) {
            if (this.checkBoxes.get(i).isChecked()) {
                int categoryId = CategoryCache.getIdForPosition(i);
                filter.categoryIds.add(Integer.valueOf(categoryId));
            }
        }

        // The callback runs before true is returned from the confirm handler.
        this.listener.onResult(filter);
        return true;
    }
}
