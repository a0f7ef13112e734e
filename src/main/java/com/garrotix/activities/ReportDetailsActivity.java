package com.garrotix.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.insulin.TimeRange;
import app.ui.BodyMapView;
import app.ui.ChartView;
import app.ui.ItemSelectionListener;
import app.ui.ReportChartView;
import app.ui.TimePeriodView;

/**
 * One report chart on the whole screen, for a range picked in the spinner: the last 7, 14, 30 or
 * 90 days, or a custom range. The chart comes from the extras "group" (0 report charts, 1 diary
 * charts, 2 body map), "type" and "period" (the part of the day), with "title" as the screen title.
 */
public class ReportDetailsActivity extends BaseActivity {

    /** Days of the preset ranges; spinner position 4 is the custom range. */
    public static final int[] RANGE_DAYS = {7, 14, 30, 90};
    public static final String[] RANGE_LABELS = {"7 days", "14 days", "30 days", "90 days", "Custom"};

    public Spinner periodSpinner;
    public int periodIndex = 0;
    public TimeRange dateRange = new TimeRange(RANGE_DAYS[0]);
    public TimePeriodView reportView;

    @Override
    public final String getScreenName() {
        return "ReportDetailsActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        if (title != null) setTitle(title);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        periodSpinner = new Spinner(this);
        periodSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, RANGE_LABELS));
        periodSpinner.setSelection(periodIndex);
        periodSpinner.setOnItemSelectedListener(new ItemSelectionListener(this, 21));
        root.addView(periodSpinner);

        reportView = createReportView(this, getIntent().getIntExtra("group", 0), getIntent().getIntExtra("type", 0));
        reportView.setTimePeriod(getIntent().getIntExtra("period", 0));
        root.addView(reportView.getView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        reload();
    }

    /** Builds the chart of a report: group 0 report charts, 1 diary charts, 2 body map. */
    public static TimePeriodView createReportView(BaseActivity activity, int group, int type) {
        if (group == 1) return ChartView.create(activity, type);
        if (group == 2) {
            BodyMapView bodyMap = new BodyMapView(activity);
            bodyMap.setIsBody(type == 0);
            return bodyMap;
        }
        return new ReportChartView(activity, type);
    }

    /** Sets the range of the spinner's preset (the custom range stays as picked) on the chart. */
    public final void reload() {
        if (periodIndex < RANGE_DAYS.length) dateRange = new TimeRange(RANGE_DAYS[periodIndex]);
        reportView.setCallback(dateRange);
    }

    /** Draws the chart again. */
    public final void refresh() {
        reportView.refresh();
        View view = reportView.getView();
        view.invalidate();
    }
}
