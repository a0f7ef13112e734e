package com.garrotix.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrotix.R;
import com.garrotix.fragments.PieChartFragment;

import java.util.ArrayList;

import app.insulin.TimeRange;
import app.listeners.ChartItemHolder;
import app.listeners.ReportsButtonListener;
import app.listeners.ReportsUpdateRunnable;
import app.ui.ItemSelectionListener;
import app.ui.TimePeriodView;

/**
 * The reports: four pies of the glucose readings by part of the day (tap one to pick that part;
 * none is picked at first, which means all day), and the report buttons, each with a small picture of its chart,
 * all for the range picked in the spinner. A button opens its report on the whole screen; the
 * menu opens the reports by e-mail.
 */
public class ReportsActivity extends BaseActivity {

    /** Report buttons: listener index, chart group and type, and the title resource. */
    public static final int[][] REPORTS = {
            {0, 1, 2, 2131886625}, {1, 1, 3, 2131886623}, {2, 1, 4, 2131886615}, {3, 1, 5, 2131886604},
            {4, 2, 0, 2131886616}, {5, 2, 1, 2131886609}, {6, 0, 5, 2131886621}, {9, 0, 6, 2131886601},
            {12, 0, 0, 2131886612}, {13, 0, 3, 2131886614}, {14, 0, 1, 2131886613}, {15, 0, 2, 2131886605},
            {16, 1, 0, 2131886602}, {17, 0, 4, 2131886619}, {18, 1, 6, 2131886620}, {19, 1, 1, 2131886610}};
    /** Listener indexes of the pie selections: parts of the day 0 to 3. */
    public static final int[] SELECTIONS = {7, 8, 10, 11};

    /** Selected part of the day, 0 to 3; 4 is all day. */
    public int selectedIndex = 4;
    public int periodIndex = 0;
    public TimeRange dateRange = new TimeRange(ReportDetailsActivity.RANGE_DAYS[0]);

    public Spinner periodSpinner;
    public View loadingView;
    public View[] selectionViews;
    public final ArrayList pieCharts = new ArrayList();
    public final ArrayList chartItems = new ArrayList();

    @Override
    public final String getScreenName() {
        return "ReportsActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);

        periodSpinner = new Spinner(this);
        periodSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, ReportDetailsActivity.RANGE_LABELS));
        periodSpinner.setOnItemSelectedListener(new ItemSelectionListener(this, 22));
        list.addView(periodSpinner);
        loadingView = new ProgressBar(this);
        list.addView(loadingView);

        LinearLayout pies = new LinearLayout(this);
        selectionViews = new View[SELECTIONS.length];
        int size = getResources().getDisplayMetrics().widthPixels / SELECTIONS.length;
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < SELECTIONS.length; i++) {
            FrameLayout container = new FrameLayout(this);
            container.setId(View.generateViewId());
            container.setOnClickListener(new ReportsButtonListener(this, SELECTIONS[i]));
            pies.addView(container, new LinearLayout.LayoutParams(size, size));
            selectionViews[i] = container;
            PieChartFragment pie = PieChartFragment.newInstance(i);
            pieCharts.add(pie);
            transaction.add(container.getId(), pie);
        }
        transaction.commitNow();
        list.addView(pies);

        for (int[] report : REPORTS) {
            ChartItemHolder holder = new ChartItemHolder();
            holder.index = report[0];
            holder.position = chartItems.size();
            LinearLayout row = new LinearLayout(this);
            holder.itemView = row;
            holder.image = new ImageView(this);
            row.addView(holder.image, new LinearLayout.LayoutParams(size, size / 2));
            holder.label = new TextView(this);
            holder.label.setText(getString(report[3]));
            row.addView(holder.label);
            row.setOnClickListener(new ReportsButtonListener(this, report[0]));
            list.addView(row);
            chartItems.add(holder);
        }

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(list);
        setContentView(scrollView);
    }

    /** The menu item that opens the reports by e-mail, titled as that screen. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.button_email, Menu.NONE, 2131886409);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.button_email) {
            startActivity(new Intent(this, SendByEmailActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadReport(periodIndex, dateRange);
    }

    /** Sets the range (a preset, or range for the custom position 4) and loads the reports for it. */
    public final void loadReport(int period, TimeRange range) {
        periodIndex = period;
        dateRange = period < ReportDetailsActivity.RANGE_DAYS.length ? new TimeRange(ReportDetailsActivity.RANGE_DAYS[period]) : range;
        showProgress(true);
        new Thread(new ReportsUpdateRunnable(this, 0)).start();
    }

    /** Loads the reports again for the same range. */
    public final void reloadReports() {
        loadReport(periodIndex, dateRange);
    }

    /** Loads the reports again after the part of the day changed. */
    public final void updateReports(boolean showProgress) {
        if (showProgress) showProgress(true);
        new Thread(new ReportsUpdateRunnable(this, 0)).start();
    }

    /** Shows the range in the spinner, and the progress while the reports load. */
    public final void refresh(boolean loading) {
        periodSpinner.setSelection(periodIndex);
        showProgress(loading);
    }

    public final void showProgress(boolean show) {
        loadingView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /** Marks the selection view at index as selected, the others not. */
    public final void highlightSelection(int index, View[] views) {
        for (int i = 0; i < views.length; i++) views[i].setSelected(i == index);
    }

    /**
     * Counts the pies' readings and draws each report's small picture for the range; runs off the
     * UI thread, then shows the charts.
     */
    public final void refreshCharts() {
        for (int i = 0; i < pieCharts.size(); i++) {
            ((PieChartFragment) pieCharts.get(i)).loadData(this, dateRange, ReportDetailsActivity.RANGE_LABELS[Math.min(periodIndex, 4)]);
        }
        int width = getResources().getDisplayMetrics().widthPixels / SELECTIONS.length * 2;
        for (Object item : chartItems) {
            ChartItemHolder holder = (ChartItemHolder) item;
            int[] report = REPORTS[holder.position];
            try {
                TimePeriodView chart = ReportDetailsActivity.createReportView(this, report[1], report[2]);
                chart.setTimePeriod(selectedIndex);
                chart.setCallback(dateRange);
                View view = chart.getView();
                view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(width / 2, View.MeasureSpec.EXACTLY));
                view.layout(0, 0, width, width / 2);
                Bitmap bitmap = Bitmap.createBitmap(width, width / 2, Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
                holder.bitmap = bitmap;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        runOnUiThread(new ReportsUpdateRunnable(this, 1));
    }

    /**
     * Opens a report on the whole screen: group 0 report charts, 1 diary charts, 2 body map; type
     * the chart; period the part of the day.
     */
    public static void openReport(ReportsActivity activity, int group, int type, int period, String title) {
        Intent intent = new Intent(activity, ReportDetailsActivity.class);
        intent.putExtra("group", group);
        intent.putExtra("type", type);
        intent.putExtra("period", period);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }
}
