/*
 * Offers a choice of time span through five check buttons (fixed spans of 7, 14, 30 and 90 days
 * and a custom range) plus a summary text for the current range. setup must run first, since it
 * inflates the layout and creates the buttons, listeners and key prefix that the other methods
 * read. restore loads stored button states and the stored range, and applyFilter sets the range,
 * rewrites the summary and, on request, updates the buttons and saves. Listeners are detached
 * while buttons are changed in code, so those changes do not reach them.
 */
package com.garrotix.fragments;

import app.ui.DateRangeDialog;
import app.ui.SelectionCheckListener;
import app.ui.ClickHandler;

import app.prefs.TaggedHolder;

import app.ui2.UiHelper;
import app.ui2.AppUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garrotix.R;

import app.prefs.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

import app.insulin.TimeRange;
import app.insulin.PreferenceHelper;

/*
 * Date range selection view: preset day spans (7, 14, 30, 90) or a custom range.
 */
public class TimeSpanSelectionView extends FrameLayout {
    /**
     * Holds one &nbsp; per character of the date format, for example 10 for "dd/MM/yyyy". It is
     * built once at class load, so a later change of format is not reflected.
     */
    public final static String spacerText;
    /**
     * Shared by every instance; openDialog offers this range instead of the view's own filter when
     * that filter reports itself unbounded.
     */
    public static TimeRange defaultFilter = new TimeRange(0, 0);

    /**
     * True selects the widget_time_selection layout with checkedListener on the buttons; false
     * selects the narrow layout, its two RadioGroups and uncheckedListener.
     */
    public boolean useAltLayout = false;
    public ViewGroup container;
    public TextView summaryText;
    public CompoundButton[] buttons;
    public SelectionCheckListener uncheckedListener, checkedListener;
    public RadioGroup topGroup, bottomGroup;
    /**
     * Indices 0 to 4 map to 7, 14, 30 and 90 days and the custom range; buttons uses the same
     * order, and restore, getDays, getDaysChecks and savePreferences rely on it.
     */
    public int[] checkIds;
    public String prefKeyPrefix;
    public TimeRange filter = new TimeRange(0, 0);

    public TimeSpanSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // blank placeholder as wide as the date format
    static {
        String format = PreferenceHelper.getDateFormat().toUpperCase();
        StringBuilder spaceText = new StringBuilder();
        for (int i = 0; i < format.length(); i++) {
            spaceText.append("&nbsp;");
        }
        spacerText = spaceText.toString();
    }

    public static void openDialog(final TimeSpanSelectionView v) {
        final TimeRange r = (v.filter.isUnbounded() ? defaultFilter : v.filter);
        // The dialog opens on the start and end of the chosen range, and its result is applied
        // with button selection and saving both turned on.
        DateRangeDialog.showDateRangeDialog(v.getContext(), r.startFromDayCount(), r.endOrNow(), (from, to) -> v.applyFilter(from, to, true, true));
    }

    /**
     * Reached from applyFilter only on the narrow layout, where topGroup and bottomGroup exist.
     * Each listener is removed before its button is set and then put back, so after the loop only
     * the given button is checked and no listener saw the change.
     */
    public final void selectButton(CompoundButton button) {
        topGroup.clearCheck();
        bottomGroup.clearCheck();
        for (CompoundButton b : buttons) {
            b.setOnCheckedChangeListener(null);

            if (b == button)
                b.setChecked(true);
            else
                b.setChecked(false);

            savePreferences();

            b.setOnCheckedChangeListener(uncheckedListener);
        }
    }

    public final void attachListeners(boolean attach) {
        for (int i = 0; i < checkIds.length; i++) {
            buttons[i] = container.findViewById(checkIds[i]);
            if (useAltLayout)
                buttons[i].setOnCheckedChangeListener(attach ? checkedListener : null);
            else
                buttons[i].setOnCheckedChangeListener(attach ? uncheckedListener : null);
        }
    }

    public final boolean hasAnyChecked() {
        for (CompoundButton button : buttons) {
            if (button.isChecked()) return true;
        }
        return false;
    }

    /**
     * Boxes each int into a raw ArrayList in the given order; no arguments give an empty list.
     */
    public static ArrayList toIntegerList(int... items) {
        ArrayList arrayList = new ArrayList();
        for (int item : items) {
            arrayList.add(item);
        }
        return arrayList;
    }


    public final void setup(String prefKeyPrefix, boolean useAltLayout) {
        this.useAltLayout = useAltLayout;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        container = (ViewGroup) inflater.inflate(useAltLayout ? R.layout.widget_time_selection : R.layout.widget_time_selection_narrow, this, true);
        checkIds = new int[]{R.id.dateRange07, R.id.dateRange14, R.id.dateRange30, R.id.dateRange90, R.id.dateRangeCustom};

        // topGroup and bottomGroup are set only for the narrow layout and stay null otherwise.
        if (!useAltLayout) {
            topGroup = (RadioGroup) container.findViewById(R.id.topGroup);
            bottomGroup = (RadioGroup) container.findViewById(R.id.bottomGroup);
        }

        summaryText = (TextView) container.findViewById(R.id.dateRangeSummary);
        summaryText.setOnClickListener(new ClickHandler(this, 8));

        uncheckedListener = new SelectionCheckListener(this, 0);
        checkedListener = new SelectionCheckListener(this, 1);

        buttons = new CompoundButton[checkIds.length];
        for (int i = 0; i < checkIds.length; i++) {
            buttons[i] = container.findViewById(checkIds[i]);
            if (useAltLayout) {
                buttons[i].setOnCheckedChangeListener(checkedListener);
            } else {
                buttons[i].setOnCheckedChangeListener(uncheckedListener);
            }
        }

        // Every preference key this view reads or writes starts with this prefix.
        this.prefKeyPrefix = prefKeyPrefix;
    }


    public final void restore(SharedPreferences preferences) {
        // Listeners stay detached while stored states are applied, so restoring does not trigger
        // them; they are reattached at the end.
        attachListeners(false);

        // Visibility is stored under the bare prefix and defaults to shown; with nothing stored,
        // only the 30 day button ends up checked.
        setVisibility(preferences.getBoolean(prefKeyPrefix, true));

        buttons[0].setChecked(preferences.getBoolean(prefKeyPrefix + "7Days", false));
        buttons[1].setChecked(preferences.getBoolean(prefKeyPrefix + "14Days", false));
        buttons[2].setChecked(preferences.getBoolean(prefKeyPrefix + "30Days", true));
        buttons[3].setChecked(preferences.getBoolean(prefKeyPrefix + "90Days", false));
        buttons[4].setChecked(preferences.getBoolean(prefKeyPrefix + "ReportsTimeOther", false));

        long start = preferences.getLong(prefKeyPrefix + "ReportsStartTime", 0);
        long end = preferences.getLong(prefKeyPrefix + "ReportsEndTime", 0);
        // Only the summary is refreshed here: the buttons keep their restored states and nothing
        // is written back.
        applyFilter(start, end, false, false);

        attachListeners(true);
    }

    /**
     * Later checks override earlier ones, so the last checked button in order wins and custom
     * gives 0. For example, 14 and 90 both checked give 90, and with none of the last four checked
     * the result is 7.
     */
    public int getDays() {
        int days = 7;
        if (buttons[1].isChecked()) days = 14;
        if (buttons[2].isChecked()) days = 30;
        if (buttons[3].isChecked()) days = 90;
        if (buttons[4].isChecked()) days = 0;
        return days;
    }

    /**
     * Unlike getDays, this lists every checked span in button order, with 0 standing for the
     * custom range; the list is empty when nothing is checked.
     */
    public List<Integer> getDaysChecks() {
        List<Integer> l = new ArrayList<>();

        if(buttons[0].isChecked()) l.add(7);
        if(buttons[1].isChecked()) l.add(14);
        if(buttons[2].isChecked()) l.add(30);
        if(buttons[3].isChecked()) l.add(90);
        if(buttons[4].isChecked()) l.add(0);

        return l;
    }

    public TimeRange getFilter() {
        return filter;
    }

    public final void savePreferences() {
        // Writes to the holder named SendByEmailActivity; the long values are passed before their
        // keys.
        TaggedHolder s = PrefsHelper.edit(getContext(), "SendByEmailActivity");
        s.putBooleanPref(prefKeyPrefix + "7Days", buttons[0].isChecked());
        s.putBooleanPref(prefKeyPrefix + "14Days", buttons[1].isChecked());
        s.putBooleanPref(prefKeyPrefix + "30Days", buttons[2].isChecked());
        s.putBooleanPref(prefKeyPrefix + "90Days", buttons[3].isChecked());
        s.putBooleanPref(prefKeyPrefix + "ReportsTimeOther", buttons[4].isChecked());
        s.putLongPref(filter.startFromDayCount(), prefKeyPrefix + "ReportsStartTime");
        s.putLongPref(filter.endOrNow(), prefKeyPrefix + "ReportsEndTime");
        s.commitEdits();
    }

    /**
     * Replaces the filter, then writes an HTML summary. An unbounded filter shows the date format
     * pattern on both sides of a dash. Otherwise a side whose value is 0 or less is blanked with
     * spacerText, and the middle symbol is < when the start is 0, > when the end is 0, and - when
     * both are set.
     */
    public final void applyFilter(long start, long end, boolean applyButtonSelection, boolean saveSelection) {
        filter = new TimeRange(start, end);

        String format = PreferenceHelper.getDateFormat().toUpperCase();

        if (filter.isUnbounded()) {
            String text = "<small>&nbsp;" + format + "&nbsp;<b>-</b>&nbsp;" + format + "&nbsp</small>";
            summaryText.setText(UiHelper.toSpanned(text));
        } else {
            String startStr = filter.startFromDayCount() > 0 ? UiHelper.formatDate(filter.startFromDayCount()) : spacerText;
            String endStr = filter.endOrNow() > 0 ? UiHelper.formatDate(filter.endOrNow()) : spacerText;
            String symbol = filter.startFromDayCount() == 0 ? "&lt;" : filter.endOrNow() == 0 ? "&gt;" : "-";
            String text = "<small>&nbsp;" + startStr + "&nbsp;<b>" + symbol + "</b>&nbsp;" + endStr + "&nbsp</small>";
            summaryText.setText(UiHelper.toSpanned(text));
        }

        if (applyButtonSelection) {
            // On the alt layout, custom is checked exactly when the range is bounded, and 30 days
            // is checked if that leaves nothing checked; the custom listener is removed meanwhile
            // so the change does not reach checkedListener.
            if (useAltLayout) {
                // set the other button checked/unchecked
                buttons[4].setOnCheckedChangeListener(null);
                buttons[4].setChecked(!filter.isUnbounded());
                if (!hasAnyChecked()) buttons[2].setChecked(true);
                buttons[4].setOnCheckedChangeListener(checkedListener);
            } else {
                // On the narrow layout, a bounded range makes custom the only checked button; an
                // unbounded one unchecks custom and falls back to 30 days when nothing else is
                // checked.
                if (!filter.isUnbounded()) {
                    selectButton(buttons[4]);
                } else {
                    // clear the bottom radio group
                    bottomGroup.clearCheck();
                    // uncheck the custom range button
                    buttons[4].setChecked(false);
                    // always have at least one button checked
                    if (!hasAnyChecked()) buttons[2].setChecked(true);
                }
            }
        }

        if (saveSelection)
            savePreferences();
    }

    public final void setContentVisible(boolean visible, boolean animate) {
        // On KITKAT or later the parent animates a fade out, a bounds change and a fade in, one
        // after another; otherwise the change is immediate. Only the inflated container changes
        // visibility, not this view.
        if (animate && AppUtils.isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
            TransitionSet set = new TransitionSet();
            set.setOrdering(TransitionSet.ORDERING_SEQUENTIAL);
            set.addTransition(new Fade(Fade.OUT)).addTransition(new ChangeBounds()).addTransition(new Fade(Fade.IN));
            TransitionManager.beginDelayedTransition((ViewGroup) getParent(), set);
        }
        container.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Takes a boolean, so it overloads View.setVisibility(int) rather than replacing it, and it
     * always asks for animation.
     */
    public void setVisibility(boolean visible) {
        setContentVisible(visible, true);
    }
}
