/*
 * One editable row of a basal rate schedule: a time spinner, a rate field with hint, and labels
 * inflated into a FrameLayout. The row's time is timeOverride when set, else the spinner's
 * selected label, and selectionIndexes maps that label to a slot index. PrefSaveClickListener
 * reads getSelection and getRate from each row to save the schedule. setOptions fills the spinner,
 * setValues seeds the time and rate, and updateVisibility shows or hides the hint and extra label.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.diary.list.LabelAdapter;
import app.insulin.BasalRateUtils;
import app.ui2.AppUtils;
import app.ui2.UiHelper;
import androidx.core.content.ContextCompat;

import com.garrotix.R;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class TimeRowView extends FrameLayout {
    /**
     * Shared by all rows; getAndAdd hands each new row a distinct view id, starting at 1000.
     */
    public static final AtomicInteger idCounter = new AtomicInteger(1000);
    public final View root;
    /**
     * Maps time labels to slot indexes; the caller's map is kept by reference.
     */
    public final HashMap selectionIndexes;
    public final EditText rateInput;
    public final TextView rateHint;
    public final TextView extraLabel;
    public final Spinner timeSpinner;
    public final TimeSpanController group;
    public TimeSpanController selectedGroup;
    /**
     * When non-null, this replaces the spinner as the row's time in getTime and getSelection.
     */
    public String timeOverride = null;
    public String[] options;
    public final TextView unitLabel;

    public TimeRowView(androidx.fragment.app.FragmentActivity context, TimeSpanController group, HashMap selectionIndexes, String defaultLabel) {
        super(context);
        this.group = group;
        this.selectionIndexes = selectionIndexes;
        // With a null parent the layout's root layout_ attributes are not applied; the view is
        // then added to this FrameLayout.
        this.root = ((LayoutInflater) this.getContext().getSystemService("layout_inflater")).inflate(R.layout.fragment_insulin_basal_schedule_row, null);
        this.addView(this.root);
        Spinner spinner = this.root.findViewById(R.id.basalTimeSpinner);
        this.timeSpinner = spinner;
        ((TextView) this.root.findViewById(R.id.basalIndexLabel)).setText(defaultLabel);
        this.rateInput = this.root.findViewById(R.id.basalRateInput);
        this.rateInput.addTextChangedListener(new TextChangeWatcher(this, 2));
        this.rateHint = this.root.findViewById(R.id.basalRateHint);
        this.extraLabel = this.root.findViewById(R.id.basalRateLabel);
        this.unitLabel = this.root.findViewById(R.id.basalRateUnitLabel);
        this.setId(TimeRowView.idCounter.getAndAdd(1));
    }

    public void setValues(float rate, float hintRate, int timeIndex) {
        // timeIndex must be within BasalRateUtils.timeLabels. The label goes to timeOverride, so
        // the spinner no longer decides the time.
        this.setTime(BasalRateUtils.timeLabels[timeIndex]);
        EditText rateField = this.rateInput;
        // Zero is treated as no value: a zero rate leaves the text unchanged and a zero hintRate
        // leaves the hint unchanged.
        if(rate != 0f) {
            rateField.setText(AppUtils.formatFloat(rate, true, 3));
        }

        if(hintRate != 0f) {
            rateField.setHint(AppUtils.formatFloat(hintRate, true, 3));
        }
    }

    public void setOptions(String defaultSelectedTime, String[] options) {
        this.options = options;
        // Null options are stored, but the spinner keeps its previous adapter.
        if(options == null) {
            return;
        }

        Context context = this.getContext();
        String[] itemLabels = this.options;
        // Normal and selected text use the same colour resource.
        int textColor = ContextCompat.getColor(context, 2131099651);
        int selectedTextColor = ContextCompat.getColor(context, 2131099651);

        LabelAdapter timeSpinnerAdapter = new LabelAdapter(context, this.timeSpinner, textColor, selectedTextColor, itemLabels);
        timeSpinnerAdapter.applyTypeface = false;

        Spinner timeSpinner = this.timeSpinner;
        // The tag is set before the adapter and selection change, and nothing here clears it
        // afterwards.
        timeSpinner.setTag("IGNORE_LISTENER");
        timeSpinner.setAdapter(timeSpinnerAdapter);

        if(defaultSelectedTime == null) {
            return;
        }

        // The first option equal to defaultSelectedTime is selected; with no match the spinner
        // keeps its current position.
        for(int index = 0; index < options.length; index++) {
            if(options[index].equals(defaultSelectedTime)) {
                timeSpinner.setSelection(index);
                break;
            }
        }
    }

    public void updateVisibility(int currentIndex) {
        boolean useBaseRate;
        boolean hasRateValue;
        int selectedSlotIndex = this.getSelection();
        // Slot 0 disables the spinner, and this method never enables it again. The hint then
        // depends only on whether the rate field has text.
        if(selectedSlotIndex == 0) {
            this.timeSpinner.setEnabled(false);
            if(this.rateInput.getText().length() > 0) {
                hasRateValue = true;
                useBaseRate = false;
            }
            else {
                hasRateValue = false;
                useBaseRate = false;
            }
        }
        else {
            hasRateValue = true;
            useBaseRate = true;
        }

        boolean showRate = false;
        // The last slot, 47, and a row whose slot is one below currentIndex never show the hint.
        // For example, slot 5 with currentIndex 6 hides it, while slot 0 with text and
        // currentIndex 3 shows it.
        if(selectedSlotIndex != 47 && currentIndex - selectedSlotIndex != 1) {
            showRate = hasRateValue;
        }

        int rateHintVisibility = showRate ? View.VISIBLE : View.GONE;
        this.rateHint.setVisibility(rateHintVisibility);

        // 0x8 is View.GONE and 0 is View.VISIBLE, so extraLabel shows only for nonzero slots.
        int extraViewVisibility = !useBaseRate ? 0x8 : 0;
        this.extraLabel.setVisibility(extraViewVisibility);

    }

    public float getRate() {
        return AppUtils.parseLocalizedFloat(this.getRateAsString());
    }

    public String getRateAsString() {
        return this.rateInput.getText().toString();
    }

    /**
     * Unlike getTime, this ignores timeOverride and always reads the spinner.
     */
    public String getSelectedTime() {
        Object selectedItem = this.timeSpinner.getSelectedItem();
        return selectedItem == null ? null : selectedItem.toString();
    }

    public int getSelection() {
        String timeLabel = this.getTime();
        // Every label the row can hold must be a key in selectionIndexes. A missing one returns
        // null, and unboxing it throws NullPointerException.
        return timeLabel == null ? 0 : ((Integer) this.selectionIndexes.get(timeLabel)).intValue();
    }

    public String getTime() {
        if(this.timeOverride != null) {
            return this.timeOverride;
        }

        Object selectedItem = this.timeSpinner.getSelectedItem();
        return selectedItem == null ? null : selectedItem.toString();
    }

    /**
     * Visibility is read from the inflated root rather than the FrameLayout, falling back to the
     * FrameLayout before root is assigned during construction.
     */
    public int getVisibility() {
        return this.root == null ? super.getVisibility() : this.root.getVisibility();
    }

    public void setInputFormat(int inputType) {
        this.rateInput.setInputType(inputType);
    }

    public void setTime(String time) {
        this.timeOverride = time;
    }

    public void setVisibility(int visibility) {
        this.root.setVisibility(visibility);
    }

    public void setWidth(int widthDp) {
        // The pixel width is truncated toward zero by the int cast before it is applied to the
        // rate field.
        int widthPx = ((int)UiHelper.dpToPx(widthDp, this.getResources()));
        this.rateInput.setWidth(widthPx);
    }
}
