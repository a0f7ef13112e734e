/*
 * Renders glucose and insulin report charts on an Android canvas from log entries and precomputed
 * usage statistics. setCallback loads the entries for a clamped date range from EntryStore while
 * holding DatabaseLock.LOCK, records their maxima, publishes the list to readings under LOCK and
 * builds the title text. onDraw then derives the plot rectangle and the per-unit, per-hour and
 * per-day pixel scales from the view size and maxValue, dispatches on viewType to axis, threshold
 * and data helpers, and ends with the title and an optional frame. The helpers pass data only
 * through the public layout fields, so their order inside onDraw matters: thresholds must become Y
 * positions before drawPoints colours points and before drawTargetBands reads topY, and
 * setTimeMarks needs minutePixelScale from the current pass.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import com.garrotix.activities.ReportsActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.math3.stat.descriptive.AbstractUnivariateStatistic;
import org.apache.commons.math3.stat.descriptive.rank.Percentile;

import app.database.DatabaseLock;
import app.database.EntryStore;
import app.database.LogEntry;
import app.sync.ReportUtils;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;
import app.insulin.TimeRange;
import app.insulin.UsageStats;
import app.ui2.AppUtils;
import app.ui2.UiHelper;
import app.format.NumberFormatter;
import text.StringBuilders;

/**
 * Draws one report chart, chosen by viewType: 0 is an hourly scatter with hourly averages, 1 shows
 * summary points per period, 2 shows carbohydrate axes with BarChartDrawer bars, 3 is a weekday
 * scatter, 4 shows paired bars per meal column, 5 plots daily mean against daily variability, and
 * 6 shows hourly percentile bands. Every onDraw recomputes the layout fields (plot edges,
 * unitSpacing, column widths) before the draw helpers read them, so they only hold meaningful
 * values during a draw pass.
 */
public final class ReportChartView extends View implements TimePeriodView {

    /**
     * Static, so one lock serves every instance; setCallback reassigns readings while holding it
     * and each draw helper that walks readings holds it too, so the list cannot be swapped during
     * an iteration.
     */
    public static final Object LOCK = new Object();
    // maps Calendar.DAY_OF_WEEK - 1 to a Monday-first column index
    public static final int[] DAY_ORDER = {6, 0, 1, 2, 3, 4, 5};

    /**
     * Pixel offsets from plotLeft for the breakfast, lunch and dinner marks written by
     * setTimeMarks: each Start is one hour before the meal time, each Mid the meal time and each
     * End two hours after it. They only match the current layout after setTimeMarks has run with
     * this pass's minutePixelScale.
     */
    public float xDayStart;
    public float xDayMid;
    public float xDayEnd;
    public float xPrevStart;
    public float xPrevMid;
    public float xPrevEnd;
    public float xLastStart;
    public float xLastMid;
    public float xLastEnd;
    /**
     * Pixels per unit for the carbohydrate axis in view type 2 (set by drawGramsAxes) and for the
     * left axis in view type 4 (set by drawDoseAxes); drawRangeBar scales its right-flag bars with
     * it.
     */
    public float pixelsPerUnit;
    /**
     * Pixels per step on the right axis of view type 2; drawGramsAxes sets it to a tenth of the
     * plot height, so that axis always has ten steps.
     */
    public float secondaryScale;
    public String unitLabel;
    /**
     * Pixels per minute when the plot width stands for a whole 168-hour week; a reading's minute
     * of day times this value is its offset inside its weekday column.
     */
    public float weekMinutePixelScale;
    /**
     * Pixels per unit on the right axis of view type 4, sized so the axis shows at least 25 units.
     */
    public float valuePixelScale;
    /**
     * Range last passed to setCallback, after clampToRetention.
     */
    public TimeRange range;
    /**
     * Pixel lengths of 1 dp, 5 dp and 2 dp set in initPaints, used by the frame stroke, the median
     * legend line and the percentile legend spacing.
     */
    public float thinStroke;
    public float legendTextOffset;
    public float legendGap;
    public int width;
    public int height;
    public Paint valuePaint;
    public Paint titlePaint;
    public Paint borderPaint;
    public Paint framePaint;
    /**
     * Margins in pixels around the plot; initPaints replaces these defaults with dimension
     * resources, or with fixed values when given a map.
     */
    public int topMargin;
    public int leftMargin;
    public int rightMargin;
    public int bottomMargin;
    public float titleTextSize;
    public float valueTextSize;
    public float axisTextSize;
    public String title;
    public float borderWidth;
    /**
     * Plot rectangle edges in pixels, recomputed at the start of every onDraw from the view size
     * and margins.
     */
    public int plotTop;
    public int plotLeft;
    public int plotRight;
    public int plotBottom;
    public Typeface chartTypeface;
    public Paint foregroundPaint;
    public Paint pointPaint;
    public Paint linePaint;
    public Paint markerPaint;
    public Paint averageFillPaint;
    public Paint inRangePaint;
    public Paint backgroundPaint;
    public Paint gridLinePaint;
    public Paint plotBackgroundPaint;
    public Paint nightPaint;
    public Paint rangeFillPaint;
    public Paint axisPaint;
    public Paint accentTextPaint;
    public Paint alertTextPaint;
    public Paint warningPaint;
    public Paint highBandPaint;
    public Paint dashedLinePaint;
    public Paint lowBandPaint;
    public Paint dashedRangePaint;
    public Paint upperPaint;
    public Paint meanPaint;
    public Paint defaultPaint;
    public Paint stemPaint;
    public Paint stemFillPaint;
    public Paint dotPaint;
    public Paint dotHaloPaint;
    public Paint valueLabelPaint;
    public Paint statsTextPaint;
    public Paint barPaint;
    public Paint barAxisPaint;
    public Paint barValuePaint;
    public Paint barFillPaint;
    public Paint tickLabelPaint;
    public Paint barTextPaint;
    public Paint tickPaint;
    public Paint lowerBandPaint;
    public Paint upperBandPaint;
    public Paint outerPercentilePaint;
    public Paint innerPercentilePaint;
    public Paint gridDashPaint;
    /**
     * Scratch bounds that onDraw fills from the title text.
     */
    public Rect textBounds;
    /**
     * Distance of bottom-axis labels above the view's bottom edge, their x nudge from each tick,
     * and half the length of every tick mark, all in pixels.
     */
    public int labelBaseline;
    public int labelXOffset;
    public int tickHalfLength;
    /**
     * Passed to UiHelper.drawRotatedText as the x position of the left-axis titles.
     */
    public int axisTextSizeSmall;
    /**
     * Pixels per mmol/L, or per 10 mg/dL when that unit is chosen; onDraw overwrites the
     * initPaints value on every pass. Example: with 20, 6 mmol/L sits 120 px above plotBottom and
     * 108 mg/dL (10.8 tens) 216 px above it.
     */
    public int unitSpacing;
    /**
     * Width of one weekday column, one hour and one minute of a day across the plot, all derived
     * in onDraw from the plot width.
     */
    public float dayColumnWidth;
    public float hourWidth;
    public float minutePixelScale;
    /**
     * Pixels per dp on the resource path; stays 1 with the fixed sizes.
     */
    public float density;
    /**
     * Entries of the current range in the order EntryStore returned them; setCallback replaces the
     * whole list and every reader holds LOCK.
     */
    public volatile ArrayList<LogEntry> readings;
    /**
     * Picks the chart onDraw draws and also what setCallback loads: type 2 loads nothing and type
     * 4 tracks insulin maxima instead of glucose.
     */
    public int viewType;
    /**
     * Index into the per-period statistics arrays; drawRangeBar adds 5 or 10 to it.
     */
    public int timePeriod;
    /**
     * While true, onDraw finishes with a frame around the whole view; refresh clears it.
     */
    public boolean drawBackground;
    /**
     * Largest glucose, or for view type 4 the largest total insulin, met by setCallback; onDraw
     * scales the vertical axis from it. Starts at the smallest positive float and setCallback only
     * ever raises it.
     */
    public float maxValue;
    /**
     * Largest single insulin dose seen in view type 4; drawDoseAxes derives pixelsPerUnit from it.
     */
    public float maxSecondaryValue;
    /**
     * Weekday labels from a string array resource, read Monday-first to match DAY_ORDER;
     * drawBarAxes reads seven entries.
     */
    public String[] dayNames;
    public Paint weekendPaint;
    public Paint medianLinePaint;
    /**
     * Pixels per unit of daily variability on the x axis of view type 5; set in onDraw before
     * drawStatsBox reads it.
     */
    public float barWidthScale;
    /**
     * Variability at which view type 5 draws its vertical divider: 5 in mmol/L or 100 in mg/dL.
     */
    public float barMaxValue;
    /**
     * Pixel Y of the five glucose limits, written by updateThresholds or by view type 5:
     * lowThresholdY from getLowGlucose, targetLowY from getHighGlucose, targetHighY from
     * getTooLowGlucose, highThresholdY from getTooHighGlucose and topY from getTargetGlucose.
     */
    public float lowThresholdY;
    public float targetLowY;
    public float targetHighY;
    public float highThresholdY;
    public float topY;

    public ReportChartView(Context activity, int type) {

        super(activity);

        valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        topMargin = 5;
        leftMargin = 20;
        rightMargin = 5;
        bottomMargin = 35;
        titleTextSize = 18.0F;
        valueTextSize = 10.0F;
        axisTextSize = 10.0F;
        title = "";
        borderWidth = 1.0F;
        plotTop = 0;
        plotLeft = 0;
        plotRight = 0;
        plotBottom = 0;
        new SimpleDateFormat("dd/MM/yyyy");
        chartTypeface = Typeface.create("Helvetica", Typeface.DEFAULT.getStyle());
        foregroundPaint = new Paint();
        pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerPaint = new Paint();
        averageFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        inRangePaint = new Paint();
        backgroundPaint = new Paint();
        gridLinePaint = new Paint();
        plotBackgroundPaint = new Paint();
        nightPaint = new Paint();
        rangeFillPaint = new Paint();
        axisPaint = new Paint();
        accentTextPaint = new Paint();
        alertTextPaint = new Paint();
        warningPaint = new Paint();
        highBandPaint = new Paint();
        dashedLinePaint = new Paint();
        lowBandPaint = new Paint();
        dashedRangePaint = new Paint();
        upperPaint = new Paint();
        meanPaint = new Paint();
        defaultPaint = new Paint();
        stemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        stemFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        valueLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        statsTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint = new Paint();
        lowerBandPaint = new Paint();
        upperBandPaint = new Paint();
        outerPercentilePaint = new Paint();
        innerPercentilePaint = new Paint();
        gridDashPaint = new Paint();
        textBounds = new Rect();
        labelBaseline = 10;
        labelXOffset = 0;
        tickHalfLength = 2;
        axisTextSizeSmall = 12;
        unitSpacing = 10;
        dayColumnWidth = 0.0F;
        hourWidth = 0.0F;
        minutePixelScale = 0.0F;
        density = 1.0F;
        readings = new ArrayList<>();
        viewType = 0;
        timePeriod = 0;
        drawBackground = true;
        // Float.MIN_VALUE is the smallest positive float, so any positive reading raises these
        // maxima.
        maxValue = Float.MIN_VALUE;
        maxSecondaryValue = Float.MIN_VALUE;
        dayNames = null;
        weekendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        medianLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barWidthScale = 0.0F;
        barMaxValue = 0.0F;
        lowThresholdY = 0.0F;
        targetLowY = 0.0F;
        targetHighY = 0.0F;
        highThresholdY = 0.0F;
        topY = 0.0F;

        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Must follow the Paint allocations above because initPaints configures those objects
        // rather than creating them (apart from rebinding gridLinePaint and plotBackgroundPaint);
        // a null map selects the resource-based sizes and colours.
        initPaints(activity, null);
        setWillNotDraw(false);
        // Only stores the type; setCallback has to run afterwards because what it loads depends on
        // viewType.
        setViewType(type);

    }

    /**
     * Adds every point to one open path and draws it with the given paint; an empty list draws
     * nothing. The first point is visited twice (moveTo, then lineTo the same spot), adding a
     * zero-length segment. View type 6 passes a lower edge followed by a reversed upper edge, so a
     * fill paint yields a closed band.
     */
    public static void drawPolyline(Canvas canvas, ArrayList<PointF> points, Paint paint) {

        if (points.size() == 0) return;

        Path path = new Path();
        path.moveTo(points.get(0).x, points.get(0).y);

        for (PointF point : points) {
            path.lineTo(point.x, point.y);
        }

        canvas.drawPath(path, paint);

    }

    /**
     * Argument order is p10, p90, then p25, p75 and median, not ascending percentiles.
     */
    public static HourPercentiles createPoint(int hour, float p10, float p90, float p25, float p75, float median) {

        HourPercentiles p = new HourPercentiles();

        p.p10 = p10;
        p.p90 = p90;
        p.p25 = p25;
        p.p75 = p75;
        p.median = median;
        p.hour = hour;

        return p;

    }

    /**
     * Meal times are stored as milliseconds read back through a UTC calendar, so only their hour
     * and minute count. Example: breakfast 08:30 with minutePixelScale 0.5 (hourWidth 30) gives
     * start (7*60+30)*0.5 = 225, mid 255 and end (10*60+30)*0.5 = 315. minutePixelScale must
     * already be set by onDraw; before any draw pass every mark is 0.
     */
    public final void setTimeMarks() {

        Calendar morningTime = Calendar.getInstance(
                TimeZone.getTimeZone("UTC"));
        morningTime.setTimeInMillis(PreferenceHelper.getBreakfastTime());

        Calendar midTime = Calendar.getInstance(
                TimeZone.getTimeZone("UTC"));
        midTime.setTimeInMillis(PreferenceHelper.getLunchTime());

        Calendar eveTime = Calendar.getInstance(
                TimeZone.getTimeZone("UTC"));
        eveTime.setTimeInMillis(PreferenceHelper.getDinnerTime());

        xDayStart = ((morningTime.get(Calendar.HOUR_OF_DAY) - 1) * 60 + morningTime.get(Calendar.MINUTE)) * minutePixelScale;
        xDayMid = (morningTime.get(Calendar.HOUR_OF_DAY) * 60 + morningTime.get(Calendar.MINUTE)) * minutePixelScale;
        xDayEnd = ((morningTime.get(Calendar.HOUR_OF_DAY) + 2) * 60 + morningTime.get(Calendar.MINUTE)) * minutePixelScale;

        xPrevStart = ((midTime.get(Calendar.HOUR_OF_DAY) - 1) * 60 + midTime.get(Calendar.MINUTE)) * minutePixelScale;
        xPrevMid = (midTime.get(Calendar.HOUR_OF_DAY) * 60 + midTime.get(Calendar.MINUTE)) * minutePixelScale;
        xPrevEnd = ((midTime.get(Calendar.HOUR_OF_DAY) + 2) * 60 + midTime.get(Calendar.MINUTE)) * minutePixelScale;

        xLastStart = ((eveTime.get(Calendar.HOUR_OF_DAY) - 1) * 60 + eveTime.get(Calendar.MINUTE)) * minutePixelScale;
        xLastMid = (eveTime.get(Calendar.HOUR_OF_DAY) * 60 + eveTime.get(Calendar.MINUTE)) * minutePixelScale;
        xLastEnd = ((eveTime.get(Calendar.HOUR_OF_DAY) + 2) * 60 + eveTime.get(Calendar.MINUTE)) * minutePixelScale;

    }

    public final void drawHourAxis(Canvas canvas) {

        Paint.Align align = Paint.Align.LEFT;

        Paint p = this.axisPaint;
        p.setTextAlign(align);

        // Shades hours 0 to 7 and 21 to 24 with nightPaint; the rectangles start one pixel right
        // of the left axis and end one pixel above the bottom axis so both axis lines stay
        // visible.
        canvas.drawRect(plotLeft + 1, plotTop, hourWidth * 7.0F + plotLeft, plotBottom - 1, nightPaint);
        canvas.drawRect(plotLeft + 1 + hourWidth * 21.0F, plotTop, plotRight, plotBottom - 1, nightPaint);

        float x;

        int h;

        // The hour counter caps the labels at 24 even if float steps leave x just short of
        // plotRight after the last hour.
        for (x = plotLeft, h = 0; x < plotRight && h < 24; x = x + hourWidth, h++) {

            String label = h + "";
            canvas.drawText(label, labelXOffset + x, height - labelBaseline, p);

            int k = plotBottom - tickHalfLength;
            int k2 = plotBottom + tickHalfLength;

            canvas.drawLine(x, k, x, k2, gridLinePaint);

        }

        drawArrowTitle(canvas, getResources().getString(2131886341));

    }

    /**
     * Only clears the frame flag without invalidating, so the change appears on the next draw.
     */
    @Override
    public final void refresh() {
        drawBackground = false;
    }

    /**
     * Loads readings for the clamped range and builds the chart title. View type 2 returns right
     * after clamping because its bars come from StatsEngine statistics, so readings and title keep
     * their previous contents.
     */
    @Override
    public final void setCallback(TimeRange range) {

        this.range = range.clampToRetention(getContext());

        if (viewType == 2) return;

        ArrayList<LogEntry> result = new ArrayList<>();

        // Today at 23:59 local time is the end of an unbounded range.
        Calendar time = Calendar.getInstance();

        time.set(Calendar.HOUR_OF_DAY, 23);
        time.set(Calendar.MINUTE, 59);

        Date endDate;
        Date startDate;
        Date titleStartDate;

        // Example with dayCount 7 on the 10th: the end is the 10th 23:59, the query starts on the
        // 3rd 23:59 and the title starts at the 4th, the first full day in the range.
        if (this.range.isUnbounded()) {

            endDate = new Date(time.getTimeInMillis());
            time.add(Calendar.DATE, -this.range.dayCount);
            startDate = new Date(time.getTimeInMillis());
            time.add(Calendar.DATE, 1);
            titleStartDate = new Date(time.getTimeInMillis());

        } else {

            // A bounded range falls back to the end of today when endOrNow is not positive, and to
            // the epoch when startFromDayCount is not positive.
            endDate = new Date(this.range.endOrNow() <= 0L ? time.getTimeInMillis() : this.range.endOrNow());
            startDate = new Date(this.range.startFromDayCount() > 0L ? this.range.startFromDayCount() : 0L);
            titleStartDate = startDate;

        }

        // The database lock covers both the query and the whole cursor walk.
        synchronized (DatabaseLock.LOCK) {

            Cursor c = EntryStore.getInstance(getContext()).queryEntriesRange(startDate, endDate, PreferenceHelper.isIncludeSensorData(), false);

            try {

                c.moveToFirst();

                for (LogEntry p = EntryStore.nextEntry(c); p != null; p = EntryStore.nextEntry(c)) {

                    result.add(p);

                    // View type 4 scales one axis by total insulin and the other by single dose,
                    // so it tracks both maxima; every other type tracks glucose.
                    if (viewType == 4) {

                        if (p.getTotalInsulin() > maxValue) {
                            maxValue = p.getTotalInsulin();
                        }

                        float dose = p.insulinDose;
                        if (dose > maxSecondaryValue) {
                            maxSecondaryValue = dose;
                        }

                    } else {

                        float glucose = p.glucose;
                        if (glucose > maxValue) {
                            maxValue = glucose;
                        }

                    }

                }

            } finally {
                // Runs even when reading fails: the cursor is closed and whatever was collected so
                // far replaces readings under LOCK.
                EntryStore.closeCursor(c);
                synchronized (LOCK) {
                    readings = result;
                }
            }

        }

        // Date pattern comes from the user preference; the title resource takes the start and end
        // dates as arguments.
        DateFormat sdf = new SimpleDateFormat(PreferenceHelper.getDateFormat());

        title = getResources().getString(2131887769, sdf.format(titleStartDate), sdf.format(endDate));

    }

    /**
     * Scatters every non-zero reading at its minute of day, sums readings per hour, then draws the
     * hourly means as a line with labelled dots. Point colours depend on the threshold fields, so
     * updateThresholds must have run in this pass.
     */
    public final void drawHourlyPoints(Canvas canvas) {

        this.pointPaint.setAlpha(60);

        Calendar now = Calendar.getInstance();

        float[] sums = new float[24];
        int[] counts = new int[24];

        ArrayList<PointF> points = new ArrayList<>();

        synchronized (LOCK) {

            int lastDay = 0;
            LogEntry lastReading = null;

            for (LogEntry r : readings) {

                // Entries with zero glucose are left out of both the dots and the hourly averages.
                if (r.glucose == 0.0F) continue;

                Calendar time = r.toCalendar();

                // Example: 14:45 with minutePixelScale 0.5 gives (14*60+45)*0.5 = 442.5 px right
                // of plotLeft.
                float xPos = (time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE)) * minutePixelScale;

                int day = time.get(Calendar.DAY_OF_MONTH);

                // Seeds lastDay so the first reading is not treated as a day change.
                if (lastReading == null) {
                    lastDay = day;
                }

                // Sums stay in the stored unit; conversion waits until after averaging.
                sums[time.get(Calendar.HOUR_OF_DAY)] += r.glucose;
                counts[time.get(Calendar.HOUR_OF_DAY)]++;

                // The mg/dL branch divides by 10 because unitSpacing is per 10 mg/dL; mmol/L
                // values are cut to one decimal first.
                float yPos = PreferenceHelper.isGlucoseUnitMgDl()
                        ? plotBottom - StatsEngine.toMgDl(r.glucose) * unitSpacing / 10.0F
                        : plotBottom - unitSpacing * AppUtils.truncateOneDecimal(r.glucose);

                points.add(new PointF(plotLeft + xPos, yPos));

                if (lastDay != day) {

                    // Whole days between now and the reading, by integer division of the
                    // millisecond gap by one day.
                    int daysAgo = (int) ((now.getTimeInMillis() - time.getTimeInMillis()) / 86400000L);
                    Paint paint = this.pointPaint;

                    paint.setAlpha(paint.getAlpha() + 120 - daysAgo * 4);

                }

                lastReading = r;
                lastDay = day;

            }
        }

        // small is true, so these are 3 px dots without labels.
        drawPoints(canvas, points, null, true);

        ArrayList<PointF> averages = new ArrayList<>();
        ArrayList<Float> vvalues = new ArrayList<>();

        for (int i = 0; i < 24; i++) {

            int count = counts[i];

            if (count == 0) continue;

            // Each average sits at the centre of its hour: hour 8 with hourWidth 30 lands 8.5*30 =
            // 255 px right of plotLeft.
            float xPos = (i + 0.5F) * hourWidth;
            // count is at least 1 here because empty hours were skipped above.
            float value = sums[i] / count;
            float yPos;

            if (PreferenceHelper.isGlucoseUnitMgDl()) {
                float mgdl = StatsEngine.toMgDl(value);
                yPos = plotBottom - unitSpacing * mgdl / 10.0F;
                vvalues.add(mgdl);
            } else {
                float mmol = AppUtils.truncateOneDecimal(value);
                yPos = plotBottom - unitSpacing * mmol;
                vvalues.add(mmol);
            }

            averages.add(new PointF(plotLeft + xPos, yPos));

        }

        // vvalues runs parallel to averages, giving drawLinePath one label per dot.
        drawLinePath(canvas, averages, vvalues);

    }

    /**
     * Colours each point by comparing its pixel Y with the threshold fields, draws it as a small
     * dot or as a large dot with halo and, when values is given, writes values.get(i) above it;
     * values must then have at least as many entries as points.
     */
    public final void drawPoints(Canvas canvas, List<PointF> points, ArrayList<Float> values, boolean small) {

        Paint point_paint = new Paint();
        point_paint.setAntiAlias(true);

        int i = 0;

        for (PointF p : points) {

            float y = p.y;

            // Canvas Y grows downward, so y <= lowThresholdY means the value lies at or above the
            // level held in lowThresholdY. The tests run in this order and the first match picks
            // the colour; inRangePaint is the fallback.
            if (y <= lowThresholdY) {
                point_paint.setColor(lowBandPaint.getColor());
            } else if (y <= targetLowY) {
                point_paint.setColor(warningPaint.getColor());
            } else if (y >= highThresholdY) {
                point_paint.setColor(upperPaint.getColor());
            } else if (y >= targetHighY) {
                point_paint.setColor(highBandPaint.getColor());
            } else {
                point_paint.setColor(inRangePaint.getColor());
            }

            // Small: radius 3 at alpha 180. Large: a radius 5 halo at alpha 180 under a solid
            // radius 3 dot.
            if (small) {

                point_paint.setAlpha(180);
                canvas.drawCircle(p.x, p.y, 3.0F, point_paint);

            } else {

                point_paint.setAlpha(180);
                canvas.drawCircle(p.x, p.y, 5.0F, point_paint);
                point_paint.setAlpha(255);
                canvas.drawCircle(p.x, p.y, 3.0F, point_paint);

                if (values != null) {

                    String value;

                    float fvalue = values.get(i);

                    // mg/dL labels are whole numbers by cast; mmol/L labels keep one decimal.
                    if (PreferenceHelper.isGlucoseUnitMgDl()) {
                        value = "" + (int) fvalue;
                    } else {
                        value = AppUtils.formatFloat(fvalue, true, 1);
                    }

                    // Text size goes on this local paint, so the shared paints are untouched.
                    point_paint.setTextSize(axisTextSize);

                    float stringWidth = point_paint.measureText(value);
                    // Centres the label horizontally, 6 px above the dot centre.
                    canvas.drawText(value, p.x - stringWidth / 2.0F, p.y - 6.0F, point_paint);

                }
            }

            i++;

        }

    }

    /**
     * Axes for view type 4. The left scale uses pixelsPerUnit from maxSecondaryValue + 50 with at
     * least 200 units; the right uses valuePixelScale from maxValue + 5 with at least 25 units.
     * Example with a 400 px plot: maxValue 30 gives 400/35 ≈ 11.4 px per unit; maxSecondaryValue
     * 100 rounds to 150, so 200 wins and pixelsPerUnit is 2.
     */
    public final void drawDoseAxes(Canvas canvas) {

        setTimeMarks();

        // Fills the whole canvas, so it has to come before any other drawing.
        canvas.drawRect(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), plotBackgroundPaint);

        canvas.drawLine(plotLeft, plotBottom, plotLeft, plotTop, gridLinePaint);
        canvas.drawLine(plotLeft, plotBottom, plotRight, plotBottom, gridLinePaint);
        canvas.drawLine(plotRight, plotBottom + tickHalfLength, plotRight, plotTop, gridLinePaint);

        float paddedMax = maxValue + 5.0F;
        float paddedSecondaryMax = maxSecondaryValue + 50.0F;

        valuePixelScale = (plotBottom - plotTop) / Math.max(25.0F, Math.round(paddedMax));
        pixelsPerUnit = (plotBottom - plotTop) / Math.max(200.0F, Math.round(paddedSecondaryMax));

        // Five equal columns; the loop draws the four inner dividers as ticks plus dashed lines.
        float xSpacing = (plotRight - plotLeft) / 5.0F;

        for (float k = 1.0F; k < 5.0F; k += 1.0F) {

            float offset = xSpacing * k;

            canvas.drawLine(plotLeft + offset, plotBottom - tickHalfLength, plotLeft + offset, plotBottom + tickHalfLength, gridLinePaint);
            canvas.drawLine(plotLeft + offset, plotTop, plotLeft + offset, plotBottom, tickPaint);

        }

        Paint p = this.axisPaint;
        p.setTextAlign(Paint.Align.CENTER);

        // Column labels are centred at 0.5 to 4.5 column widths, the same centres onDraw uses for
        // the bars.
        canvas.drawText(getResources().getString(2131886538), 0.5F * xSpacing + plotLeft + labelXOffset, height - labelBaseline, p);
        canvas.drawText(getResources().getString(2131886534), 1.5F * xSpacing + plotLeft + labelXOffset, height - labelBaseline, p);
        canvas.drawText(getResources().getString(2131886537), 2.5F * xSpacing + plotLeft + labelXOffset, height - labelBaseline, p);
        canvas.drawText(getResources().getString(2131886535), 3.5F * xSpacing + plotLeft + labelXOffset, height - labelBaseline, p);
        canvas.drawText(getResources().getString(2131886528), xSpacing * 4.5F + plotLeft + labelXOffset, height - labelBaseline, p);

        Paint tickLabels = this.tickLabelPaint;
        // Minimum label spacing: one text line plus 4 dp.
        float std_interval = density * 4.0F + (tickLabels.descent() - tickLabels.ascent());

        // smallest multiple of 10 (up to 40) whose label spacing fits the text height
        int glenx = 10;
        // Example: pixelsPerUnit 2 and 20 px needed: 10 units give 20 px, not more than 20, so the
        // step becomes 20 units (40 px). The step stops at 40 even if labels would still crowd.
        while (glenx < 40 && !(glenx * pixelsPerUnit > std_interval)) {
            glenx += 10;
        }

        Paint barAxis = this.barAxisPaint;
        float bar_interval = density * 4.0F + (barAxis.descent() - barAxis.ascent());

        int gleny = 10;

        // Picks 1, 2, 5 or 10 units between right-axis labels, the first whose spacing exceeds
        // bar_interval. Example: 11.4 px per unit with 20 px needed gives 2.
        if (valuePixelScale > bar_interval) {
            gleny = 1;
        } else if (valuePixelScale * 2.0F > bar_interval) {
            gleny = 2;
        } else if (valuePixelScale * 5.0F > bar_interval) {
            gleny = 5;
        }

        // Walks one unit per iteration: a tick every 10 units, a dashed gridline every 20 and a
        // label every glenx. Rounding yPos / pixelsPerUnit recovers the unit index despite float
        // drift from the repeated additions.
        for (float yPos = 0.0F; yPos < plotBottom - plotTop; yPos += pixelsPerUnit) {

            float currenty = plotBottom - yPos;
            float textPos = currenty - 2.0F;

            int val = Math.round(yPos / pixelsPerUnit);

            if (val % 10 == 0) {
                canvas.drawLine(plotLeft - tickHalfLength, currenty, plotLeft + tickHalfLength, currenty, gridLinePaint);
            }

            if (val % 20 == 0) {
                canvas.drawLine(plotLeft + tickHalfLength, currenty, plotRight - tickHalfLength, currenty, weekendPaint);
            }

            if (val % glenx == 0) {
                canvas.drawText(val + "", plotLeft - tickHalfLength, textPos + 2.0F, tickLabelPaint);
            }

        }

        // Left axis title, drawn rotated with unitLabel from initPaints in brackets.
        UiHelper.drawRotatedText(canvas, axisTextSizeSmall, (plotBottom - plotTop) / 2,
                new StringBuilder()
                        .append(getContext().getResources().getString(2131887151)).append(" (").append(unitLabel).append(")").toString(),
                true, this.tickLabelPaint);

        // Right axis: one step per valuePixelScale, with tick and label only where the unit index
        // is a multiple of gleny.
        for (float yPos = 0.0F; yPos < plotBottom - plotTop; yPos += valuePixelScale) {

            float currenty = plotBottom - yPos;
            float textPos = currenty - 2.0F;

            int val = Math.round(yPos / valuePixelScale);

            if (val % gleny == 0) {

                canvas.drawLine(plotRight - tickHalfLength, currenty, plotRight + tickHalfLength, currenty, gridLinePaint);
                canvas.drawText(val + " ", plotRight + tickHalfLength, textPos + 2.0F, barAxisPaint);

            }
        }

        // The right title sits at the view's right edge, pulled in by the descent and 2 px.
        float txa = width;

        UiHelper.drawRotatedText(canvas, txa - accentTextPaint.descent() - 2.0F, (plotBottom - plotTop) / 2,
                getContext().getResources().getString(2131887899) + " ("
                        + getContext().getResources().getString(2131887073) + ")", true, this.barAxisPaint);

    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Around each meal mark draws a before-meal band from 2 units above to 1 unit below topY, an
     * after-meal band from 5 to 2 units above topY, and a dashed line at the meal time; units are
     * mmol/L or the same values converted to tens of mg/dL. Example: unitSpacing 20 and topY 300
     * give the before band at y 260 to 320 and the after band at y 200 to 260. topY must come from
     * updateThresholds first.
     */
    public final void drawTargetBands(Canvas canvas) {

        // Refreshes the meal marks for the current minutePixelScale.
        setTimeMarks();

        boolean mgdl = PreferenceHelper.isGlucoseUnitMgDl();

        float tooLow = 2.0F;
        int twoMgDl = StatsEngine.toMgDl(2.0F);
        float low = 1.0F;
        float high = 5.0F;
        float tooHigh;

        if (mgdl) {
            low = StatsEngine.toMgDl(1.0F) / 10.0F;
            high = StatsEngine.toMgDl(5.0F) / 10.0F;
            tooLow = twoMgDl / 10.0F;
            tooHigh = twoMgDl / 10.0F;
        } else {
            tooHigh = 2.0F;
        }

        float topCoreLine = topY - (tooLow * unitSpacing);
        float bottomCoreLine = topY + (low * unitSpacing);
        float upperCriticalLine = topY - (high * unitSpacing);
        float lowerCriticalLine = topY - (tooHigh * unitSpacing);

        canvas.drawLine(plotLeft + xDayMid, plotTop, plotLeft + xDayMid, plotBottom, tickPaint);
        canvas.drawRect(plotLeft + xDayStart, topCoreLine, plotLeft + xDayMid, bottomCoreLine, lowerBandPaint);
        canvas.drawRect(plotLeft + xDayMid, upperCriticalLine, plotLeft + xDayEnd, lowerCriticalLine, upperBandPaint);

        canvas.drawLine(plotLeft + xPrevMid, plotTop, plotLeft + xPrevMid, plotBottom, tickPaint);
        canvas.drawRect(plotLeft + xPrevStart, topCoreLine, plotLeft + xPrevMid, bottomCoreLine, lowerBandPaint);
        canvas.drawRect(plotLeft + xPrevMid, upperCriticalLine, plotLeft + xPrevEnd, lowerCriticalLine, upperBandPaint);

        canvas.drawLine(plotLeft + xLastMid, plotTop, plotLeft + xLastMid, plotBottom, tickPaint);
        canvas.drawRect(plotLeft + xLastStart, topCoreLine, plotLeft + xLastMid, bottomCoreLine, lowerBandPaint);
        canvas.drawRect(plotLeft + xLastMid, upperCriticalLine, plotLeft + xLastEnd, lowerCriticalLine, upperBandPaint);

    }

    /**
     * Used by view type 5. Groups readings into calendar days, plots one translucent dot per day
     * at x = twice that day's deviation and y = its mean, then draws two ellipses and a cross
     * around a centre taken from StatsEngine, and a four-line summary in the top right.
     */
    public final void drawStatsBox(Canvas canvas) {

        ArrayList<PointF> points = new ArrayList<>();

        Calendar nextTime = Calendar.getInstance();
        Calendar.getInstance().setTimeInMillis(0L);

        String unit = PreferenceHelper.getGlucoseUnit();
        boolean mmol = unit.equals("mmol/L");

        // Pixels per displayed unit: unitSpacing for mmol/L, a tenth of it for mg/dL.
        float yScale = unitSpacing;
        if (!mmol) {
            yScale /= 10.0F;
        }

        double meanM2;
        double sdM2;
        long sdCount;
        long meanCount;
        int readingCount;

        // running mean and variance of each day's readings, then of the daily means and deviations
        synchronized (LOCK) {

            meanCount = 0L;
            long dayCount = 0L;
            sdCount = 0L;
            readingCount = 0;
            double dayMean = 0.0;
            double dayM2 = 0.0;
            double meanOfMeans = 0.0;
            meanM2 = 0.0;
            double meanOfSds = 0.0;
            sdM2 = 0.0;

            for (int i = 0; i < readings.size(); i++) {

                LogEntry p = readings.get(i);

                LogEntry p2 = null;
                // A day ends where the next entry falls on another date, so one day's entries must
                // be adjacent in readings.
                if (i < readings.size() - 1) {
                    p2 = readings.get(i + 1);
                }

                Calendar time = p.toCalendar();
                // On the last entry nextTime keeps its old value, but p2 == null below still
                // closes the day.
                if (p2 != null) {
                    nextTime = p2.toCalendar();
                }

                float value = p.glucose;

                if (value > 0.0F) {

                    if (!mmol) {
                        // Converts to mg/dL with the factor 18.018 before accumulating.
                        value *= 18.018F;
                    }

                    double v = value;

                    // Welford update. Example for 5 then 7: after 5, mean 5 and M2 0; for 7, delta
                    // 2, mean 6 and M2 2*(7-6) = 2, so the population variance M2/n is 1.
                    dayCount++;
                    double delta = v - dayMean;
                    dayMean = delta / dayCount + dayMean;
                    dayM2 = dayM2 + delta * (v - dayMean);
                    readingCount++;

                }

                boolean sameDay = time.get(Calendar.YEAR) == nextTime.get(Calendar.YEAR)
                        && time.get(Calendar.MONTH) == nextTime.get(Calendar.MONTH)
                        && time.get(Calendar.DAY_OF_MONTH) == nextTime.get(Calendar.DAY_OF_MONTH);

                if (p2 == null || !sameDay) {

                    float fmean = (float) dayMean;
                    // Population deviation (M2 / n) doubled; a day without non-zero values has
                    // mean 0 and deviation 0 and is skipped below.
                    float fsd = (float) Math.sqrt(dayCount > 0L ? dayM2 / dayCount : 0.0) * 2.0F;

                    if (fmean != 0.0F || fsd != 0.0F) {

                        // barWidthScale turns the doubled deviation into pixels; view type 5 sets
                        // it in onDraw before calling here.
                        float x = this.barWidthScale * fsd + plotLeft;
                        float y = plotBottom - yScale * fmean;

                        points.add(new PointF(x, y));

                        double m = fmean;
                        meanCount++;
                        double delta2 = m - meanOfMeans;
                        meanOfMeans = delta2 / meanCount + meanOfMeans;
                        meanM2 = meanM2 + delta2 * (m - meanOfMeans);

                        double s = fsd;
                        sdCount++;
                        double delta3 = s - meanOfSds;
                        meanOfSds = delta3 / sdCount + meanOfSds;
                        sdM2 = sdM2 + delta3 * (s - meanOfSds);

                    }

                    // Clears the per-day accumulators for the next date.
                    dayMean = 0.0;
                    dayCount = 0L;
                    dayM2 = 0.0;

                }

            }

        }

        // Intersects with the clip from setClip, which the caller saved and later restores.
        canvas.clipRect(plotLeft, plotTop, plotRight, plotBottom);

        UsageStats stats = StatsEngine.getInstance(getContext()).stats;

        // The centre cross uses the engine's stored mean and deviation for timePeriod, not the day
        // dots computed above.
        float mean = stats.scoresC[timePeriod];
        float sd = stats.scoresR[timePeriod];

        float descent = axisPaint.descent() - axisPaint.ascent();

        if (!mmol) {
            mean = StatsEngine.toMgDl(mean);
            sd = StatsEngine.toMgDl(sd);
        }

        float scaleX = this.barWidthScale;

        // x uses the doubled deviation, matching the day dots.
        float x0 = plotLeft + scaleX * sd * 2.0F;
        float y0 = plotBottom - yScale * mean;

        // Radii are the population deviations of the daily doubled deviations and of the daily
        // means; an ellipse of twice that size is drawn too, both in the translucent
        // averageFillPaint.
        float radiusX = (float) (Math.sqrt(sdCount > 0L ? sdM2 / sdCount : 0.0) * scaleX);
        float radiusY = (float) (Math.sqrt(meanCount > 0L ? meanM2 / meanCount : 0.0) * yScale);

        float outerX = radiusX * 2.0F;
        float outerY = radiusY * 2.0F;

        canvas.drawOval(new RectF(x0 - outerX, y0 - outerY, outerX + x0, outerY + y0), averageFillPaint);
        canvas.drawOval(new RectF(x0 - radiusX, y0 - radiusY, radiusX + x0, radiusY + y0), averageFillPaint);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(androidx.core.content.ContextCompat.getColor(getContext(), 2131099841));
        paint.setAlpha(100);

        for (int i = 0; i < points.size(); i++) {
            PointF p3 = points.get(i);
            canvas.drawCircle(p3.x, p3.y, 5.0F, paint);
        }

        // Widens the shared markerPaint for the cross and sets it back to 1 afterwards.
        markerPaint.setStrokeWidth(3.0F);
        canvas.drawLine(x0 - 15.0F, y0, x0 + 15.0F, y0, markerPaint);
        canvas.drawLine(x0, y0 - 15.0F, x0, y0 + 15.0F, markerPaint);
        markerPaint.setStrokeWidth(1.0F);

        // N counts non-zero readings; MBG is the mean, BGV the doubled deviation and SD/MBG the
        // deviation as a percentage of the mean (mean 8, sd 2 gives 25%), with 0 shown when the
        // mean is 0.
        String line1 = "N: " + readingCount;

        StringBuilder builder = new StringBuilder("MBG: ");
        NumberFormatter.format(mean, 1, true, builder, " ");
        String line2 = builder.append(unit).toString();

        String line3a = new StringBuilder("BGV: ").append(AppUtils.formatFloat(sd * 2.0F, true, 1))
                .append(" ").append(unit).toString();
        String line3b = new StringBuilder("SD/MBG: ")
                .append(mean != 0.0F ? AppUtils.formatFloat(sd / (mean / 100.0F), true, 1) : "0").append("%").toString();

        // The block starts left of plotRight by the widest of three lines plus 16 dp, 24 dp below
        // plotTop, with lines one text height apart.
        float len = Math.max(Math.max(axisPaint.measureText(line2), axisPaint.measureText(line3a)), axisPaint.measureText(line3b));

        canvas.drawText(line1, plotRight - len - density * 16.0F, density * 24.0F + plotTop, axisPaint);
        canvas.drawText(line2, plotRight - len - density * 16.0F, density * 24.0F + plotTop + descent, axisPaint);
        canvas.drawText(line3a, plotRight - len - density * 16.0F, 2.0F * descent + (density * 24.0F + plotTop), axisPaint);
        canvas.drawText(line3b, plotRight - len - 16.0F * density, descent * 3.0F + (density * 24.0F + plotTop), axisPaint);

        canvas.clipRect(0, 0, width, height);

    }

    /**
     * Clears the canvas, draws the left and bottom axes, labels the bottom with either seven
     * weekday columns (dashed separators between them) or the 24-hour axis, and labels the left
     * glucose axis.
     */
    public final void drawBarAxes(Canvas canvas, boolean showWeekdays) {

        canvas.drawRect(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), plotBackgroundPaint);

        canvas.drawLine(plotLeft, plotBottom, plotLeft, plotTop, gridLinePaint);
        canvas.drawLine(plotLeft, plotBottom, plotRight, plotBottom, gridLinePaint);

        Paint p = this.axisPaint;

        if (showWeekdays) {

            p.setTextAlign(Paint.Align.LEFT);

            int ix = 0;

            // dayNames is read at indexes 0 to 6.
            for (float x = plotLeft; x < plotRight && ix < 7; x = x + dayColumnWidth, ix++) {

                canvas.drawText(dayNames[ix], labelXOffset + x, height - labelBaseline, p);

                int k = plotBottom - tickHalfLength;
                int k2 = plotBottom + tickHalfLength;

                canvas.drawLine(x, k, x, k2, gridLinePaint);
                // No separator at the left edge, where the axis line already is.
                if (x != plotLeft) canvas.drawLine(x, plotBottom - tickHalfLength, x, plotTop, weekendPaint);

            }

            drawArrowTitle(canvas, getResources().getString(2131886340));

        } else {
            drawHourAxis(canvas);
        }

        String bunit = PreferenceHelper.getGlucoseUnit();
        boolean mmol = bunit.equals("mmol/L");

        // t2 is one label height in glucose units; above one unit the step grows to round(t2/2)
        // label steps. Example: 16 px text and unitSpacing 10 give t2 1.6 and round(0.8) = 1, so
        // labels every 2 mmol/L or every 20 mg/dL.
        float t2 = (p.descent() - p.ascent()) / unitSpacing;

        int unitStep = mmol ? 2 : 20;
        int modd = Math.round(!(t2 <= 1.0F) ? t2 / 2.0F : 1.0F) * unitStep;

        p.setTextAlign(Paint.Align.RIGHT);

        // One unit per line; the loop stops once the next line would come within one unit of
        // plotTop.
        for (int y = 0; y < plotBottom + 2000 && plotBottom - y >= plotTop + unitSpacing; y += unitSpacing) {

            int lineY = plotBottom - y;

            if (mmol) {
                // Integer division gives whole units before the float conversion, so mmol/L labels
                // end in .0.
                float valno = y / unitSpacing;
                if ((int) valno % modd == 0) {
                    canvas.drawText(AppUtils.formatFloat(valno, true, 1), plotLeft - tickHalfLength, lineY, p);
                }
            } else {
                // Units times 10 gives mg/dL, so 12 units become 120.
                int valno = y / unitSpacing * 10;
                if (valno % modd == 0) {
                    canvas.drawText(valno + " ", plotLeft - tickHalfLength, lineY, p);
                }
            }

            canvas.drawLine(plotLeft - tickHalfLength, lineY, plotLeft + tickHalfLength, lineY, gridLinePaint);

        }

        UiHelper.drawRotatedText(canvas, axisTextSizeSmall, (plotBottom - plotTop) / 2, bunit, true, accentTextPaint);

    }

    /**
     * Axes for view type 2. Left: carbohydrate units from 0 to 30 for grams or 20 otherwise,
     * labelled every second step. Right: ten equal steps labelled as multiples of 20 mg/dL or as 0
     * to 9 mmol/L. Example: a 300 px plot in grams gives pixelsPerUnit 10, left labels 0, 2, ...,
     * 28 and secondaryScale 30.
     */
    public final void drawGramsAxes(Canvas canvas) {

        String bunit = PreferenceHelper.getGlucoseUnit();

        canvas.drawRect(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), plotBackgroundPaint);

        canvas.drawLine(plotLeft, plotBottom, plotLeft, plotTop, gridLinePaint);
        canvas.drawLine(plotLeft, plotBottom, plotRight, plotBottom, gridLinePaint);
        canvas.drawLine(plotRight, plotBottom + tickHalfLength, plotRight, plotTop, gridLinePaint);

        float max;

        if (PreferenceHelper.getCarbohydratesUnit().equals("GRAMS")) {
            max = 30.0F;
        } else {
            max = 20.0F;
        }

        // Both scales depend only on plot height, never on the data.
        pixelsPerUnit = (plotBottom - plotTop) / max;
        secondaryScale = (plotBottom - plotTop) / 10.0F;

        // Comes after the background fill, so the night shading and hour labels stay on top of it.
        drawHourAxis(canvas);

        int w = 0;

        for (float i = 0.0F; i < pixelsPerUnit * max; i += pixelsPerUnit) {

            float yPos = plotBottom - i;
            float textPos = yPos - 2.0F;

            if (w % 2 == 0) {
                canvas.drawText(w + "", plotLeft - tickHalfLength, textPos + 2.0F, tickLabelPaint);
            }

            canvas.drawLine(plotLeft - tickHalfLength, yPos, plotLeft + tickHalfLength, yPos, gridLinePaint);

            w++;

        }

        String title2 = getContext().getString(2131887073);
        // For grams the text is the unitLabel string over title2; otherwise title2 over the
        // carbohydrate unit label, so the ratio reads the other way round.
        String hourMult = PreferenceHelper.getCarbohydratesUnit().equals("GRAMS")
                ? getContext().getString(2131886521) + " / " + title2
                : StringBuilders.of(title2, " / ").append(PreferenceHelper.getCarbsUnitLabel(false, true)).toString();

        UiHelper.drawRotatedText(canvas, axisTextSizeSmall, (plotBottom - plotTop) / 2,
                getContext().getResources().getString(2131886603) + " ( " + hourMult + " )", true, tickLabelPaint);

        for (float i = 0.0F; i < secondaryScale * 10.0F; i += secondaryScale) {

            float yPos = plotBottom - i;
            float textPos = yPos - 2.0F;

            canvas.drawLine(plotRight - tickHalfLength, yPos, plotRight + tickHalfLength, yPos, gridLinePaint);

            // i / secondaryScale gives the step index 0 to 9; mg/dL shows it times 20 (0 to 180),
            // mmol/L with one decimal.
            float value = i / secondaryScale;

            if (PreferenceHelper.isGlucoseUnitMgDl()) {
                canvas.drawText(" " + (int) (value * 20.0F), plotRight + tickHalfLength, textPos + 2.0F, barAxisPaint);
            } else {
                canvas.drawText(AppUtils.formatFloat(value, true, 1), plotRight + tickHalfLength, textPos + 2.0F, barAxisPaint);
            }

        }

        float bth = width;

        UiHelper.drawRotatedText(canvas, bth - accentTextPaint.descent() - 2.0F, (plotBottom - plotTop) / 2,
                new StringBuilder()
                        .append(getContext().getResources().getString(2131886624)).append(" ( ").append(bunit).append(" / ").append(title2).append(" )").toString(),
                true, this.barAxisPaint);

    }

    /**
     * Converts the five glucose preferences to pixel Y with the unit's scale, stores them in the
     * threshold fields, and draws a labelled line for each plus a fill between targetLowY and
     * targetHighY. Must run before drawPoints (colours) and drawTargetBands (topY). Example in
     * mmol/L: plotBottom 400, unitSpacing 20 and a low value of 4 give lowThresholdY 320.
     */
    public final void updateThresholds(Canvas canvas) {

        String lowUnit;
        String highUnit;
        String tooLowUnit;
        String tooHighUnit;
        String targetUnit;

        float tl = PreferenceHelper.getLowGlucose();
        float th = PreferenceHelper.getHighGlucose();
        float tl2 = PreferenceHelper.getTooLowGlucose();
        float th2 = PreferenceHelper.getTooHighGlucose();
        float tg = PreferenceHelper.getTargetGlucose();

        if (PreferenceHelper.getGlucoseUnit().equals("mmol/L")) {

            lowThresholdY = plotBottom - unitSpacing * tl;
            targetLowY = plotBottom - unitSpacing * th;
            targetHighY = plotBottom - unitSpacing * tl2;
            highThresholdY = plotBottom - unitSpacing * th2;
            topY = plotBottom - unitSpacing * tg;

            lowUnit = AppUtils.formatFloat(tl, true, 1);
            highUnit = AppUtils.formatFloat(th, true, 1);
            tooLowUnit = AppUtils.formatFloat(tl2, true, 1);
            tooHighUnit = AppUtils.formatFloat(th2, true, 1);
            targetUnit = AppUtils.formatFloat(tg, true, 1);

        } else {

            // mg/dL preferences are in mg/dL and unitSpacing is per 10 of them; labels are
            // truncated to whole numbers.
            lowThresholdY = plotBottom - (unitSpacing / 10.0F) * tl;
            targetLowY = plotBottom - (unitSpacing / 10.0F) * th;
            targetHighY = plotBottom - (unitSpacing / 10.0F) * tl2;
            highThresholdY = plotBottom - (unitSpacing / 10.0F) * th2;
            topY = plotBottom - (unitSpacing / 10.0F) * tg;

            lowUnit = "" + (int) tl;
            highUnit = "" + (int) th;
            tooLowUnit = "" + (int) tl2;
            tooHighUnit = "" + (int) th2;
            targetUnit = "" + (int) tg;

        }

        String line4 = getResources().getString(2131887009) + ": " + lowUnit;
        // This label and the targetLowY and topY labels sit above their lines (baseline lifted by
        // the descent plus 4 px); the targetHighY and highThresholdY labels sit below theirs,
        // since subtracting the negative ascent moves the baseline down.
        canvas.drawText(line4, plotLeft + 10, lowThresholdY - warningPaint.descent() - 4.0F, lowBandPaint);
        canvas.drawLine(plotLeft, lowThresholdY, plotRight, lowThresholdY, dashedLinePaint);

        String line2 = getResources().getString(2131887005) + ": " + highUnit;
        canvas.drawText(line2, plotLeft + 10, targetLowY - warningPaint.descent() - 4.0F, warningPaint);
        canvas.drawLine(plotLeft, targetLowY, plotRight, targetLowY, warningPaint);

        String line3 = getResources().getString(2131887007) + ": " + tooLowUnit;
        canvas.drawText(line3, plotLeft + 10, targetHighY - highBandPaint.ascent(), highBandPaint);
        canvas.drawLine(plotLeft, targetHighY, plotRight, targetHighY, highBandPaint);

        String line1 = getResources().getString(2131887010) + ": " + tooHighUnit;
        canvas.drawText(line1, plotLeft + 10, highThresholdY - highBandPaint.ascent(), upperPaint);
        canvas.drawLine(plotLeft, highThresholdY, plotRight, highThresholdY, dashedRangePaint);

        String line = getResources().getString(2131887008) + ": " + targetUnit;
        canvas.drawText(line, plotLeft + 10, topY - meanPaint.descent() - 4.0F, meanPaint);
        canvas.drawLine(plotLeft, topY, plotRight, topY, meanPaint);

        // The fill is inset by tickHalfLength from both lines so it does not cover them.
        canvas.drawRect(plotLeft, targetLowY + tickHalfLength, plotRight, targetHighY - tickHalfLength, rangeFillPaint);

    }

    /**
     * View type 3. Places each non-zero reading in its Monday-first weekday column at its minute
     * of day scaled to the column, and sums readings into 14 half-day slots. Readings are split
     * into week lists only for separate drawPoints calls; the slot means are then drawn as a
     * labelled line.
     */
    public final void drawWeekdayPlot(Canvas canvas) {

        pointPaint.setAlpha(60);

        ArrayList<List<PointF>> weeks = new ArrayList<>();
        List<PointF> week = new ArrayList<>();

        Calendar previous = Calendar.getInstance();

        // one slot per half day (morning / afternoon) of the week
        float[] mean = new float[14];
        int[] count = new int[14];

        synchronized (LOCK) {

            LogEntry lastReading = null;

            for (LogEntry r : readings) {

                if (r.glucose == 0.0F) continue;

                Calendar time = r.toCalendar();

                // weekMinutePixelScale is plotWidth / 10080, so a full day of minutes spans
                // exactly one dayColumnWidth.
                float minuteX = (time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE)) * weekMinutePixelScale;

                // previous starts at the current time; it only matters from the second reading on,
                // because a null lastReading starts a week anyway.
                int previousDay = DAY_ORDER[previous.get(Calendar.DAY_OF_WEEK) - 1];
                int day = DAY_ORDER[time.get(Calendar.DAY_OF_WEEK) - 1];

                // Example: Wednesday 14:00 has DAY_OF_WEEK 4 and DAY_ORDER[3] = 2, so slot 2*2 + 1
                // = 5.
                int slot = day * 2 + (time.get(Calendar.HOUR_OF_DAY) >= 12 ? 1 : 0);

                mean[slot] += r.glucose;
                count[slot]++;

                // A new week starts at the first reading, when the column index drops (the week
                // wrapped past Sunday), or when more than six days (518400000 ms) passed since the
                // previous reading.
                if (lastReading == null || day < previousDay || time.getTimeInMillis() - previous.getTimeInMillis() > 518400000L) {
                    week = new ArrayList<>();
                    weeks.add(week);
                }

                float xPos = day * dayColumnWidth + minuteX;
                float yPos;

                if (PreferenceHelper.isGlucoseUnitMgDl()) {
                    yPos = plotBottom - StatsEngine.toMgDl(r.glucose) * unitSpacing / 10.0F;
                } else {
                    // Unlike the hourly chart, mmol/L values are not truncated here.
                    yPos = plotBottom - unitSpacing * r.glucose;
                }

                week.add(new PointF(plotLeft + xPos, yPos));

                previous = r.toCalendar();
                lastReading = r;

            }
        }

        // Every week uses the same colouring, so the split only changes how many drawPoints calls
        // run.
        if (weeks.size() != 0) {
            for (List<PointF> weekPoints : weeks) {
                if (weekPoints.size() == 0) continue;
                drawPoints(canvas, weekPoints, null, true);
            }
        }

        ArrayList<PointF> averages = new ArrayList<>();
        ArrayList<Float> values = new ArrayList<>();

        // 360 minutes is a quarter day, so halfDayOffset is a quarter column and slot i lands at
        // the centre of its half day. Example: dayColumnWidth 70 gives halfDayWidth 35 and offset
        // 17.5, so slot 5 sits at 192.5.
        float halfDayOffset = weekMinutePixelScale * 360.0F;
        float halfDayWidth = dayColumnWidth / 2.0F;

        for (int i = 0; i < 14; i++) {

            int n = count[i];

            if (n == 0) continue;

            float xPos = i * halfDayWidth + halfDayOffset;
            float avg = mean[i] / n;
            float value;
            float yPos;

            if (PreferenceHelper.isGlucoseUnitMgDl()) {
                value = StatsEngine.toMgDl(avg);
                yPos = plotBottom - unitSpacing * value / 10.0F;
            } else {
                value = AppUtils.truncateOneDecimal(avg);
                yPos = plotBottom - unitSpacing * value;
            }

            values.add(value);
            averages.add(new PointF(plotLeft + xPos, yPos));

        }

        drawLinePath(canvas, averages, values);

    }

    /**
     * Centres by the width of the title without the arrow, between mirrored plot margins, so the
     * arrow extends past the centred span. The baseline lies one ascent plus 2 px below plotTop,
     * and the shared paint's alpha goes back to 255 afterwards.
     */
    public final void drawArrowTitle(Canvas canvas, String title) {

        String text = title + "\u2192";

        Paint paint = accentTextPaint;

        float len = paint.measureText(title);

        paint.setAlpha(200);
        canvas.drawText(text, (width - plotLeft * 2 - len) / 2.0F + plotLeft, plotTop - paint.ascent() + 2.0F, paint);
        paint.setAlpha(255);

    }

    /**
     * Recomputes geometry for the current size, then dispatches on viewType; inside each case the
     * helper order matters because later helpers read fields earlier ones wrote. Every case that
     * calls setClip also calls canvas.restore, so the title and frame below are drawn unclipped.
     */
    @Override
    public final void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        titlePaint.getTextBounds(title, 0, title.length(), textBounds);

        width = getWidth();
        height = getHeight();

        plotTop = topMargin;
        plotLeft = leftMargin;

        // View types 2 and 4 have a right axis, so they reserve a dimension resource's width on
        // the right instead of the small margin.
        int right = viewType != 2 && viewType != 4 ? rightMargin : getContext().getResources().getDimensionPixelSize(2131165396);

        plotRight = width - right;
        plotBottom = height - bottomMargin;

        // Shows max(16, round(maxValue + 2)) units, converted to tens of mg/dL when needed.
        // Example: a 352 px plot with maxValue 12 mmol/L gives 14, 16 wins and unitSpacing is
        // 352/16 = 22; integer division drops any remainder.
        float maxUnits = maxValue + 2.0F;
        float minUnits = 16.0F;

        if (PreferenceHelper.isGlucoseUnitMgDl()) {
            minUnits = StatsEngine.toMgDl(16.0F) / 10;
            maxUnits = StatsEngine.toMgDl(maxValue + 2.0F) / 10;
        }

        unitSpacing = (plotBottom - plotTop) / (int) Math.max(minUnits, Math.round(maxUnits));

        // Keeps at least a sixth of a text line (and at least 2 px) per unit, so with large maxima
        // the units can reach past plotTop.
        int minSpacing = (int) (axisPaint.descent() - axisPaint.ascent()) / 6;

        if (unitSpacing < minSpacing) {
            unitSpacing = Math.max(2, minSpacing);
        }

        float plotWidth = plotRight - plotLeft;

        // Example: a 480 px plot width gives dayColumnWidth ≈ 68.6, hourWidth 20, minutePixelScale
        // ≈ 0.333 and weekMinutePixelScale ≈ 0.0476.
        dayColumnWidth = plotWidth / 7.0F;
        weekMinutePixelScale = (float) (plotWidth / 168.0F / 60.0);
        hourWidth = plotWidth / 24.0F;
        minutePixelScale = (float) (hourWidth / 60.0);

        switch (viewType) {

            // Hourly scatter: axes, threshold Ys, meal bands, then the data inside the plot clip,
            // which restore undoes.
            case 0:
                drawBarAxes(canvas, false);
                updateThresholds(canvas);
                drawTargetBands(canvas);
                setClip(canvas);
                drawHourlyPoints(canvas);
                canvas.restore();
                break;

            case 1: {

                drawBarAxes(canvas, false);
                updateThresholds(canvas);
                drawTargetBands(canvas);

                pointPaint.setAlpha(60);

                // Reads the static StatsEngine.instance field directly rather than through
                // getInstance.
                UsageStats stats = StatsEngine.instance.stats;

                float dayMid = xDayMid;
                float dayStart = xDayStart;
                // Each meal gets one point halfway between its start and mid marks and one halfway
                // between mid and end.
                float dayBefore = (dayMid + dayStart) / 2.0F;
                float dayAfter = (xDayEnd + dayMid) / 2.0F;

                float prevMid = xPrevMid;
                float prevBefore = (xPrevStart + prevMid) / 2.0F;
                float prevAfter = (xPrevEnd + prevMid) / 2.0F;

                float lastMid = xLastMid;
                float lastBefore = (xLastStart + lastMid) / 2.0F;
                float lastAfter = (xLastEnd + lastMid) / 2.0F;

                float hour = hourWidth;
                // Two early points 1.5 and 3 hours before the breakfast start mark; the late point
                // goes at 22:00 unless the after-dinner point is within 1.5 hours of it.
                float earlyX = dayStart - hour * 1.5F;
                float earlierX = earlyX - hour * 1.5F;
                float lateX = 22.0F * hour;

                // Example with hourWidth 20: lateX 440; if lastAfter is 420, 450 >= 440, so lateX
                // moves to 470, which is past 460 (23:00), so it moves to earlierX minus two
                // hours.
                if (hour * 1.5F + lastAfter >= lateX) {
                    lateX = 1.5F * hour + lateX;
                    if (lateX > 23.0F * hour) {
                        lateX = earlierX - hour * 2.0F;
                    }
                }

                // Period numbers 1 to 6 go to the meal points, 7 and 9 to the early points and 10
                // to the late one; drawHourPoint skips any period whose first value is 0.
                drawHourPoint(canvas, 1, stats, dayBefore);
                drawHourPoint(canvas, 2, stats, dayAfter);
                drawHourPoint(canvas, 3, stats, prevBefore);
                drawHourPoint(canvas, 4, stats, prevAfter);
                drawHourPoint(canvas, 5, stats, lastBefore);
                drawHourPoint(canvas, 6, stats, lastAfter);
                drawHourPoint(canvas, 7, stats, earlierX);
                drawHourPoint(canvas, 9, stats, earlyX);
                drawHourPoint(canvas, 10, stats, lateX);
                break;

            }

            case 2: {

                drawGramsAxes(canvas);

                // Same unit maximum as drawGramsAxes, so the dashed lines fall on every second
                // left-axis step.
                float max = PreferenceHelper.getCarbohydratesUnit().equals("GRAMS") ? 30.0F : 20.0F;

                for (float yPos = 0.0F; yPos < pixelsPerUnit * max; yPos += pixelsPerUnit * 2.0F) {
                    float lineY = plotBottom - yPos;
                    canvas.drawLine(plotLeft + tickHalfLength, lineY, plotRight - tickHalfLength, lineY, gridDashPaint);
                }

                // Dashed lines on every second right-axis step.
                for (float yPos = 0.0F; yPos < secondaryScale * 10.0F; yPos = secondaryScale * 2.0F + yPos) {
                    float lineY = plotBottom - yPos;
                    canvas.drawLine(plotLeft + tickHalfLength, lineY, plotRight - tickHalfLength, lineY, gridDashPaint);
                }

                // One BarChartDrawer per side, both using barWidth = hourWidth / 8. Only the
                // first renderer's ratio and sensitivity sums feed the title.
                UsageStats stats = StatsEngine.instance.stats;
                float barWidth = hourWidth / 8.0F;

                BarChartDrawer leftBars = new BarChartDrawer(this, canvas, stats, barWidth, false);
                leftBars.drawBars();
                new BarChartDrawer(this, canvas, stats, barWidth, true).drawBars();

                int ratioCount = leftBars.countA;
                float ratioSum = leftBars.sumA;
                int sensitivityCount = leftBars.countB;
                float sensitivitySum = leftBars.sumB;

                boolean grams = PreferenceHelper.getCarbohydratesUnit().equals("GRAMS");

                // With ratioCount 0 this division gives NaN or infinity, but the ternary below
                // then shows "-" instead. For non-gram units the mean becomes the carbohydrate
                // unit size divided by the ratio.
                float ratio = ratioSum / ratioCount;
                String ratioText = AppUtils.formatFloat(!grams ? PreferenceHelper.getCarbUnitSize() / ratio : ratio, true, 1);

                // The sensitivity sum is converted to mg/dL before dividing by its count; both
                // counts are printed next to their means.
                this.title = getResources().getString(2131887770,
                        ratioCount == 0 ? "-" : ratioText,
                        ratioCount + "",
                        sensitivityCount == 0 ? "-" : AppUtils.formatFloat((PreferenceHelper.isGlucoseUnitMgDl() ? StatsEngine.toMgDl(sensitivitySum) : sensitivitySum) / sensitivityCount, true, 1),
                        sensitivityCount + "");
                break;

            }

            // Weekday scatter: like case 0 but without meal bands.
            case 3:
                drawBarAxes(canvas, true);
                updateThresholds(canvas);
                setClip(canvas);
                drawWeekdayPlot(canvas);
                canvas.restore();
                break;

            case 4: {

                drawDoseAxes(canvas);

                pointPaint.setAlpha(60);

                // Column centres at 0.5 to 4.5 column widths, matching the labels from
                // drawDoseAxes.
                float column = (plotRight - plotLeft) / 5.0F;

                UsageStats stats = StatsEngine.instance.stats;

                float x1 = column * 0.5F;
                float x2 = 1.5F * column;
                float x3 = column * 2.5F;
                float x4 = column * 3.5F;
                float x5 = column * 4.5F;

                // Periods 1/2, 3/4 and 5/6 merge into one bar each, 7 and 10 stand alone; all
                // right-flag bars are drawn before the others.
                drawRangeBar(canvas, 7, -1, stats, x1, true);
                drawRangeBar(canvas, 1, 2, stats, x2, true);
                drawRangeBar(canvas, 3, 4, stats, x3, true);
                drawRangeBar(canvas, 5, 6, stats, x4, true);
                drawRangeBar(canvas, 10, -1, stats, x5, true);
                drawRangeBar(canvas, 7, -1, stats, x1, false);
                drawRangeBar(canvas, 1, 2, stats, x2, false);
                drawRangeBar(canvas, 3, 4, stats, x3, false);
                drawRangeBar(canvas, 5, 6, stats, x4, false);
                drawRangeBar(canvas, 10, -1, stats, x5, false);
                break;

            }

            case 5: {

                // View type 5 draws its own axes: x is daily variability and y is daily mean
                // glucose.
                canvas.drawRect(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), plotBackgroundPaint);

                canvas.drawLine(plotLeft, plotBottom, plotLeft, plotTop, gridLinePaint);
                canvas.drawLine(plotLeft, plotBottom, plotRight, plotBottom, gridLinePaint);

                String bunit = PreferenceHelper.getGlucoseUnit();
                boolean mmol = bunit.equals("mmol/L");

                float tl = PreferenceHelper.getLowGlucose();
                float th = PreferenceHelper.getHighGlucose();
                float tl2 = PreferenceHelper.getTooLowGlucose();
                float th2 = PreferenceHelper.getTooHighGlucose();
                float tg = PreferenceHelper.getTargetGlucose();

                barMaxValue = mmol ? 5.0F : 100.0F;

                Paint p = axisPaint;

                float lineHeight = p.descent() - p.ascent();
                float digitsWidth = p.measureText("000");
                float t2 = lineHeight / unitSpacing;
                int unitStep = mmol ? 2 : 20;
                // Same label step rule as drawBarAxes.
                int modd = Math.round(!(t2 <= 1.0F) ? t2 / 2.0F : 1.0F) * unitStep;

                p.setTextAlign(Paint.Align.LEFT);

                float x = plotLeft;
                // Reserves three digits' width at the right, then splits the rest into 4 (mmol/L)
                // or 6 (mg/dL) columns of 5 or 50 units each. Example: plot width 400, digits 30,
                // mmol/L: columns of 92.5 px and barWidthScale 18.5 px per unit.
                float columnWidth = (plotRight - digitsWidth - x) / (mmol ? 4.0F : 6.0F);
                float step = 5.0F;

                if (!mmol) {
                    step = 50.0F;
                }

                barWidthScale = columnWidth / step;

                int label = 0;

                // Labels 0, 5, 10, ... (or 0, 50, 100, ...) at each column line until x passes
                // plotRight.
                while (x < plotRight) {

                    float labelValue = label;

                    canvas.drawText(AppUtils.formatTrimmed(labelValue, 1), x + labelXOffset, height - labelBaseline, p);
                    canvas.drawLine(x, plotBottom - tickHalfLength, x, plotBottom + tickHalfLength, gridLinePaint);
                    canvas.drawLine(x, plotBottom - tickHalfLength, x, plotTop, gridDashPaint);

                    x += columnWidth;
                    label = (int) (labelValue + step);

                }

                drawArrowTitle(canvas, getContext().getString(2131886598) + " (" + bunit + ")");

                p.setTextAlign(Paint.Align.RIGHT);

                // Same left-axis loop as drawBarAxes, except each labelled value also gets a
                // dashed gridline.
                for (int y = 0; y < plotBottom + 2000 && plotBottom - y >= plotTop + unitSpacing; y += unitSpacing) {

                    int lineY = plotBottom - y;

                    if (mmol) {
                        float valno = y / unitSpacing;
                        if ((int) valno % modd == 0) {
                            canvas.drawText(AppUtils.formatFloat(valno, true, 1), plotLeft - tickHalfLength, lineY, p);
                            canvas.drawLine(plotLeft + tickHalfLength, lineY, plotRight - tickHalfLength, lineY, gridDashPaint);
                        }
                    } else {
                        int valno = y / unitSpacing * 10;
                        if (valno % modd == 0) {
                            canvas.drawText(valno + " ", plotLeft - tickHalfLength, lineY, p);
                            canvas.drawLine(plotLeft + tickHalfLength, lineY, plotRight - tickHalfLength, lineY, gridDashPaint);
                        }
                    }

                    canvas.drawLine(plotLeft - tickHalfLength, lineY, plotLeft + tickHalfLength, lineY, gridLinePaint);

                }

                UiHelper.drawRotatedText(canvas, axisTextSizeSmall, (plotBottom - plotTop) / 2,
                        getContext().getString(2131886597) + " (" + bunit + ")", true, accentTextPaint);

                float bottom = plotBottom;
                float scale = bunit.equals("mmol/L") ? unitSpacing : unitSpacing / 10.0F;

                // Threshold Ys are computed here rather than through updateThresholds, so this
                // type draws no threshold labels.
                lowThresholdY = bottom - tl * scale;
                targetLowY = bottom - th * scale;
                targetHighY = bottom - scale * tl2;
                highThresholdY = bottom - scale * th2;
                topY = bottom - scale * tg;

                canvas.drawLine(plotLeft, targetLowY, plotRight, targetLowY, dashedLinePaint);

                // Vertical dashed divider at barMaxValue.
                float bgvX = barMaxValue * barWidthScale + plotLeft;
                canvas.drawLine(bgvX, plotTop, bgvX, plotBottom, dashedLinePaint);

                canvas.drawLine(plotLeft, targetHighY, plotRight, targetHighY, highBandPaint);
                canvas.drawLine(plotLeft, topY, plotRight, topY, meanPaint);

                // Shades the target band only left of the divider.
                canvas.drawRect(plotLeft, targetLowY + tickHalfLength, barMaxValue * barWidthScale + plotLeft, targetHighY, rangeFillPaint);

                String leftLabel = getContext().getString(2131886599);
                String rightLabel = getContext().getString(2131886600);
                String bottomLabel = getContext().getString(2131887923);
                String topLabel = getContext().getString(2131887911);

                p.setTextAlign(Paint.Align.CENTER);
                p.setAlpha(200);

                float left = plotLeft;
                float bgvWidth = barMaxValue * barWidthScale;
                // Quadrant labels are centred left and right of the divider, at the bottom and
                // just above targetLowY, with a further pair just above highThresholdY.
                float leftCenter = bgvWidth / 2.0F + left;
                float rightCenter = (bgvWidth + left + plotRight) / 2.0F;

                canvas.drawText(leftLabel + ", " + bottomLabel, leftCenter, plotBottom - tickHalfLength * 2, p);
                canvas.drawText(leftLabel + ", " + topLabel, leftCenter,
                        targetLowY - tickHalfLength * 2, p);
                canvas.drawText(rightLabel + ", " + bottomLabel, rightCenter,
                        plotBottom - tickHalfLength * 2, p);
                canvas.drawText(rightLabel + ", " + topLabel, rightCenter,
                        targetLowY - tickHalfLength * 2, p);
                canvas.drawText(leftLabel, leftCenter, highThresholdY - tickHalfLength * 2, p);
                canvas.drawText(rightLabel, rightCenter, highThresholdY - tickHalfLength * 2, p);

                p.setTextAlign(Paint.Align.LEFT);
                // Restores the shared axis paint's alignment and alpha, which later drawing
                // reuses.
                p.setAlpha(255);

                setClip(canvas);
                drawStatsBox(canvas);
                canvas.restore();
                break;

            }

            // Hourly percentile bands: axes, clip, bucketing, bands and legend, then thresholds
            // and the median line outside the clip.
            case 6: {

                drawBarAxes(canvas, false);
                setClip(canvas);

                pointPaint.setAlpha(60);

                HourValues[] hours = new HourValues[24];
                ArrayList<PointF> medians;

                synchronized (LOCK) {

                    for (LogEntry r : readings) {

                        if (r.glucose == 0.0F) continue;

                        Calendar time = r.toCalendar();
                        time.get(Calendar.HOUR_OF_DAY);
                        time.get(Calendar.MINUTE);

                        HourValues bucket = hours[time.get(Calendar.HOUR_OF_DAY)];

                        if (bucket == null) {
                            // One bucket per hour that has readings; hours without readings stay
                            // null.
                            bucket = new HourValues(0);
                            bucket.values = new ArrayList<>();
                            hours[time.get(Calendar.HOUR_OF_DAY)] = bucket;
                        }

                        bucket.values.add(r.glucose);

                    }

                    // empty hours next to filled ones repeat the neighbouring median so the bands close
                    ArrayList<HourPercentiles> samples = new ArrayList<>();
                    // lastMedian -1 marks that the previous hour had no data; lastSize is the
                    // previous bucket's size (0 after a closing point); gapHour is the empty hour
                    // that just followed data.
                    double lastMedian = -1.0;
                    int lastSize = 0;
                    int gapHour = -1;

                    // Leading empty hours are skipped. After a run, the first empty hour gets a
                    // flat point at the last median unless the last bucket held one reading;
                    // before a run that follows a gap, the previous hour gets a flat point at the
                    // new median unless it already holds the closing point. Example: data at 8, 9
                    // and 11 (several readings each) yields flat 7, 8, 9, flat 10, 11, flat 12.
                    for (int hour = 0; hour < 24; hour++) {

                        HourValues bucket = hours[hour];

                        if (bucket == null && lastMedian == -1.0) continue;

                        if (bucket == null) {

                            if (lastSize != 1) {
                                float m = (float) lastMedian;
                                samples.add(createPoint(hour, m, m, m, m, m));
                                lastSize = 0;
                            }

                            gapHour = hour;
                            lastMedian = -1.0;

                        } else {

                            Collections.sort(bucket.values);

                            // Apache Commons Math Percentile with its default estimation; each
                            // statistic is evaluated on a fresh array from the bucket.
                            AbstractUnivariateStatistic statistic = new Percentile(10.0);
                            AbstractUnivariateStatistic percentile25 = new Percentile(25.0);
                            AbstractUnivariateStatistic percentile50 = new Percentile(50.0);
                            AbstractUnivariateStatistic percentile75 = new Percentile(75.0);
                            AbstractUnivariateStatistic percentile90 = new Percentile(90.0);

                            double p10 = statistic.evaluate(bucket.toDoubleArray());
                            double p25 = percentile25.evaluate(bucket.toDoubleArray());
                            double p50 = percentile50.evaluate(bucket.toDoubleArray());
                            double p75 = percentile75.evaluate(bucket.toDoubleArray());
                            double p90 = percentile90.evaluate(bucket.toDoubleArray());

                            float median = (float) p50;

                            HourPercentiles sample = createPoint(hour, (float) p10, (float) p90, (float) p25, (float) p75, median);

                            if (lastMedian == -1.0) {
                                int previousHour = hour - 1;
                                if ((gapHour != previousHour || lastSize == 1) && hour > 0) {
                                    samples.add(createPoint(previousHour, median, median, median, median, median));
                                }
                            }

                            samples.add(sample);
                            lastSize = bucket.values.size();
                            lastMedian = p50;
                            gapHour = -1;

                        }
                    }

                    ArrayList<PointF> outerBand = new ArrayList<>();
                    ArrayList<PointF> outerBandTop = new ArrayList<>();
                    ArrayList<PointF> innerBand = new ArrayList<>();
                    ArrayList<PointF> innerBandTop = new ArrayList<>();
                    medians = new ArrayList<>();
                    ArrayList<Float> medianValues = new ArrayList<>();

                    for (HourPercentiles sample : samples) {

                        // Samples sit at hour centres, like the hourly averages of view type 0.
                        float xPos = plotLeft + (sample.hour + 0.5F) * hourWidth;
                        float yPos;

                        if (PreferenceHelper.isGlucoseUnitMgDl()) {

                            float median = StatsEngine.toMgDl(sample.median);
                            float bottom = plotBottom;
                            yPos = bottom - unitSpacing * median / 10.0F;

                            float y10 = bottom - StatsEngine.toMgDl(sample.p10) * unitSpacing / 10.0F;
                            float y90 = plotBottom - StatsEngine.toMgDl(sample.p90) * unitSpacing / 10.0F;
                            float y25 = plotBottom - StatsEngine.toMgDl(sample.p25) * unitSpacing / 10.0F;
                            float y75 = plotBottom - StatsEngine.toMgDl(sample.p75) * unitSpacing / 10.0F;

                            outerBand.add(new PointF(xPos, y10));
                            // Upper edges are inserted at the front, so appending them after the
                            // lower edges walks back along the top and closes each band.
                            outerBandTop.add(0, new PointF(xPos, y90));
                            innerBand.add(new PointF(xPos, y25));
                            innerBandTop.add(0, new PointF(xPos, y75));
                            medianValues.add(median);

                        } else {

                            // mmol/L values are cut to one decimal, as in drawHourlyPoints.
                            float median = AppUtils.truncateOneDecimal(sample.median);
                            float bottom = plotBottom;
                            yPos = bottom - unitSpacing * median;

                            float y10 = bottom - AppUtils.truncateOneDecimal(sample.p10) * unitSpacing;
                            float y90 = plotBottom - AppUtils.truncateOneDecimal(sample.p90) * unitSpacing;
                            float y25 = plotBottom - AppUtils.truncateOneDecimal(sample.p25) * unitSpacing;
                            float y75 = plotBottom - AppUtils.truncateOneDecimal(sample.p75) * unitSpacing;

                            outerBand.add(new PointF(xPos, y10));
                            outerBandTop.add(0, new PointF(xPos, y90));
                            innerBand.add(new PointF(xPos, y25));
                            innerBandTop.add(0, new PointF(xPos, y75));
                            medianValues.add(median);

                        }

                        medians.add(new PointF(xPos, yPos));

                    }

                    outerBand.addAll(outerBandTop);
                    innerBand.addAll(innerBandTop);

                    drawPolyline(canvas, outerBand, outerPercentilePaint);
                    drawPolyline(canvas, innerBand, innerPercentilePaint);

                    // Splits the legend text width into thirds: a swatch for each band and a short
                    // line for the median, each shifted one more legendGap right. Example with
                    // ascent -12 and plotTop 10: legendBottom is 30 and legendTop 50, both below
                    // plotTop since the ascent is negative.
                    float legendWidth = valuePaint.measureText("      10% - 90%         25% - 75%            50%       ");

                    float legendX = (width - plotLeft * 2 - legendWidth) / 2.0F + plotLeft;
                    float legendBottom = plotTop - (accentTextPaint.ascent() + 2.0F) * 2.0F;
                    float legendTop = legendBottom - (accentTextPaint.ascent() + 2.0F) * 2.0F;
                    float third = legendWidth / 3.0F;
                    float gap = this.legendGap;

                    float firstEnd = legendX + third;
                    canvas.drawRect(legendX + gap, legendBottom, firstEnd + gap, legendTop, outerPercentilePaint);

                    float gap2 = gap * 2.0F;
                    float secondEnd = third * 2.0F + legendX;
                    canvas.drawRect(firstEnd + gap2, legendBottom, secondEnd + gap2, legendTop, innerPercentilePaint);

                    float gap3 = gap * 3.0F;
                    canvas.drawLine(secondEnd + gap3, legendTop - this.thinStroke, third * 3.0F + legendX + gap3, legendTop, this.medianLinePaint);

                    canvas.drawText("      10% - 90%         25% - 75%            50%       ",
                            (width - plotLeft * 2 - legendWidth) / 2.0F + plotLeft, legendTop - this.legendTextOffset + this.legendGap, valuePaint);

                }

                // Ends the setClip clip; threshold lines and the median line then go over the
                // bands, the median without dots because values is null.
                canvas.restore();
                updateThresholds(canvas);
                drawLinePath(canvas, medians, null);
                break;

            }

            default:
                break;

        }

        // The title goes through UiHelper.toSpanned, is laid out across the view width and shifted
        // so its measured width is centred, one text line plus borderWidth above the bottom edge.
        String text = this.title;

        TextPaint paint = new TextPaint();
        paint.setColor(this.titlePaint.getColor());
        paint.setTextSize(titleTextSize);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);

        CharSequence sequence = UiHelper.toSpanned(text);
        float textWidth = paint.measureText(sequence, 0, sequence.length());

        Layout layout = new StaticLayout(sequence, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);

        float textX = (width - textWidth) / 2.0F;
        float textY = height - (paint.descent() - paint.ascent()) - borderWidth;

        canvas.save();
        canvas.translate(textX, textY);
        layout.draw(canvas);
        canvas.restore();

        // Stroked frame around the whole view unless refresh turned it off.
        if (drawBackground) {
            canvas.drawRect(0.0F, 0.0F, width, height, framePaint);
        }

    }

    /**
     * Sets sizes and colours on the Paint objects made in the constructor. The map's contents are
     * never read; only whether it is null counts, choosing resource dimensions and colours (null)
     * or fixed pixel sizes and colours. Several paints copy colours from others set earlier here,
     * so the order of these steps matters.
     */
    public final void initPaints(Context context, HashMap map) {

        unitLabel = getResources().getString(2131886521);
        new SimpleDateFormat(PreferenceHelper.getDateFormat());
        dayNames = getResources().getStringArray(2130903052);

        // a non-null map selects fixed sizes and colours instead of the resource values
        boolean fixedColors;

        if (map == null) {

            float textScale = PreferenceHelper.getFontScale();

            // Only valueTextSize is multiplied by the font scale preference.
            valueTextSize = UiHelper.dimenToPx(2131165286, getResources()) * textScale;
            titleTextSize = UiHelper.dimenToPx(2131165285, getResources());
            axisTextSize = UiHelper.dimenToPx(2131165286, getResources());
            axisTextSizeSmall = context.getResources().getDimensionPixelSize(2131165385);
            context.getResources().getDimensionPixelSize(2131165395);
            leftMargin = context.getResources().getDimensionPixelSize(2131165386);
            rightMargin = (int) UiHelper.dpToPx(5.0F, context.getResources());
            topMargin = context.getResources().getDimensionPixelSize(2131165406);
            bottomMargin = context.getResources().getDimensionPixelSize(2131166083);
            context.getResources().getDimensionPixelSize(2131166085);
            labelBaseline = context.getResources().getDimensionPixelSize(2131166086);
            labelXOffset = context.getResources().getDimensionPixelSize(2131165399);
            tickHalfLength = context.getResources().getDimensionPixelSize(2131165397);
            unitSpacing = context.getResources().getDimensionPixelSize(2131166088);
            density = UiHelper.dpToPx(1.0F, getResources());
            fixedColors = false;

        } else {

            valueTextSize = 14.0F;
            titleTextSize = 18.0F;
            axisTextSize = 14.0F;
            axisTextSizeSmall = 12;
            leftMargin = 45;
            rightMargin = 5;
            topMargin = 5;
            bottomMargin = 40;
            labelBaseline = 25;
            labelXOffset = 2;
            tickHalfLength = 2;
            unitSpacing = 20;
            fixedColors = true;

        }

        textBounds = new Rect();

        int dashLength = getResources().getInteger(2131361798);

        titlePaint.setTextSize(titleTextSize);
        titlePaint.setColor(fixedColors ? -16777216 : androidx.core.content.ContextCompat.getColor(context, 2131099651));

        valuePaint.setTextSize(valueTextSize);
        valuePaint.setColor(fixedColors ? -16777216 : androidx.core.content.ContextCompat.getColor(context, 2131099651));

        borderPaint.setColor(fixedColors ? -1118482 : androidx.core.content.ContextCompat.getColor(context, 2131099844));

        thinStroke = UiHelper.dpToPx(1.0F, getResources());
        legendGap = UiHelper.dpToPx(2.0F, getResources());
        legendTextOffset = UiHelper.dpToPx(5.0F, getResources());

        framePaint.setColor(fixedColors ? -4473925 : androidx.core.content.ContextCompat.getColor(context, 2131100461));
        framePaint.setStrokeWidth(thinStroke);

        Paint.Style style = Paint.Style.STROKE;
        framePaint.setStyle(style);

        borderWidth = UiHelper.dpToPx(2.0F, getResources());

        Paint foreground = this.foregroundPaint;
        foreground.setColor(!fixedColors ? androidx.core.content.ContextCompat.getColor(context, 2131099651) : -16777216);

        Paint marker = this.markerPaint;
        marker.setColor(fixedColors ? -65536 : androidx.core.content.ContextCompat.getColor(context, 2131099655));

        inRangePaint.setColor(fixedColors ? -16736256 : androidx.core.content.ContextCompat.getColor(context, 2131099656));
        backgroundPaint.setColor(fixedColors ? -1 : androidx.core.content.ContextCompat.getColor(context, 2131099672));
        nightPaint.setColor(fixedColors ? -985601 : androidx.core.content.ContextCompat.getColor(context, 2131100517));
        rangeFillPaint.setColor(fixedColors ? 815857648 : androidx.core.content.ContextCompat.getColor(context, 2131100565));

        // gridLinePaint and plotBackgroundPaint now refer to the same objects as foregroundPaint
        // and backgroundPaint, so a change to either name shows in both; the Paints the
        // constructor made for them are dropped.
        gridLinePaint = foreground;
        plotBackgroundPaint = backgroundPaint;

        Paint axis = axisPaint;
        axis.setColor(foreground.getColor());
        axis.setTextSize(axisTextSize);
        Typeface typeface = this.chartTypeface;
        axis.setTypeface(typeface);
        axis.setAntiAlias(true);

        accentTextPaint.setColor(fixedColors ? -1898989 : androidx.core.content.ContextCompat.getColor(context, 2131099841));
        accentTextPaint.setTextSize(axisTextSize);
        accentTextPaint.setAntiAlias(true);

        medianLinePaint.setColor(fixedColors ? -1898989 : androidx.core.content.ContextCompat.getColor(context, 2131099841));
        medianLinePaint.setStrokeWidth(thinStroke);
        medianLinePaint.setAntiAlias(true);

        Paint alert = alertTextPaint;
        alert.setColor(marker.getColor());
        alert.setTypeface(typeface);
        alert.setTextSize(titleTextSize);
        alert.setAntiAlias(true);

        Paint warning = warningPaint;
        warning.setColor(fixedColors ? -751062 : androidx.core.content.ContextCompat.getColor(context, 2131099837));
        warning.setTypeface(typeface);
        warning.setAntiAlias(true);
        warning.setTextSize(axisTextSize);

        dashedLinePaint.setColor(fixedColors ? -1898989 : androidx.core.content.ContextCompat.getColor(context, 2131099841));
        // Line width comes from an integer resource; dash and gap lengths are equal.
        float lineWidth = getResources().getInteger(2131361843);
        dashedLinePaint.setStrokeWidth(lineWidth);
        float dash = dashLength;
        dashedLinePaint.setPathEffect(new DashPathEffect(new float[]{dash, dash}, 0.0F));

        Paint lowBand = lowBandPaint;
        lowBand.setColor(fixedColors ? -1898989 : androidx.core.content.ContextCompat.getColor(context, 2131099841));
        lowBand.setTypeface(typeface);
        lowBand.setAntiAlias(true);
        lowBand.setTextSize(axisTextSize);

        Paint dashedRange = dashedRangePaint;
        dashedRange.setColor(fixedColors ? -5806849 : androidx.core.content.ContextCompat.getColor(context, 2131099842));
        dashedRange.setStrokeWidth(getResources().getInteger(2131361843));
        dashedRange.setPathEffect(new DashPathEffect(new float[]{dash, dash}, 0.0F));

        Paint highBand = highBandPaint;
        highBand.setColor(fixedColors ? -12680231 : androidx.core.content.ContextCompat.getColor(context, 2131099838));
        highBand.setTypeface(typeface);
        highBand.setAntiAlias(true);
        highBand.setTextSize(axisTextSize);

        // upperPaint copies dashedRangePaint's colour and meanPaint copies inRangePaint's, so both
        // must follow those assignments.
        Paint upper = this.upperPaint;
        upper.setColor(dashedRange.getColor());
        upper.setTypeface(typeface);
        upper.setAntiAlias(true);
        upper.setTextSize(axisTextSize);

        Paint mean = this.meanPaint;
        mean.setColor(inRangePaint.getColor());
        mean.setTypeface(typeface);
        mean.setAntiAlias(true);
        mean.setTextSize(axisTextSize);

        this.pointPaint.setStrokeWidth(2.0F);
        this.pointPaint.setAlpha(60);

        // Width 4 and alpha 80 are linePaint's resting state, which drawLinePath restores after
        // each call.
        Paint line = this.linePaint;
        line.setStrokeWidth(4.0F);
        line.setStyle(style);
        line.setColor(fixedColors ? -5351671 : androidx.core.content.ContextCompat.getColor(context, 2131099738));
        line.setAlpha(80);

        stemPaint.setColor(marker.getColor());
        stemPaint.setStrokeWidth(1.0F);

        stemFillPaint.setColor(marker.getColor());
        stemFillPaint.setStrokeWidth(5.0F);
        stemFillPaint.setAlpha(80);

        dotPaint.setColor(marker.getColor());

        dotHaloPaint.setColor(marker.getColor());
        dotHaloPaint.setAlpha(50);

        valueLabelPaint.setTextSize(axisTextSize);
        valueLabelPaint.setColor(warning.getColor());

        Paint statsText = this.statsTextPaint;
        statsText.setColor(foreground.getColor());
        statsText.setTypeface(typeface);
        statsText.setTextSize(axisTextSize);
        statsText.setAlpha(100);

        barPaint.setColor(fixedColors ? -9716775 : androidx.core.content.ContextCompat.getColor(context, 2131099746));

        barAxisPaint.setColor(barPaint.getColor());
        barAxisPaint.setTextSize(axisTextSize);
        Paint.Align align = Paint.Align.LEFT;
        barAxisPaint.setTextAlign(align);

        Paint barValue = this.barValuePaint;
        barValue.setColor(fixedColors ? -13277807 : androidx.core.content.ContextCompat.getColor(context, 2131099745));
        barValue.setTypeface(typeface);
        barValue.setTextSize(valueTextSize);
        barValue.setTextAlign(align);

        barFillPaint.setColor(fixedColors ? -349838 : androidx.core.content.ContextCompat.getColor(context, 2131099739));

        Paint tickLabels = this.tickLabelPaint;
        tickLabels.setColor(fixedColors ? -5351671 : androidx.core.content.ContextCompat.getColor(context, 2131099738));
        tickLabels.setTextSize(axisTextSize);
        tickLabels.setTextAlign(Paint.Align.RIGHT);

        barTextPaint.setColor(tickLabels.getColor());
        barTextPaint.setTypeface(typeface);
        barTextPaint.setTextSize(valueTextSize);
        barTextPaint.setTextAlign(align);

        // defaultPaint is never configured, so tickPaint takes a fresh Paint's opaque black at
        // alpha 80, dashed 5 px on and 5 px off.
        tickPaint.setColor(defaultPaint.getColor());
        tickPaint.setAlpha(80);
        tickPaint.setStyle(style);
        tickPaint.setPathEffect(new DashPathEffect(new float[]{5.0F, 5.0F}, 0.0F));

        lowerBandPaint.setColor(fixedColors ? -6562889 : androidx.core.content.ContextCompat.getColor(context, 2131100460));
        lowerBandPaint.setAlpha(80);

        upperBandPaint.setColor(fixedColors ? -202309 : androidx.core.content.ContextCompat.getColor(context, 2131100459));
        upperBandPaint.setAlpha(80);

        outerPercentilePaint.setColor(fixedColors ? -5129012 : androidx.core.content.ContextCompat.getColor(context, 2131100521));
        outerPercentilePaint.setAlpha(140);

        innerPercentilePaint.setColor(fixedColors ? -8874052 : androidx.core.content.ContextCompat.getColor(context, 2131100522));
        innerPercentilePaint.setAlpha(140);

        weekendPaint.setColor(foreground.getColor());
        weekendPaint.setAlpha(100);
        weekendPaint.setStrokeWidth(1.0F);
        weekendPaint.setPathEffect(new DashPathEffect(new float[]{dash, dash}, 0.0F));

        int gridDashLength = getResources().getInteger(2131361798);

        gridDashPaint.setColor(foreground.getColor());
        gridDashPaint.setAlpha(100);
        gridDashPaint.setStrokeWidth(1.0F);
        float gridDash = gridDashLength;
        gridDashPaint.setPathEffect(new DashPathEffect(new float[]{gridDash, gridDash}, 0.0F));

        // Takes its colour from the resource even when fixed colours are chosen.
        averageFillPaint.setColor(androidx.core.content.ContextCompat.getColor(context, 2131099838));
        averageFillPaint.setAlpha(30);

    }

    /**
     * Strokes the path twice with linePaint, first at its resting width 4 and alpha 80, then at
     * width 2 and alpha 120 for a brighter core, and resets the paint to 4/80 for the next call.
     * With values given, drawPoints adds large labelled dots at every vertex.
     */
    public final void drawLinePath(Canvas canvas, ArrayList<PointF> points, ArrayList<Float> values) {

        Path path = new Path();

        boolean first = true;

        for (PointF point : points) {

            if (first) {
                path.moveTo(point.x, point.y);
                first = false;
                continue;
            }

            path.lineTo(point.x, point.y);

        }

        Paint paint = this.linePaint;

        canvas.drawPath(path, paint);

        paint.setStrokeWidth(2.0F);
        paint.setAlpha(120);

        canvas.drawPath(path, paint);

        paint.setStrokeWidth(4.0F);
        paint.setAlpha(80);

        if (values == null) {
            return;
        }

        drawPoints(canvas, points, values, false);

    }

    /**
     * Draws one summary marker: a thick stem between the values from combineValues selectors 2 and
     * 1 with caps at both ends, and a dot at the selector 0 value, all read at the timePeriod
     * index. Nothing is drawn when that selector 0 value is 0; a null array counts as 0.
     */
    public final void drawHourPoint(Canvas canvas, int period, UsageStats stats, float xPos) {

        float[] corr = StatsEngine.combineValues(period, stats, 0);
        float[] mean = StatsEngine.combineValues(period, stats, 1);
        float[] max = StatsEngine.combineValues(period, stats, 2);

        float val_corr;
        float val_avg;
        float val_max;

        if (corr != null) val_corr = corr[this.timePeriod];
        else val_corr = 0.0F;

        if (mean != null) val_avg = mean[this.timePeriod];
        else val_avg = 0.0F;

        if (max != null) val_max = max[this.timePeriod];
        else val_max = 0.0F;

        if (val_corr == 0.0F) return;

        // Strings come from the values as returned, before the mg/dL conversion below, which only
        // moves positions and picks colours.
        String str_corr = AppUtils.formatDisplayValue(val_corr);
        String str_avg = AppUtils.formatDisplayValue(val_avg);
        String str_max = AppUtils.formatDisplayValue(val_max);

        float scaleFactor = unitSpacing;

        if (PreferenceHelper.isGlucoseUnitMgDl()) {
            val_corr = StatsEngine.toMgDl(val_corr);
            val_avg = StatsEngine.toMgDl(val_avg);
            val_max = StatsEngine.toMgDl(val_max);
            scaleFactor = unitSpacing / 10.0F;
        }

        float y_corr = plotBottom - scaleFactor * val_corr;
        float y_avg = plotBottom - scaleFactor * val_avg;
        float y_max = plotBottom - scaleFactor * val_max;

        canvas.drawLine(plotLeft + xPos, y_max, plotLeft + xPos, y_avg, stemFillPaint);
        canvas.drawLine(plotLeft + xPos - 4.0F, y_max, plotLeft + xPos + 4.0F, y_max, stemPaint);
        canvas.drawLine(plotLeft + xPos - 4.0F, y_avg, plotLeft + xPos + 4.0F, y_avg, stemPaint);
        canvas.drawCircle(plotLeft + xPos, y_corr, 7.0F, dotHaloPaint);
        canvas.drawCircle(plotLeft + xPos, y_corr, 5.0F, dotPaint);

        String timelabel = ReportUtils.getPeriodLabel(period);

        int avgColor = androidx.core.content.ContextCompat.getColor(getContext(), ReportUtils.getGlucoseColorResId(val_avg, -1));
        int maxColor = androidx.core.content.ContextCompat.getColor(getContext(), ReportUtils.getGlucoseColorResId(val_max, -1));
        int corrColor = androidx.core.content.ContextCompat.getColor(getContext(), ReportUtils.getGlucoseColorResId(val_corr, -1));

        // Period label rotated just left of the stem, level with the dot.
        UiHelper.drawRotatedText(canvas, plotLeft + xPos - 8.0F - statsTextPaint.descent(), y_corr, timelabel, true, statsTextPaint);

        Paint label = this.valueLabelPaint;

        label.setColor(corrColor);
        canvas.drawText(str_corr, plotLeft + xPos + 8.0F, label.descent() + y_corr, label);

        // The val_max label is drawn only when more than one ascent from the dot's label, and the
        // val_avg label only when more than one descent from it, so the texts do not overlap.
        if (Math.abs(y_corr - y_max) > Math.abs(label.ascent())) {
            label.setColor(maxColor);
            canvas.drawText(str_max, plotLeft + xPos + 8.0F, y_max - label.descent(), label);
        }

        if (Math.abs(y_avg - y_corr) > Math.abs(label.descent())) {
            label.setColor(avgColor);
            canvas.drawText(str_avg, plotLeft + xPos + 8.0F, y_avg - label.ascent(), label);
        }

    }

    /**
     * Saves the canvas and clips to the plot width inset by tickHalfLength while keeping the full
     * height; each call must be paired with canvas.restore, as onDraw does.
     */
    public void setClip(Canvas canvas) {

        canvas.save();
        canvas.clipRect(plotLeft + tickHalfLength, 0, plotRight - tickHalfLength, canvas.getHeight() + 10);

    }

    /**
     * Redraws with another statistics index; readings are not reloaded.
     */
    @Override
    public void setTimePeriod(int period) {
        this.timePeriod = period;
        invalidate();
    }

    /**
     * Neither invalidates nor reloads; set the type before setCallback, whose loading depends on
     * it.
     */
    public void setViewType(int type) {
        viewType = type;
    }

    /**
     * Draws one bar for the count-weighted mean of two periods. The right flag picks the index
     * offset (10 or 5 added to timePeriod), the scale (pixelsPerUnit or valuePixelScale), the side
     * of the column centre and the paints. Example: means 6 over 3 entries and 8 over 1 give (8*1
     * + 6*3)/4 = 6.5. A null array contributes 0 and a zero mean draws nothing.
     */
    public final void drawRangeBar(Canvas canvas, int period1, int period2, UsageStats stats, float xPos, boolean right) {

        int reductor = right ? 10 : 5;

        int count2t = 0;

        float[] mean1 = StatsEngine.combineValues(period1, stats, 0);
        int[] count1 = StatsEngine.combineCounts(period1, stats);

        float[] mean2 = StatsEngine.combineValues(period2, stats, 0);
        int[] count2 = StatsEngine.combineCounts(period2, stats);

        float val_avg = mean1 != null ? mean1[this.timePeriod + reductor] : 0.0F;
        int count = count1 != null ? count1[this.timePeriod + reductor] : 0;

        float val_avg2 = mean2 != null ? mean2[this.timePeriod + reductor] : 0.0F;
        if (count2 != null) {
            count2t = count2[this.timePeriod + reductor];
        }

        int total = count + count2t;
        float vmean = total != 0 ? (val_avg2 * count2t + val_avg * count) / total : 0.0F;

        if (vmean == 0.0F) {
            return;
        }

        float scaleFactor = right ? pixelsPerUnit : valuePixelScale;
        String str_avg = AppUtils.formatFloat(vmean, true, 1);

        // Bar width is the smaller of 35 dp and a twentieth of the plot width; label text is the
        // smaller of 60% of that and 18 dp.
        float maxWidth = Math.min(density * 35.0F, (plotRight - plotLeft) / 20.0F);

        float x = plotLeft + xPos;

        float y_avg = plotBottom - scaleFactor * vmean;

        float txtMaxSize = Math.min(0.6F * maxWidth, density * 18.0F);

        if (right) {

            // Right-flag bars stand left of the centre line and the others right of it, each 1 dp
            // off the centre; the value is written rotated inside the bar from its top down.
            canvas.drawRect(x - maxWidth, y_avg, x - density, plotBottom, barFillPaint);
            Paint text = this.barTextPaint;
            text.setTextSize(txtMaxSize);
            float xxpos2 = text.descent() + maxWidth / 2.0F;
            UiHelper.drawRotatedText(canvas, x - density - maxWidth + xxpos2, y_avg - density, str_avg, false, text);

        } else {

            canvas.drawRect(x + density, y_avg, x + maxWidth, plotBottom, barPaint);
            Paint text = this.barValuePaint;
            text.setTextSize(txtMaxSize);
            float xxpos = text.descent() + maxWidth / 2.0F;
            UiHelper.drawRotatedText(canvas, xxpos + (x + density), y_avg - density, str_avg, false, text);

        }
    }

    /**
     * Leaves every field at its Java default (null paints, zero sizes, viewType 0); only the
     * two-argument constructor prepares the view for drawing.
     */
    public ReportChartView(Context context) {
        super(context);
    }

}
