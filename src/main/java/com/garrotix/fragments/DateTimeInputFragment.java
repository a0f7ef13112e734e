/*
 * Composite date and time editor built from separate day, month, year, hour and minute text
 * fields, two date separators, a colon and an AM/PM ChoiceButton. setTime writes a Calendar into
 * the fields, turning 24-hour hours into 12-hour hours plus an AM/PM choice when is24Hour is
 * false. getTime reads them back through getYear, getMonth, getDay, getHour and getMin, undoing
 * that conversion. hasChanged compares the fields with the last* snapshot and refreshes it;
 * setTime refreshes the snapshot itself, so only later edits count as a change. setFormat orders
 * the date fields and picks the separator, and setType makes the date or time group visible.
 */
package com.garrotix.fragments;

import androidx.core.content.ContextCompat;

import app.compat.ActionRunnable2;

import app.ui.DateTimeFocusListener;
import app.ui.ClickHandler;
import ui.DateTimeChangeListener;

import app.ui2.UiHelper;
import app.ui2.AppUtils;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

import app.insulin.PreferenceHelper;

import com.garrotix.R;

public class DateTimeInputFragment extends FrameLayout {

    /**
     * setType treats any value other than 1 (date) or 2 (time) like this default: it only sets the
     * hour field's left margin.
     */
    public static final int DEFAULT_TYPE = 0;

    public final EditText hourInput;
    public final EditText minuteInput;
    public final ChoiceButton ampmButton;
    public final EditText yearInput;
    public final EditText dayInput;
    public final EditText monthInput;

    public final TextView separatorLabel1;
    public final TextView separatorLabel2;
    public final TextView colonLabel;

    /**
     * Each pair holds a view and its id, in left-to-right display order; setFormat builds it, so
     * it is null until setFormat runs.
     */
    public Pair[] fieldPairs;

    /**
     * Read from the user preference in the constructor; setTime24Hour can change it later. It
     * decides how setTime and getHour convert the hour.
     */
    public boolean is24Hour = true;

    /**
     * Snapshot of the values seen at the last hasChanged call; the -1 start makes the first call
     * report a change unless every getter happens to return -1.
     */
    public int lastYear = -1;
    public int lastMonth = -1;
    public int lastDay = -1;
    public int lastHour = -1;
    public int lastMin = -1;

    public DateTimeChangeListener changeListener = null;
    /**
     * Text shown in both date separator labels; setFormat sets it.
     */
    public String separator = "/";

    public DateTimeInputFragment(Context context, AttributeSet attrs) {
        super(context, attrs);

        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_data_input_datetime, this, true);

        // Separator
        separatorLabel1 = rootView.findViewById(R.id.textSeparator);
        separatorLabel2 = rootView.findViewById(R.id.textSeparator2);

        // Day
        dayInput = rootView.findViewById(R.id.date_day);

        // Month
        monthInput = rootView.findViewById(R.id.date_month);

        // Year
        yearInput = rootView.findViewById(R.id.date_year);

        // Hour, minute, AM/PM button and colon
        hourInput = rootView.findViewById(R.id.time_hour);
        minuteInput = rootView.findViewById(R.id.time_minute);
        ampmButton = rootView.findViewById(R.id.time_ampm);
        colonLabel = rootView.findViewById(R.id.time_colon);

        // Defining tabbing order
        dayInput.setNextFocusDownId(R.id.date_month);
        monthInput.setNextFocusDownId(R.id.date_year);
        // Focus moves day, month, year, hour, minute, then on to data_input_value, an id outside
        // this layout.
        yearInput.setNextFocusDownId(R.id.time_hour);

        hourInput.setNextFocusDownId(R.id.time_minute);
        minuteInput.setNextFocusDownId(R.id.data_input_value);

        // Setting listeners
        DateTimeFocusListener focusListener = new DateTimeFocusListener(this);
        // One listener instance is shared by all five fields.
        yearInput.setOnFocusChangeListener(focusListener);
        monthInput.setOnFocusChangeListener(focusListener);
        dayInput.setOnFocusChangeListener(focusListener);
        hourInput.setOnFocusChangeListener(focusListener);
        minuteInput.setOnFocusChangeListener(focusListener);

        ampmButton.setOnClickListener(new ClickHandler(this, 0));
        ampmButton.getTextView().setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.background_btn_date));

        // Bottom padding of the AM/PM text
        Resources res = getContext().getResources();
        // The day field's height dimension is used as the bottom padding of the AM/PM text.
        int height = res.getDimensionPixelOffset(R.dimen.edittext_day_height);
        TextView view =  ampmButton.getTextView();
        view.setPadding(view.getPaddingLeft(),
                view.getPaddingTop(),
                view.getPaddingRight(),
                height);

        is24Hour = PreferenceHelper.is24HourFormat(getContext());
    }

    /**
     * Only the text fields are emptied. The AM/PM choice and the last* snapshot are kept, so a
     * later hasChanged compares the emptied fields (day, month and year read as 0) against the old
     * values.
     */
    public final void clearInputs() {
        dayInput.setText("");
        monthInput.setText("");
        yearInput.setText("");
        hourInput.setText("");
        minuteInput.setText("");
    }

    public final boolean hasChanged() {
        // Any one of the five differing updates the whole snapshot and returns true, so two calls
        // in a row with no edit between them give true, then false.
        if (lastYear != getYear() || lastMonth != getMonth() || lastDay != getDay() || lastHour != getHour() || lastMin != getMin()) {
            lastYear = getYear();
            lastMonth = getMonth();
            lastDay = getDay();
            lastHour = getHour();
            lastMin = getMin();
            return true;
        }
        return false;
    }

    public final boolean validateRange(EditText input, int min, int max, int currentValue) {
        try {
            // When the text is not a number, the currentValue argument is used as a fallback and
            // is checked against the range instead.
            currentValue = Integer.parseInt(input.getText().toString());
        } catch (Exception e) {
            // not a number: keep the given value
        }

        // E.g. text "75" with min 0 and max 59 fails: the runnable is posted to the input's
        // message queue and false is returned. Text "30" passes, and its colour is reset to the
        // normal text colour.
        if (currentValue < min || currentValue > max) {
            input.post(new ActionRunnable2(this, 7, input, false));
            return false;
        } else {
            input.setTextColor(ContextCompat.getColor(getContext(), R.color.bg_black_text));
            return true;
        }
    }

    public int getDay() {
        String day = dayInput.getText().toString();
        // An empty field reads as 0.
        if (day.isEmpty()) return 0;
        return AppUtils.parseIntLenient(day);
    }

    public int getHour() {
        int hours = AppUtils.parseIntLenient(hourInput.getText().toString());
        if (!is24Hour) {
            int hoursNew = 0;
            // Selection 1 is PM, as setTime sets it. E.g. "3" PM gives 15, "12" PM stays 12, "12"
            // AM gives 0 and "3" AM stays 3.
            if (ampmButton.getSelection() == 1) { // PM
                hoursNew = (hours >= 12) ? hours : (hours + 12);
            } else {
                hoursNew = hours == 12 ? 0 : hours;
            }
            hours = hoursNew;
        }
        return hours;
    }

    public int getMin() {
        return AppUtils.parseIntLenient(minuteInput.getText().toString());
    }

    public int getMonth() {
        String month = monthInput.getText().toString();
        if (month.isEmpty()) return 0;
        // Calendar months start at 0, so "03" gives 2. An empty field also gives 0, the same as
        // "01".
        return AppUtils.parseIntLenient(month) - 1;
    }

    public long getTime() {
        // The calendar starts at the current time and set() replaces only year through minute, so
        // seconds and milliseconds come from now. Calendar is lenient by default, so out-of-range
        // values roll over, e.g. month index 12 becomes January of the next year.
        Calendar calendar = Calendar.getInstance();
        calendar.set(getYear(), getMonth(), getDay(), getHour(), getMin());
        return calendar.getTimeInMillis();
    }

    public int getYear() {
        String year = yearInput.getText().toString();
        // An empty field reads as 0.
        if (year.isEmpty()) return 0;
        return AppUtils.parseIntLenient(year);
    }

    public void setFormat(String format) {
        // The default order is day, separator, month, separator, year, then hour, colon, minute
        // and AM/PM. Only indices 0 to 4 are ever swapped, so index 5 is always the hour field.
        fieldPairs = new Pair[] {
                new Pair(dayInput, R.id.date_day),
                new Pair(separatorLabel1, R.id.textSeparator),
                new Pair(monthInput, R.id.date_month),
                new Pair(separatorLabel2, R.id.textSeparator2),
                new Pair(yearInput, R.id.date_year),
                new Pair(hourInput, R.id.time_hour),
                new Pair(colonLabel, R.id.time_colon),
                new Pair(minuteInput, R.id.time_minute),
                new Pair(ampmButton, R.id.time_ampm)
        };

        separator = "/";
        // Formats are matched ignoring case; any other string keeps the day-first order with "/".
        if (format.equalsIgnoreCase("dd.MM.yyyy"))
            separator = ".";
        if (format.equalsIgnoreCase("dd-MM-yyyy"))
            separator = "-";
        // Swaps index 0 and 2, giving month / day / year.
        if (format.equalsIgnoreCase("MM/dd/yyyy")) { // swap components
            Pair temp = fieldPairs[0];
            fieldPairs[0] = fieldPairs[2];
            fieldPairs[2] = temp;
        }
        // Swaps index 0 and 4, giving year - month - day.
        if (format.equalsIgnoreCase("yyyy-MM-dd")) {  // swap components
            Pair temp = fieldPairs[0];
            fieldPairs[0] = fieldPairs[4];
            fieldPairs[4] = temp;
            separator = "-";
        }

        // Layout components in order
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        // The first date field is pinned to the parent's left edge and anchors the chain.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
        ((View) fieldPairs[0].first).setLayoutParams(layoutParams);

        // Each middle view sits right of the view before it. Indices 1 to 4 share a baseline with
        // the first date field; later ones share the hour field's baseline.
        for (int i=1; i < fieldPairs.length - 1; i++) {
            layoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
            );
            layoutParams.addRule(RelativeLayout.RIGHT_OF, (int) fieldPairs[i-1].second);
            layoutParams.addRule(RelativeLayout.ALIGN_BASELINE, (int) (i < 5 ? fieldPairs[0].second : fieldPairs[5].second));
            ((View) fieldPairs[i].first).setLayoutParams(layoutParams);
        }

        layoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        // The last view (the AM/PM button) sits right of the minute field and is aligned to the
        // top with a 2 dp margin, not to a baseline.
        layoutParams.addRule(RelativeLayout.RIGHT_OF, (int) fieldPairs[fieldPairs.length - 2].second);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        layoutParams.setMargins(0, (int) UiHelper.dpToPx(2, getResources()), 0, 0);
        ((View) fieldPairs[fieldPairs.length - 1].first).setLayoutParams(layoutParams);

        separatorLabel1.setText(separator);
        separatorLabel2.setText(separator);

        // For AM/PM button
        layoutParams = (RelativeLayout.LayoutParams) ampmButton.getLayoutParams();
        layoutParams.width = (int) UiHelper.dpToPx(80, getResources());
        ampmButton.setLayoutParams(layoutParams);

        requestLayout();
    }

    public void setOnChangeListener(DateTimeChangeListener listener) {
        this.changeListener = listener;
    }

    /**
     * Set date and time from a long date value (milliseconds).
     *
     * @param millis Date time in milliseconds.
     */
    public void setTime(long millis) {
        Calendar calendar = Calendar.getInstance();
        // Uses a Calendar in the device's default time zone and locale.
        calendar.setTimeInMillis(millis);
        setTime(calendar);
    }

    /**
     * Set date and time from the given Calendar object.
     *
     * @param date Calendar object with the given date and time.
     */
    public void setTime(Calendar date) {

        dayInput.setText(AppUtils.formatIntPadded(date.get(Calendar.DAY_OF_MONTH), 2));
        // The month is shifted by +1 because Calendar months start at 0; getMonth undoes this.
        monthInput.setText(AppUtils.formatIntPadded(date.get(Calendar.MONTH) + 1, 2));
        yearInput.setText(AppUtils.formatIntPadded(date.get(Calendar.YEAR), 4));

        int hour = date.get(Calendar.HOUR_OF_DAY);
        int min = date.get(Calendar.MINUTE);
        // In 12-hour mode 13 becomes 1 PM, 12 stays 12 PM, 0 becomes 12 AM and 9 stays 9 AM; the
        // selection index matches what getHour reads back.
        if (!is24Hour) {
            if (hour >= 12) { // PM
                hour = (hour > 12) ? (hour - 12) : 12;
                ampmButton.setSelection(1);
                ampmButton.setText(getContext().getString(R.string.ticker_pm));
            } else { // AM
                hour = (hour == 0) ? 12 : hour;
                ampmButton.setSelection(0);
                ampmButton.setText(getContext().getString(R.string.ticker_am));
            }
        }

        hourInput.setText(AppUtils.formatIntPadded(hour, 2));
        minuteInput.setText( AppUtils.formatIntPadded(date.get(Calendar.MINUTE), 2) );

        // Brings the snapshot in line with the values just written, so they don't count as a user
        // change; the result is ignored.
        hasChanged();
    }

    public void setTime24Hour(boolean value) {
        is24Hour = value;
        // Passing false does not show the button again; setType(2) shows it when the hour mode is
        // 12-hour.
        if (is24Hour)
            ampmButton.setVisibility(GONE);
    }

    public void setType(int type) {

        // Views are only made visible here, never hidden. Each branch that sets new hour params
        // drops any RIGHT_OF or baseline rules that setFormat gave the hour field, so the order in
        // which setFormat and setType are called matters.
        if (type == 2) { // time fields
            hourInput.setVisibility(VISIBLE);
            minuteInput.setVisibility(VISIBLE);
            if (!is24Hour)
                ampmButton.setVisibility(VISIBLE);
            colonLabel.setVisibility(VISIBLE);

            RelativeLayout.LayoutParams layoutHour = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
            );

            // No left margin
            layoutHour.setMargins(0,0,0,0);
            hourInput.setLayoutParams(layoutHour);

        } else if (type == 1) { // date fields
            dayInput.setVisibility(VISIBLE);
            monthInput.setVisibility(VISIBLE);
            yearInput.setVisibility(VISIBLE);
            separatorLabel1.setVisibility(VISIBLE);
            separatorLabel2.setVisibility(VISIBLE);

        } else {
            RelativeLayout.LayoutParams layoutHour = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
            );

            layoutHour.setMargins((int) UiHelper.dpToPx(10, getResources()), 0, 0, 0);
            hourInput.setLayoutParams(layoutHour);
        }
    }
}
