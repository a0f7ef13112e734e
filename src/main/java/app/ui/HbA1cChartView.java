package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;

import androidx.core.content.ContextCompat;

import app.database.EntryStore;
import app.database.CountryFormats;
import app.database.LogEntry;
import app.format.NumberFormatter;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;
import app.insulin.TimeRange;
import app.insulin.UsageStats;
import com.garrotix.activities.BaseActivity;
import app.ui2.AppUtils;
import app.ui2.UiHelper;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * HbA1c history chart.
 * <p>
 * Renders HbA1c readings in percentage or mmol/mol over target bands,
 * with a marker for the latest reading.
 */
public final class HbA1cChartView extends ChartView {

    // ---------------- Paints ------------------
    public Paint lowRangePaint, highRangePaint, midRangePaint, veryLowPaint;
    /**
     * Replaced on every setDateRange call with the engine's current stats, whatever the dates.
     */
    public UsageStats lastReading;
    public String unitLabel;
    public float targetLow;
    public float targetMid;
    public float targetHigh;


    public HbA1cChartView(Context context, HashMap metadata) {
        super(context, metadata);
    }

    public HbA1cChartView(final BaseActivity alistener) {
        super(alistener);
    }

    /**
     * Loads the entries between the given dates into {@link #items},
     * then takes the latest reading.
     *
     * @param dateFrom start of the time window, stored as {@link #endMillis}.
     * @param dateTo   end of the time window.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void setDateRange(final Date dateFrom, final Date dateTo) {
        // The lock order is CountryFormats.lock then LOCK. Taking them in the other order
        // elsewhere could deadlock.
        synchronized (CountryFormats.lock) {

            Cursor cursor = EntryStore.getInstance(getContext()).queryHba1cEntries(dateFrom, dateTo);
            endMillis = dateFrom.getTime();
            final ArrayList fitness = new ArrayList();
            try {
                cursor.moveToFirst();
                // The loop stops at the first null entry. minValue only grows here and is never
                // reset, so it ends as the largest height seen so far, across calls.
                for (LogEntry logEntry = EntryStore.nextEntry(cursor); logEntry != null; logEntry = EntryStore.nextEntry(cursor)) {
                    fitness.add(logEntry);

                    if (logEntry.height > minValue) {
                        minValue = logEntry.height;
                    }
                }
            } finally {
                EntryStore.closeCursor(cursor);
                // Runs in finally, so if reading fails part-way, items still receives the partly
                // filled list. Swapping under LOCK means drawContent never iterates a list being
                // filled.
                synchronized (LOCK) {
                    items = fitness;
                }
            }

        }

        // Latest reading
        StatsEngine engine = StatsEngine.getInstance(getContext());
        lastReading = engine.stats;
    }

    /**
     * Selects the paint for a reading value: a text paint when {@code inverted}
     * is set, otherwise one of the dashed line paints.
     *
     * @param value  HbA1c reading in %
     * @return the appropriate {@link Paint} from this chart.
     */
    public final Paint paintForValue(final float value, boolean inverted) {
        // Bands are in percent: below 4, 4 to under 7.1, 7.1 to under 9.1, and the rest. For
        // example, 7.0 goes to the second band and 9.1 to the last. NaN also falls to the last
        // branch.
        if (value < 4.0f) {
            return (inverted ? dashTextPaint : veryLowPaint);
        } else if (value >= 4.0f && value < 7.1f) {
            return (inverted ? accentTextPaint : midRangePaint);
        } else if (value >= 7.1f && value < 9.1f) {
            return (inverted ? valuePaint : highRangePaint);
        } else {
            return (inverted ? dashTextPaint : lowRangePaint);
        }
    }

    /**
     * Initialises all threshold {@link Paint} colours and resolves the HbA1c unit label.
     * Called once from the class initialiser block.
     */
    public final void initPaints() {
        // Runs from the instance initialiser, after ChartView's constructor has finished.
        // animDuration and shadowPaint must therefore already be set there.
        highRangePaint = new Paint();
        highRangePaint.setColor(ContextCompat.getColor(getContext(), 2131099837));
        highRangePaint.setStrokeWidth(getResources().getInteger(2131361843));
        highRangePaint.setPathEffect(new DashPathEffect(new float[]{animDuration, animDuration}, 0));

        lowRangePaint = new Paint();
        lowRangePaint.setColor(ContextCompat.getColor(getContext(), 2131099841));
        lowRangePaint.setStrokeWidth(getResources().getInteger(2131361843));
        lowRangePaint.setPathEffect(new DashPathEffect(new float[]{animDuration, animDuration}, 0));

        midRangePaint = new Paint();
        midRangePaint.setColor(ContextCompat.getColor(getContext(), 2131099839));
        midRangePaint.setStrokeWidth(getResources().getInteger(2131361843));
        midRangePaint.setPathEffect(new DashPathEffect(new float[]{animDuration, animDuration}, 0));

        veryLowPaint = new Paint();
        veryLowPaint.setColor(ContextCompat.getColor(getContext(), 2131099838));
        veryLowPaint.setStrokeWidth(getResources().getInteger(2131361843));
        veryLowPaint.setPathEffect(new DashPathEffect(new float[]{animDuration, animDuration}, 0));

        // drawContent sets alpha 60 before each use, so this 30 is overridden.
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setAlpha(30);
        shadowPaint.setStrokeWidth(4);

        // Set HbA1c unit label from preference
        unitLabel = PreferenceHelper.getHba1cUnitLabel();
    }

    /**
     * Draws the axes, the target bands, the latest reading and the readings.
     */
    @Override
    public void drawContent(final Canvas canvas) {

        canvas.drawLine(plotLeft, plotBottom, plotLeft, plotTop, minorLinePaint);  // draw the y left side line
        canvas.drawLine(plotLeft, plotBottom, plotRight, plotBottom, minorLinePaint); // draw x bottom line

        // Y axis range, step and label interval depend on the unit
        float maxValue = PreferenceHelper.isHba1cPercent() ? 18 : 150;
        float step = PreferenceHelper.isHba1cPercent() ? 1 : 10;
        float stepLabels = PreferenceHelper.isHba1cPercent() ? 1 : 20;

        // Pixels per unit on the y axis
        float pixPerUnit = this.plotBottom - plotTop;
        // This is plot height divided by maxValue, truncated, and at least 1. For example, 540 px / 18 gives 30 px
        // per %, and 500 px / 150 gives 3. It must be at least 1: the loop below advances count by
        // labelStep * step.
        this.labelStep = Math.max(1, (int) (pixPerUnit / maxValue));

        this.drawDateLabels(canvas);

        tickPaint.setTextAlign(Paint.Align.RIGHT);

        int count = 0; // pixels above the x axis
        int val = 0; // value at that height
        // A tick is placed every step units, with a label where val is a multiple of stepLabels.
        // For mmol this gives ticks 0, 10, 20 and labels 0, 20, 40. The 2000 bound caps the loop.
        while (count < this.plotBottom + 2000) {
            int y = this.plotBottom - count;
            if (y < plotTop + labelStep) {
                break;
            }

            if (val % stepLabels == 0) {
                canvas.drawText(StringUtils.concat(val, " "), plotLeft - smallTickHeight, y, tickPaint);

                canvas.drawLine(plotLeft - smallTickHeight, y, plotLeft + smallTickHeight, y, minorLinePaint);
            }
            count = (int) (labelStep * step + count);
            val = (int) (val + step);
        }

        // Vertical y axis title
        UiHelper.drawRotatedText(canvas, titleSize, ((this.plotBottom - plotTop) / 2), "HbA1c " + unitLabel, true, titleTextPaint);

        this.drawTitle(canvas, getResources().getString(2131886342));

        // Target limits
        float a = PreferenceHelper.toHba1cMmol(targetLow);
        float b = PreferenceHelper.toHba1cMmol(targetMid);
        float c = PreferenceHelper.toHba1cMmol(targetHigh);
        int aa = 0;
        int bb = 0;
        int cc = 0;
        aa = (int) (labelStep * a);
        bb = (int) (labelStep * b);
        cc = (int) (labelStep * c);
        // The bands stack correctly only when a ≥ b ≥ c, with a the highest limit.
        float bottom1 = this.plotBottom - aa;
        float bottom2 = this.plotBottom - bb;
        float bottom3 = this.plotBottom - cc;

        // Target limit labels
        String a_str = AppUtils.formatTrimmed(a, 1);
        String b_str = AppUtils.formatTrimmed(b, 1);
        String c_str = AppUtils.formatTrimmed(c, 1);

        // Bands from top to bottom
        canvas.drawRect(plotLeft, plotTop + smallTickHeight, plotRight, bottom1, highlightPaint);
        canvas.drawRect(plotLeft, bottom1, plotRight, bottom2, selectionFillPaint);
        canvas.drawRect(plotLeft, bottom2, plotRight, bottom3, selectionPaint);
        canvas.drawRect(plotLeft, bottom3, plotRight, this.plotBottom - smallTickHeight, overlayPaint);

        // Band labels
        canvas.drawText(getContext().getResources().getString(2131887888) + ": " + a_str + unitLabel, plotLeft + 10,
                StringUtils.textBaseline(valuePaint, bottom1, 4), dashTextPaint);

        canvas.drawText(getContext().getResources().getString(2131887885) + ": " + b_str + unitLabel,
                plotLeft + 10, StringUtils.textBaseline(valuePaint, bottom2, 4), valuePaint);

        canvas.drawText(getContext().getResources().getString(2131887887) + ": " + c_str + unitLabel, plotLeft + 10,
                StringUtils.textBaseline(accentTextPaint, bottom3, 4), accentTextPaint);

        canvas.drawText(getContext().getResources().getString(2131887886), plotLeft + 10,
                bottom3 - valueTextPaint.ascent() + 4, valueTextPaint);

        // Latest reading: line and label
        if (lastReading != null && lastReading.weightI > 0) {

            float lastReadingValue = PreferenceHelper.toHba1cMmol(lastReading.weightI);
            // This uses the same truncation as the band edges, so the line sits on the same pixel
            // scale.
            float bottom = this.plotBottom - (int) (labelStep * lastReadingValue);

            String str = AppUtils.formatTrimmed(lastReadingValue, 1);
            // The colour comes from the unconverted weightI, since paintForValue's thresholds are
            // in percent.
            Paint glucosePaint = paintForValue(lastReading.weightI, false);

            canvas.drawLine(plotLeft + smallTickHeight, bottom, plotRight - smallTickHeight, bottom, glucosePaint);

            // Label at the right side
            String last_reading_string = getContext().getString(2131887910) + ": " + str;
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(smallTextSize);
            textPaint.setColor(glucosePaint.getColor());
            textPaint.setTextAlign(Paint.Align.RIGHT);

            canvas.drawText(last_reading_string, plotRight - 10, bottom - textPaint.ascent() + 8, textPaint);
        }

        // Draw Vertical lines
        drawVerticalGrid(canvas);
        setClip(canvas);


        // Readings line ---------------------------------------------------------------------
        shadowPaint.setAlpha(60);
        Calendar calStart = Calendar.getInstance();
        Calendar calEnd = Calendar.getInstance();
        ArrayList<PointF> points = new ArrayList();
        ArrayList<Float> values = new ArrayList();

        synchronized (LOCK) {
            for (final LogEntry item : (ArrayList<LogEntry>) items) {
                // Without Values
                if (item.height == 0) {
                    continue;
                }

                // Calculate coordinates x/y
                calStart.setTimeInMillis(AppUtils.adjustForDstNow(item.timestamp));
                calEnd.setTimeInMillis(AppUtils.adjustForDst(item.timestamp, startDate.getTime()));
                // Elapsed ms divided by 60000 gives minutes. For example, 90 minutes after
                // startDate at 0.5 px per minute gives dx = 45 px.
                float dx = 0.0f + (calEnd.getTimeInMillis() - startDate.getTime() - 1) * pixelsPerMinute / 60000.0f;

                float valueHba1c = PreferenceHelper.toHba1cMmol(item.height);
                values.add(valueHba1c);
                float dy = (this.plotBottom - labelStep * valueHba1c);

                points.add(new PointF(plotLeft + dx, dy));
            }

        }

        this.drawLinePath(canvas, points, values, true, false, shadowPaint, null);
        canvas.restore();
    }

    /**
     * Draws filled (translucent) circles for each HbA1c data point and labels
     * each with its value, skipping labels that would overlap the previous one.
     */
    @Override
    public void drawPoints(final Canvas canvas, final ArrayList<PointF> points, final ArrayList<Float> values, final boolean bloodSugar, final Paint paint) {
        float widthGraphLabel = 0;
        String str = "";

        if (PreferenceHelper.isHba1cPercent()) {
            widthGraphLabel = labelPaint.measureText("00.0%"); // HbA1c%
            str = "%";
        }
        else{
            widthGraphLabel = labelPaint.measureText("000"); // HbA1c mmol
        }
        // Float.MIN_VALUE is the smallest positive float, close to 0, so the first label is drawn
        // only when point.x exceeds widthGraphLabel.
        float previousX = Float.MIN_VALUE; // Value outside the X-axis

        Iterator<Float> iterator = values.iterator();

        for (final PointF point : points) {

            // values must have at least as many entries as points, or next() throws.
            float value = iterator.next();
            float units;

            // The colour is chosen from the value in percent
            if (PreferenceHelper.getHba1cUnit().equals("percent")){
                units = value;
            }
            else{
                // mmol/mol to percent
                units = 0.0f;
                if (value != 0.0f) {
                    // Converts mmol/mol to percent: 53 / 10.929 + 2.15 ≈ 7.0, which is the second
                    // band. Zero stays 0 instead of becoming 2.15.
                    units = value / 10.929f + 2.15f;
                }
            }

            Paint dotColor = paintForValue(units, true);

            // This mutates the chart's shared paint, which is left at alpha 255 afterwards
            // whatever it had before.
            dotColor.setAlpha(180);
            canvas.drawCircle(point.x, point.y, 5.0f, dotColor);

            dotColor.setAlpha(255);
            canvas.drawCircle(point.x, point.y, 3, dotColor);

            // Draw text
            if (Math.abs(point.x - previousX) > widthGraphLabel) {
                UiHelper.drawCenteredText(canvas, NumberFormatter.format(value, 1, true, new StringBuilder(), str), point.x, point.y, plotLeft, plotRight, -4f, false, labelPaint);
                previousX = point.x;
            }
        }
    }

    /**
     * Ignores the requested period and always uses period 5.
     */
    @Override
    public void setTimePeriod(int timePeriod) {
        // The argument is discarded, so every caller gets period 5.
        timePeriod = 5;
        super.setTimePeriod(timePeriod);
    }

    /**
     * Replaces the given range with a fixed range of 730.
     */
    @Override
    public void setCallback(TimeRange callback) {
        super.setCallback(new TimeRange(730));
    }

    { // Initial Block
        // Runs for both constructors, before their bodies and after super() returns.
        initPaints();
    }
}
