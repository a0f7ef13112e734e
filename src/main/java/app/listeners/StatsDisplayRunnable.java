package app.listeners;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.garrotix.R;
import com.garrotix.activities.MainActivity;
import com.garrotix.fragments.CircleGaugeView;

import java.util.ArrayList;
import java.util.Date;

import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;
import app.insulin.SyncResult;
import app.insulin.UsageStats;
import app.sync.ReportUtils;
import app.ui.ValueItem;
import app.ui2.AppUtils;
import app.ui2.UiHelper;

/**
 * Posted by MainActivity.loadData to the UI thread once the statistics are loaded: fills the last
 * value rows, the gauges (7-day glucose average, estimated A1c, readings a day), the donut of the
 * 7-day glucose bands and the statistics card with the most important alert, its coloured level
 * label as the summary and its message as the detail.
 */
public final class StatsDisplayRunnable implements Runnable {
    public final MainActivity activity;
    public final UsageStats snapshot;
    public final SyncResult alert;
    public final StatsEngine stats;
    public final int kind;

    public StatsDisplayRunnable(MainActivity activity, UsageStats snapshot, SyncResult alert, StatsEngine stats, int kind) {
        this.activity = activity;
        this.snapshot = snapshot;
        this.alert = alert;
        this.stats = stats;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (activity.summaryText == null || activity.summaryDetailText == null) return;
        activity.summaryText.setText(UiHelper.toSpanned(alert.level));
        activity.summaryDetailText.setText(alert.message);

        Context context = activity;
        String miss = context.getString(R.string.label_miss);
        String unit = " " + PreferenceHelper.getGlucoseUnit();
        activity.bloodSugarRow.setLabel(context.getString(R.string.label_glucose));
        activity.bloodSugarRow.setValues(snapshot.scoreB > 0 ? ReportUtils.formatGlucose(context, snapshot.scoreB, snapshot.countB, unit, false, false) : miss,
                formatTime(snapshot.timeA));
        activity.carbsRow.setLabel(context.getString(R.string.label_carbohydrates));
        activity.carbsRow.setValues(snapshot.scoreC > 0 ? AppUtils.formatFloat(StatsEngine.convertToUnits(snapshot.scoreC), true, 1) + " " + PreferenceHelper.getCarbsUnitLabel(true, true) : miss,
                formatTime(snapshot.timeB));
        activity.insulinRow.setLabel(context.getString(R.string.label_normal_insulin));
        activity.insulinRow.setValues(snapshot.scoreE > 0 ? AppUtils.formatTrimmed(snapshot.scoreE, 1) + " " + context.getString(R.string.units_iu) : miss,
                formatTime(snapshot.timeD));

        float size = context.getResources().getDimension(R.dimen.text_small) * 2;
        int textColor = ContextCompat.getColor(context, R.color.white);
        float average = snapshot.scoresC[0];
        setGauge(activity.primaryGauge, size, textColor, average > 0 ? ReportUtils.getCarbColorResId(average, 0) : R.color.grey_600,
                average > 0 ? ReportUtils.formatGlucose(context, average, 0, "", false, false) : "-", "7d", unit.trim());
        setGauge(activity.secondaryGauge, size, textColor, snapshot.weightI > 0 ? R.color.material_green_500 : R.color.grey_600,
                snapshot.weightI > 0 ? AppUtils.formatTrimmed(snapshot.weightI, 1) : "-", context.getString(R.string.a1c), "%");
        setGauge(activity.tertiaryGauge, size, textColor, R.color.grey_600, AppUtils.formatTrimmed(snapshot.weightJ, 1), "", "/d");

        ArrayList<ValueItem> bands = new ArrayList<ValueItem>();
        addBand(bands, snapshot.countsE[0], R.color.material_red_500);
        addBand(bands, snapshot.countsB[0], R.color.material_yellow_500);
        addBand(bands, snapshot.countsC[0], R.color.material_green_500);
        addBand(bands, snapshot.countsD[0], R.color.material_orange_500);
        addBand(bands, snapshot.countsF[0], R.color.material_deep_orange_500);
        activity.donutChart.setData(bands);
        activity.lastUpdateText.setText(formatTime(snapshot.lastUpdateMillis));
    }

    /** Date and time in the dashboard's formats, or "" for no time. */
    public String formatTime(long time) {
        if (time <= 0) return "";
        Date date = new Date(time);
        return activity.timeFormat.format(date) + " " + activity.dateFormat.format(date);
    }

    /** Shows value in the gauge's circle of the given colour, with title above and unit below. */
    public void setGauge(CircleGaugeView gauge, float size, int textColor, int colorResId, String value, String title, String unit) {
        gauge.secondaryText = title;
        gauge.tertiaryText = unit;
        gauge.setText(size, textColor, ContextCompat.getColor(activity, colorResId), value);
    }

    /** Adds a donut slice of count readings in the given colour; empty bands get none. */
    public void addBand(ArrayList<ValueItem> bands, int count, int colorResId) {
        if (count > 0) bands.add(new ValueItem(count, ContextCompat.getColor(activity, colorResId), ""));
    }
}
