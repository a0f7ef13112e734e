/*
 * Contract for a time-period view that exposes its View, refreshes, and takes a TimeRange and a
 * period number.
 */
package app.ui;

import android.view.View;

import app.insulin.TimeRange;

public interface TimePeriodView {
    View getView();

    void refresh();

    void setCallback(TimeRange range);

    void setTimePeriod(int timePeriod);

}
