/*
 * Chart that plots glucose readings, daily glucose averages and ketone markers over a date range.
 * setDateRange loads entries from EntryStore into a new list and swaps it into items under
 * dataLock; drawContent reads items under the same lock, so a draw never sees a half-built list.
 * drawContent draws the axes, the y scale in mmol/L or mg/dL, the zone lines and the shaded target
 * band, and it stores the zone y positions in fields. drawPoints uses those stored positions to
 * colour each point, so its colours follow the most recent drawContent call.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.garrotix.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import app.database.CountryFormats;
import app.database.EntryStore;
import app.database.LogEntry;
import com.garrotix.activities.BaseActivity;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;
import app.sync.ReportUtils;
import app.ui2.AppUtils;
import app.ui2.UiHelper;

public final class GlucoseGraphView extends ChartView {
    public Paint pointPaint2;
    public Paint pointLabelPaint;
    public float tooHighY;
    public float highY;
    public float lowY;
    public float tooLowY;
    public float targetY;

    // Guards the loaded entries shared between loading and drawing
    public static final Object dataLock = new Object();

    public GlucoseGraphView(Context context, HashMap map) {
        super(context, map);
    }

    public GlucoseGraphView(BaseActivity activity) {
        super(activity);
    }

    @Override
    public final void setDateRange(Date start, Date end) {
        // CountryFormats.lock is held for the whole query and read. Both locks nest in a fixed
        // order here: CountryFormats.lock outside, dataLock inside.
        synchronized (CountryFormats.lock) {
            Cursor c = EntryStore.getInstance(getContext()).queryEntriesRange(start, end, PreferenceHelper.isIncludeSensorData(), true);

            // Load items
            startMillis = start.getTime();
            final ArrayList<LogEntry> temp = new ArrayList<>();
            try {
                c.moveToFirst();
                LogEntry e = EntryStore.nextEntry(c);
                while (e != null) {
                    temp.add(e);

                    // Track the highest glucose value
                    if (e.glucose > super.minValue) super.minValue = e.glucose;
                    e = EntryStore.nextEntry(c);
                }
            } finally {
                // Because this runs in finally, items is replaced even if reading fails partway.
                // In that case it holds only the entries read before the failure.
                EntryStore.closeCursor(c);

                // Replace data
                synchronized (dataLock) {
                    super.items = temp;
                }
            }
        }
    }

    @Override
    public final void drawContent(Canvas canvas) {
        final boolean mmol;

        // Draw the axis
        canvas.drawLine(plotLeft, plotBottom, plotLeft, plotTop, minorLinePaint);
        canvas.drawLine(plotLeft, plotBottom, plotRight, plotBottom, minorLinePaint);

        // Text height in units of the label step
        float pixelsPerUnit = tickPaint.descent() - tickPaint.ascent();
        // labelStep is the pixel height of one unit (1 mmol/L, or 10 mg/dL), so this gives the
        // label text height measured in units.
        pixelsPerUnit /= labelStep;

        // Get number of scale steps
        String legend = PreferenceHelper.getGlucoseUnit();
        mmol = legend.equals("mmol/L");
        int unitsPerStep = mmol ? 2 : 20;
        // Label spacing grows with text size. Example: text 30 px high with labelStep 10 gives 3,
        // and Math.round(1.5) is 2, so labels fall every 4 mmol/L or every 40 mg/dL. Small text
        // keeps factor 1.
        unitsPerStep *= Math.round(pixelsPerUnit <= 1.0F ? 1.0F : pixelsPerUnit / 2.0F);

        // Draw date labels for x axis
        drawDateLabels(canvas);

        // Draw the y axis ticks and labels
        tickPaint.setTextAlign(Paint.Align.RIGHT);
        // value is a pixel offset that moves up by labelStep each pass. The loop stops one step
        // below plotTop, and it never runs more than 2000 px beyond plotBottom.
        for (int value = 0; value < (plotBottom + 2000) && (plotBottom - value) >= (plotTop + labelStep); value += labelStep) {
            final int y = plotBottom - value;
            if (mmol) {
                float units = value / labelStep;
                // Integer division gives the whole-unit index. Every step gets a tick, but only
                // indices that are multiples of unitsPerStep get a label.
                if (((int) units) % unitsPerStep == 0) {
                    canvas.drawText(AppUtils.formatFloat(units, true, 1), plotLeft - smallTickHeight, y, tickPaint);
                }
            } else {
                // Format number with spaces
                int units = value / labelStep * 10;
                if (units % unitsPerStep == 0) {
                    final String v = units + " ";
                    canvas.drawText(v, plotLeft - smallTickHeight, y, tickPaint);
                }
            }
            canvas.drawLine(plotLeft - smallTickHeight, y, plotLeft + smallTickHeight, y, minorLinePaint);
        }

        // Draw title
        final int ymax = plotBottom - plotTop;
        UiHelper.drawRotatedText(canvas, titleSize, (ymax / 2), legend, true, titleTextPaint);

        // Draw blood glucose zones
        float tooHigh = PreferenceHelper.getTooHighGlucose();
        float high = PreferenceHelper.getHighGlucose();
        float low = PreferenceHelper.getLowGlucose();
        float tooLow = PreferenceHelper.getTooLowGlucose();
        float target = PreferenceHelper.getTargetGlucose();

        String tooHighLabel;
        String highLabel;
        String lowLabel;
        String tooLowLabel;
        String targetLabel;

        if (PreferenceHelper.getGlucoseUnit().equals("mmol/L")) {
            tooHighY = plotBottom - labelStep * tooHigh;
            highY = plotBottom - labelStep * high;
            lowY = plotBottom - labelStep * low;
            tooLowY = plotBottom - labelStep * tooLow;
            targetY = plotBottom - labelStep * target;

            tooHighLabel = AppUtils.formatFloat(tooHigh, true, 1);
            highLabel = AppUtils.formatFloat(high, true, 1);
            lowLabel = AppUtils.formatFloat(low, true, 1);
            tooLowLabel = AppUtils.formatFloat(tooLow, true, 1);
            targetLabel = AppUtils.formatFloat(target, true, 1);
        } else {
            // In mg/dL, labelStep covers 10 units, so each value is scaled by labelStep/10 to
            // share one pixel scale with mmol/L.
            tooHighY = plotBottom - labelStep / 10.0F * tooHigh;
            highY = plotBottom - labelStep / 10.0F * high;
            lowY = plotBottom - labelStep / 10.0F * low;
            tooLowY = plotBottom - labelStep / 10.0F * tooLow;
            targetY = plotBottom - labelStep / 10.0F * target;

            tooHighLabel = "" + (int) tooHigh;
            highLabel = "" + (int) high;
            lowLabel = "" + (int) low;
            tooLowLabel = "" + (int) tooLow;
            targetLabel = "" + (int) target;
        }

        // Draw lines for limits out of target range
        canvas.drawText(getResources().getString(R.string.bg_too_high) + ": " + tooHighLabel, plotLeft + 10, tooHighY - valuePaint.descent() - 4.0F, dashTextPaint);
        canvas.drawLine(plotLeft, tooHighY, plotRight, tooHighY, dashPaint);

        canvas.drawText(getResources().getString(R.string.bg_high) + ": " + highLabel, plotLeft + 10, highY - valuePaint.descent() - 4.0F, valuePaint);
        canvas.drawLine(plotLeft, highY, plotRight, highY, valuePaint);

        canvas.drawText(getResources().getString(R.string.bg_low) + ": " + lowLabel, plotLeft + 10, lowY - valueTextPaint.ascent(), valueTextPaint);
        canvas.drawLine(plotLeft, lowY, plotRight, lowY, valueTextPaint);

        canvas.drawText(getResources().getString(R.string.bg_too_low) + ": " + tooLowLabel, plotLeft + 10, tooLowY - valueTextPaint.ascent(), secondaryTextPaint);
        canvas.drawLine(plotLeft, tooLowY, plotRight, tooLowY, dashLinePaint);

        canvas.drawText(getResources().getString(R.string.target) + ": " + targetLabel, plotLeft + 10, targetY - accentTextPaint.descent() - 4.0F, accentTextPaint);
        canvas.drawLine(plotLeft, targetY, plotRight, targetY, accentTextPaint);

        // Shade the target range
        canvas.drawRect(plotLeft, highY + smallTickHeight, plotRight, lowY - smallTickHeight, selectionPaint);

        // Draw chart title
        final String chartTitle = getResources().getString(R.string.glucose);
        drawTitle(canvas, chartTitle);

        // Set clipping rect to acquire region inside axis
        setClip(canvas);

        // Point coordinates for glucose chart
        ArrayList<PointF> glucosePoints = new ArrayList<>();
        ArrayList<PointF> ketPoints = new ArrayList<>();
        ArrayList<Float> ketValues = new ArrayList<>();

        // Prepare ketones points paint
        pointPaint2.setStyle(Paint.Style.FILL);
        pointPaint2.setStrokeWidth(3.0F);

        pointPaint2.setColor(-65536);
        pointPaint2.setAlpha(200);

        pointLabelPaint.setColor(-65536);
        pointLabelPaint.setAlpha(200);
        pointLabelPaint.setTextAlign(Paint.Align.CENTER);
        pointLabelPaint.setTextSize(smallTextSize);

        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setAlpha(60);

        // One slot per day column, with 4 extra slots for period indices past dayCount.
        int days = chartData.dayCount + 4;
        float[] avg = new float[days];
        int[] avgn = new int[days];
        Arrays.fill(avg, 0.0f);
        Arrays.fill(avgn, 0);

        // Calculate glucose details
        Calendar entryDate = Calendar.getInstance();
        Calendar startDay = Calendar.getInstance();
        synchronized (dataLock) {
            for (LogEntry item : (ArrayList<LogEntry>) items) {
                // Skip empty entries
                if (item.glucose == 0 && item.ketones == 0) continue;

                // Correct the day offset around daylight saving changes
                entryDate.setTimeInMillis(AppUtils.adjustForDstNow(item.timestamp));
                startDay.setTimeInMillis(AppUtils.adjustForDst(item.timestamp, startDate.getTime()));
                final long dstShiftMillis = AppUtils.getDstShiftMillis(item.timestamp, startDate.getTime());
                final long dateDiff = startDay.getTimeInMillis() - startDate.getTime() + dstShiftMillis;
                // The day index moves by one when the DST shift puts the entry at hour 0 (positive
                // shift) or hour 23 (negative shift).
                final int dstShift = dstShiftMillis > 0L && entryDate.get(Calendar.HOUR_OF_DAY) == 0 ? 1 : (dstShiftMillis < 0L && entryDate.get(Calendar.HOUR_OF_DAY) == 23 ? -1 : 0);
                // Integer division drops the part of a day. Example: 2 days and 3 hours give
                // period 2 before dstShift is added.
                final int period = ((int) (dateDiff / 86400000L)) + dstShift;
                // dateDiff is the real elapsed time (adjustForDst takes the shift off and dateDiff
                // adds it back), so the shift is added once more to reach the wall-clock position
                // in the day columns. x is those minutes times pixelsPerMinute, moved left by one
                // dayStep.
                float x = plotLeft + (dateDiff + dstShiftMillis) * pixelsPerMinute / 60000.0F - dayStep;

                // Process glucose values
                if (item.glucose != 0) {
                    float y;
                    if (PreferenceHelper.isGlucoseUnitMgDl()) {
                        y = plotBottom - StatsEngine.toMgDl(item.glucose) * labelStep / 10.0F;
                    } else {
                        // Round glucose value to tenths in mmol/L
                        y = plotBottom - labelStep * AppUtils.truncateOneDecimal(item.glucose);
                    }

                    // Process daily avg
                    if (period >= 0) {
                        avg[period] += item.glucose;
                        avgn[period] += 1;
                    }

                    // Add glucose point
                    glucosePoints.add(new PointF(x, y));
                }

                // Process ketones coordinates
                if (item.ketones != 0) {
                    float y;
                    if (PreferenceHelper.isKetonesMgDl()) {
                        // The value is scaled by 5.81 and rounded to the nearest integer before
                        // the mg/dL pixel scale. Example: 1.0 gives (int) 6.31 = 6, so y =
                        // plotBottom - 6 * labelStep / 10.
                        y = plotBottom - (int) (item.ketones * 5.81F + 0.5F) * labelStep / 10.0F;
                    } else {
                        y = plotBottom - labelStep * item.ketones;
                    }

                    // Add ketone point
                    final PointF point = new PointF(x, y);
                    ketPoints.add(point);
                    // ketValues stays index-aligned with ketPoints because both are appended
                    // together.
                    ketValues.add(item.ketones);
                }
            }
        }

        // Draw glucose line
        int oldAlpha = shadowPaint.getAlpha();
        // The glucose line is drawn with a faint alpha of 30. Afterwards the paint's style changes
        // and its alpha is put back to the 60 set earlier.
        shadowPaint.setAlpha(30);
        drawLinePath(canvas, glucosePoints, null, true, true, shadowPaint, null);
        shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        shadowPaint.setAlpha(oldAlpha);

        // Process daily avg details
        ArrayList<Float> avgValues = new ArrayList<>();
        ArrayList<PointF> avgPoints = new ArrayList<>();
        for (int i = 0; i < days; i++) {
            // Days with no glucose readings have a zero sum and are skipped, so no division by a
            // zero count happens.
            if (avg[i] != 0) {
                // Centre of day column i, moved left by one dayStep like the points. Example: i =
                // 0 and dayStep 100 give plotLeft - 50.
                final float x = (i + 0.5f) * dayStep;
                final float avg_sgv = avg[i] / avgn[i];
                final float rounded = AppUtils.truncateOneDecimal(avg_sgv);
                float y;
                if (PreferenceHelper.isGlucoseUnitMgDl()) {
                    float sgv = StatsEngine.toMgDl(avg_sgv);
                    y = plotBottom - labelStep * sgv / 10.0F;
                    avgValues.add(sgv);
                } else {
                    // Round glucose value to tenths in mmol/L
                    y = plotBottom - labelStep * rounded;
                    avgValues.add(rounded);
                }
                avgPoints.add(new PointF(plotLeft + x - dayStep, y));
            }
        }

        // Draw daily avg details
        drawLinePath(canvas, avgPoints, null, false, false, markerPaint, null);
        markerPaint.setStrokeWidth(2.0F);
        markerPaint.setAlpha(120);
        drawLinePath(canvas, avgPoints, timePeriod == 3 ? null : avgValues, true, false, markerPaint, null);
        markerPaint.setStrokeWidth(4.0F);
        markerPaint.setAlpha(80);

        // Draw ketones points
        int i = 0;
        for (PointF p : ketPoints) {
            pointLabelPaint.setColor(androidx.core.content.ContextCompat.getColor(getContext(), ReportUtils.getKetonesColorResId(ketValues.get(i))));
            pointPaint2.setColor(androidx.core.content.ContextCompat.getColor(getContext(), ReportUtils.getKetonesColorResId(ketValues.get(i))));
            pointPaint2.setAlpha(200);
            canvas.drawRect(p.x - 5.0F, p.y - 5.0F, p.x + 5.0F, p.y + 5.0F, pointPaint2);
            // Both paints are recoloured for each point from its ketone value; the i++ here keeps
            // ketValues in step with the points.
            canvas.drawText(PreferenceHelper.getGlucoseScoreLabel(ketValues.get(i++), false), p.x, p.y - pointLabelPaint.descent() - 5.0F, pointLabelPaint);
        }

        // Draw extensions
        drawContentExt(canvas);

        // Restore layers
        canvas.restore();
    }

    @Override
    public final void drawPoints(Canvas canvas, ArrayList points, ArrayList labels, boolean compact, Paint shadowPaint) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        int i = 0;
        for (PointF p : (ArrayList<PointF>) points) {
            float glucoseValue = p.y;

            if (glucoseValue <= tooHighY) {
                paint.setColor(dashTextPaint.getColor());
            } else if (glucoseValue <= highY) {
                paint.setColor(valuePaint.getColor());
            } else if (glucoseValue >= tooLowY) {
                paint.setColor(secondaryTextPaint.getColor());
            } else if (glucoseValue >= lowY) {
                paint.setColor(valueTextPaint.getColor());
            } else {
                paint.setColor(lightPaint.getColor());
            }

            if (compact) {
                canvas.drawCircle(p.x, p.y, 3.0F, paint);
            } else {
                // Non-compact points get a 5 px halo at alpha 180 under a 3 px solid dot, with the
                // label centred 6 px above the dot.
                paint.setAlpha(180);
                canvas.drawCircle(p.x, p.y, 5.0F, paint);

                paint.setAlpha(255);
                canvas.drawCircle(p.x, p.y, 3.0F, paint);

                if (labels != null) {
                    final float g = (Float) labels.get(i);

                    final String label;
                    if (PreferenceHelper.isGlucoseUnitMgDl()) {
                        // mg/dL labels are cut to whole numbers; mmol/L labels keep one decimal.
                        label = "" + (int) g;
                    } else {
                        label = AppUtils.formatFloat(g, true, 1);
                    }

                    paint.setTextSize(smallTextSize);
                    final float x = paint.measureText(label);
                    canvas.drawText(label, p.x - x / 2.0F, p.y - 6.0F, paint);
                }
            }
            i++;
        }
    }
}
