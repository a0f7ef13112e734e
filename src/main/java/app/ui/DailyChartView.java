/*
 * Stacked bar chart of daily insulin totals over a date range. setDateRange reads insulin entries
 * from EntryStore, computeMaxValue sizes the value axis from the largest daily total, and the list
 * is published to items under LOCK. drawContent then draws the axes, a rotated legend, the grids
 * and one bar per day, stacking basal, correction and the remaining bolus. Both passes group
 * consecutive entries by calendar date, so a day's entries form one bar only when they are
 * adjacent in the list. updatePaint prepares valuePaint2 and scale, which drawContent uses for the
 * value labels.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import androidx.core.content.ContextCompat;

import app.database.CountryFormats;
import app.database.EntryStore;
import app.database.LogEntry;
import app.insulin.PreferenceHelper;
import com.garrotix.activities.BaseActivity;
import app.ui2.AppUtils;
import app.ui2.UiHelper;

import com.garrotix.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public final class DailyChartView extends ChartView {

    /**
     * Top of the value axis in insulin units, never below 100; set by setDateRange.
     */
    public float maxValue;
    /**
     * Result of dpToPx for 1, set by updatePaint and used to bound the value label size.
     */
    public float scale;

    /**
     * Paint for the total printed above each bar; configured in updatePaint.
     */
    public Paint valuePaint2;

    public DailyChartView(BaseActivity activity) {
        super(activity);
    }

    public DailyChartView(Context context, HashMap map) {
        super(context, map);
    }

    @Override
    public final void drawContent(Canvas canvas) {
        canvas.drawLine(paddingStart, plotBottom, paddingStart, plotTop, minorLinePaint);
        canvas.drawLine(paddingStart, plotBottom, plotRight, plotBottom, minorLinePaint);

        // Pixels per insulin unit: a 400 px plot with maxValue 100 gives 4, so each step of the
        // loops below moves 4 px up.
        dayWidth = (plotBottom - plotTop) / maxValue;

        drawDateLabels(canvas);

        // value axis ticks and labels
        int label = 0;
        // Steps one unit at a time from the baseline, with a tick every 5 units and a number every
        // 10; at 4 px per unit that is a tick every 20 px and a label every 40 px.
        for (float offset = 0; offset < dayWidth * maxValue; offset += dayWidth) {
            float y = plotBottom - offset;
            float textY = y - 2;

            if (label % 5 == 0) {
                canvas.drawLine(paddingStart - smallTickHeight, y, paddingStart + smallTickHeight, y, minorLinePaint);
            }

            if (label % 10 == 0) {
                canvas.drawText(String.valueOf(label) + " ", paddingStart - smallTickHeight, textY + 2, rightLabelPaint);
            }

            label++;
        }

        String bolusLabel = getContext().getResources().getString(R.string.bolus_title);
        String correctionLabel = getContext().getResources().getString(R.string.insulin_corr_title);
        String basalTitle = " (" + getContext().getResources().getString(R.string.subtitle_basal) + ")";
        String mealTitle = getContext().getResources().getString(R.string.meal_title);

        // Bolus
        float y2 = rightAlignPaint.measureText(bolusLabel) +
                labelPaint.measureText("/") * 2 +
                rightTextPaint.measureText(correctionLabel) +
                rightTextPaint.measureText(mealTitle) +
                labelPaint.measureText(basalTitle);
        // The legend runs rotated along the left edge as bolus / meal / correction (basal). y2 is
        // its total length and y1 half of it, so the whole line is centred on half the plot
        // height.
        float y1 = y2 / 2;
        float x = -titleTextPaint.ascent() + 2;
        // Each piece is placed by its centre: start at half the plot height plus y1, then subtract
        // the widths already drawn plus half its own, so the pieces follow each other without
        // gaps.
        float y = y1 + (plotBottom - plotTop) / 2 - rightAlignPaint.measureText(bolusLabel)/2;
        UiHelper.drawRotatedText(canvas, x, y, bolusLabel, true, rightAlignPaint);

        x = -titleTextPaint.ascent() + 2;
        y = (plotBottom - plotTop) / 2 + y1 - rightAlignPaint.measureText(bolusLabel) - labelPaint.measureText("/") / 2;
        UiHelper.drawRotatedText(canvas, x, y, "/", true, labelPaint);

        // Meal
        rightTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.orange));
        rightTextPaint.setAlpha(200);

        x = -titleTextPaint.ascent() + 2;
        y = (plotBottom - plotTop) / 2 + y1 - rightAlignPaint.measureText(bolusLabel) - labelPaint.measureText("/") - rightTextPaint.measureText(mealTitle) / 2;
        UiHelper.drawRotatedText(canvas, x, y, mealTitle, true, rightTextPaint);

        x = -titleTextPaint.ascent() + 2;
        y = (plotBottom - plotTop) / 2 + y1 - rightAlignPaint.measureText(bolusLabel) - labelPaint.measureText("/") - rightTextPaint.measureText(mealTitle) - labelPaint.measureText("/") / 2;
        UiHelper.drawRotatedText(canvas, x, y, "/", true, labelPaint);

        // Correction
        rightTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.red));
        rightTextPaint.setAlpha(255);

        x = -titleTextPaint.ascent() + 2;
        y = (plotBottom - plotTop) / 2 + y1 - rightAlignPaint.measureText(bolusLabel) - labelPaint.measureText("/") - rightTextPaint.measureText(mealTitle) -
                labelPaint.measureText("/") - rightTextPaint.measureText(correctionLabel) / 2;
        UiHelper.drawRotatedText(canvas, x, y, correctionLabel, true, rightTextPaint);

        // Basal insulin
        x = -titleTextPaint.ascent() + 2;
        y = (plotBottom - plotTop) / 2 + y1 - rightAlignPaint.measureText(bolusLabel) - labelPaint.measureText("/") - rightTextPaint.measureText(mealTitle) -
                labelPaint.measureText("/") - rightTextPaint.measureText(correctionLabel) - labelPaint.measureText(basalTitle) / 2;
        UiHelper.drawRotatedText(canvas, x, y, basalTitle, true, labelPaint);

        drawTitle(canvas, getResources().getString(R.string.szeri_daily));

        // add horizontal lines
        label = 0;
        for (float offset = 0; offset < dayWidth * maxValue; offset += dayWidth) {
            float lineY = plotBottom - offset;

            // Grid lines every 10 units, skipping zero where the axis already lies, inset by the
            // tick length at both ends.
            if (label > 0 && label % 10 == 0) {
                canvas.drawLine(paddingStart + smallTickHeight, lineY, plotRight - smallTickHeight, lineY, dimPaint);
            }

            label++;
        }

        drawVerticalGrid(canvas);

        ArrayList plotPoints = new ArrayList();
        ArrayList plotEntries = new ArrayList();

        Calendar cal = Calendar.getInstance();
        Calendar nextCal = Calendar.getInstance();

        // Checkpoint for test basal entries; a time of 0 means none has been seen yet in this
        // pass.
        Calendar lastTestCheckPointEnd = Calendar.getInstance();
        lastTestCheckPointEnd.setTimeInMillis(0);
        float basalH = 0;
        // Caps the span of a test basal entry at the current time.
        long now = System.currentTimeMillis();
        // Held for the whole pass so setDateRange cannot swap items during the iteration.
        synchronized (LOCK) {
            float insulin = 0;
            float correction_insulin = 0;
            for (int i = 0; i < items.size(); i++) {
                LogEntry item = (LogEntry) items.get(i);
                // The next entry decides whether the current day's totals are flushed below.
                LogEntry nextItem = (i < items.size() - 1) ? (LogEntry) items.get(i + 1) : null;
                cal = item.toCalendar();
                if (nextItem != null) {
                    nextCal = nextItem.toCalendar();
                }

                if (item.hasInsulin()) {
                    insulin += item.getTotalInsulin();

                    // correction insulin
                    float correctionTarget = 0;
                    if (item.glucose > 0) {
                        correctionTarget = PreferenceHelper.getTargetGlucoseMmol();
                        if (correctionTarget == -1) {
                            correctionTarget = 5.6f;
                        }

                        // The correction dose is the glucose excess over target divided by
                        // targetLevel. Glucose 10.6 with target 5.6 and targetLevel 2 gives 2.5
                        // units, and a stored target of -1 falls back to 5.6.
                        correctionTarget =  (item.glucose - correctionTarget) / item.targetLevel;
                    }
                    // Clamped to the range 0 through the entry's total insulin. With 2 units
                    // given, the 2.5 above counts as 2, and glucose under target adds nothing.
                    correction_insulin += Math.min(Math.max(0, correctionTarget), item.getTotalInsulin()); // limit correction insulin to total insulin
                }

                if (item.basal > 0) {
                    // Test entries multiply basal by a span in hours; other entries add their
                    // basal value as it is.
                    if (item.isTest) {
                        // The first test entry sets the checkpoint to one day after its own time.
                        if (lastTestCheckPointEnd.getTimeInMillis() == 0) {
                            lastTestCheckPointEnd.setTimeInMillis(item.timestamp);
                            lastTestCheckPointEnd.add(Calendar.DATE, 1);
                        }

                        // if same day
                        if (lastTestCheckPointEnd.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH)) {
                            // Adds basal times the checkpoint minus the entry's timestamp, in
                            // hours.
                            basalH += item.basal * ((lastTestCheckPointEnd.getTimeInMillis() - item.timestamp) / (60.0f * 60 * 1000));
                        } else {
                            // count the basal insulin for only the day it is administered
                            Calendar endOfDay = Calendar.getInstance();
                            // Otherwise the span ends at the midnight after the entry, or at now
                            // if that is earlier: an entry at 22:00 with basal 0.8 adds 0.8 × 2 =
                            // 1.6.
                            endOfDay.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                                    cal.get(Calendar.DATE), 0, 0, 0);
                            endOfDay.set(Calendar.MILLISECOND, 0);
                            endOfDay.add(Calendar.DATE, 1); // end of the day.
                            basalH += item.basal * ((Math.min(endOfDay.getTimeInMillis(), now) - item.timestamp) / (60.0f * 60 * 1000));
                        }
                    } else {
                        basalH += item.basal;
                    }
                    // Every basal entry, test or not, becomes the checkpoint for the next test
                    // entry.
                    lastTestCheckPointEnd = item.toCalendar();
                }

                // A day is flushed when there is no next entry or the next entry falls on another
                // calendar date.
                if (nextItem != null &&
                        cal.get(Calendar.YEAR) == nextCal.get(Calendar.YEAR) &&
                        cal.get(Calendar.MONTH) == nextCal.get(Calendar.MONTH) &&
                        cal.get(Calendar.DATE) == nextCal.get(Calendar.DATE)
                ) {
                    // next entry is on the same day
                } else {
                    // Whole days between startMillis and this day, by long division: a difference
                    // of 2.7 days counts as 2.
                    float diffDays = (startMillis - AppUtils.adjustForDstNow(cal.getTimeInMillis())) / 86400000L;
                    // Centre of the day's column, counted leftward from plotRight: diffDays 2 with
                    // dayStep 30 puts it 60 + 15 = 75 px left of plotRight.
                    float barX = plotRight - (diffDays * dayStep) - (dayStep / 2);
                    // Days whose centre falls at or left of the axis are not plotted, but their
                    // totals are still reset.
                    if (barX > paddingStart) {
                        // Heights in pixels. The bolus part leaves out correction, so the three
                        // parts stack up to the full total.
                        PointF bolus = new PointF(barX, insulin != 0 ? (insulin - correction_insulin) * dayWidth : 0);
                        PointF correction = new PointF(barX, insulin != 0 ? (correction_insulin) * dayWidth : 0);
                        PointF basal = new PointF(barX, basalH != 0 ? basalH * dayWidth : 0);
                        plotPoints.add(new PointF[]{bolus, correction, basal});
                        // Raw unit totals, kept parallel to plotPoints by index for the value
                        // labels.
                        plotEntries.add(new Float[]{insulin, correction_insulin, basalH});
                    }

                    insulin = 0;
                    correction_insulin = 0;
                    basalH = 0;
                }
            }
        }

        // Each bar spans barW on either side of its centre, half a day column in all.
        float barW = dayStep / 4;

        for (int i = 0; i < plotPoints.size(); i++) {
            PointF[] points = (PointF[]) plotPoints.get(i);
            Float[] entries = (Float[]) plotEntries.get(i);

            PointF mealPoint = points[0];
            float meal = entries[0];

            PointF correctionPoint = points[1];
            float correction = entries[1];

            PointF basalPoint = points[2];
            float basal = entries[2];

            // Days with nothing to draw get neither a bar nor a label.
            if (mealPoint.y + correctionPoint.y + basalPoint.y == 0) {
                continue;
            }
            // Stacked from the baseline: basal at the bottom in dotFillPaint, correction above it,
            // and the bolus part without correction on top.
            canvas.drawRect(basalPoint.x - barW, plotBottom - basalPoint.y, basalPoint.x + barW, plotBottom, dotFillPaint);

            // The colours of the legend: correction red, meal orange.
            dotPaint.setColor(ContextCompat.getColor(getContext(), R.color.red));
            dotPaint.setAlpha(255);
            canvas.drawRect(correctionPoint.x - barW, plotBottom - correctionPoint.y - basalPoint.y, correctionPoint.x + barW, plotBottom - basalPoint.y, dotPaint);

            dotPaint.setColor(ContextCompat.getColor(getContext(), R.color.orange));
            dotPaint.setAlpha(200);
            canvas.drawRect(mealPoint.x - barW, plotBottom - mealPoint.y - correctionPoint.y - basalPoint.y, mealPoint.x + barW, plotBottom - correctionPoint.y - basalPoint.y, dotPaint);

            // insulin already includes correction, so insulin plus basal equals the full stacked
            // height in units.
            String text = AppUtils.formatTrimmed(meal + basal, 1);
            // The text is at most 1.3 times barW or 18 times scale, and it is skipped when its
            // line height is 5 times scale or less.
            float textSize = Math.min(barW * 1.3f, 18 * scale);

            valuePaint2.setTextSize(textSize);
            float height = valuePaint2.descent() - valuePaint2.ascent();
            if (height > 5 * scale) {
                float textX = mealPoint.x + valuePaint2.descent();
                float textY = plotBottom - mealPoint.y - correctionPoint.y - basalPoint.y;
                // Drawn rotated, 5 px above the top of the stack.
                UiHelper.drawRotatedText(canvas, textX, textY - 5, text, false, valuePaint2);
            }
        }
    }

    @Override
    public final void setDateRange(Date from, Date to) {
        synchronized (CountryFormats.lock) {
            // Float.MIN_VALUE is the smallest positive float. It marks that no day has been seen
            // yet, and computeMaxValue checks for it.
            minValue = Float.MIN_VALUE;

            endMillis = from.getTime();
            Cursor cursor = EntryStore.getInstance(getContext()).queryInsulinEntries(from.getTime(), to.getTime());
            ArrayList list = new ArrayList();
            try {
                cursor.moveToFirst();
                LogEntry item = EntryStore.nextEntry(cursor);
                // Collects entries in query order until nextEntry returns null.
                while (item != null) {
                    list.add(item);
                    item = EntryStore.nextEntry(cursor);
                }

                computeMaxValue(list);

                // Rounds the maximum, headroom included, and keeps at least 100: a top day of 130
                // units gives 150, and a top day of 63 gives 100.
                maxValue = Math.max(100, Math.round(minValue));
            } finally {
                EntryStore.closeCursor(cursor);
                synchronized (LOCK) {
                    items = list;
                }
            }
        }
    }

    /**
     * Runs the same per-day grouping and basal rules as drawContent without splitting out
     * correction. It leaves in minValue the largest daily insulin-plus-basal total plus 20, or 100
     * when no day beat the marker.
     */
    public final void computeMaxValue(ArrayList list) {
        Calendar cal = Calendar.getInstance();
        Calendar nextCal = Calendar.getInstance();

        Calendar lastTestCheckPointEnd = Calendar.getInstance();
        lastTestCheckPointEnd.setTimeInMillis(0);
        float basalH = 0;
        long now = System.currentTimeMillis();
        synchronized (LOCK) {
            float maxInsulinLevel = 0;
            for (int i = 0; i < list.size(); i++) {
                LogEntry item = (LogEntry) list.get(i);
                LogEntry nextItem = (i < list.size() - 1) ? (LogEntry) list.get(i + 1) : null;
                cal = item.toCalendar();
                if (nextItem != null) {
                    nextCal = nextItem.toCalendar();
                }

                if (item.hasInsulin()) {
                    maxInsulinLevel += item.getTotalInsulin();
                }

                if (item.basal > 0) {
                    if (item.isTest) {
                        if (lastTestCheckPointEnd.getTimeInMillis() == 0) {
                            lastTestCheckPointEnd.setTimeInMillis(item.timestamp);
                            lastTestCheckPointEnd.add(Calendar.DATE, 1);
                        }

                        // if same day
                        if (lastTestCheckPointEnd.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH)) {
                            basalH += item.basal * ((lastTestCheckPointEnd.getTimeInMillis() - item.timestamp) / (60.0f * 60 * 1000));
                        } else {
                            // count the basal insulin for only the day it is administered
                            Calendar endOfDay = Calendar.getInstance();
                            endOfDay.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                                    cal.get(Calendar.DATE), 0, 0, 0);
                            endOfDay.set(Calendar.MILLISECOND, 0);
                            endOfDay.add(Calendar.DATE, 1); // end of the day.
                            basalH += item.basal * ((Math.min(endOfDay.getTimeInMillis(), now) - item.timestamp) / (60.0f * 60 * 1000));
                        }
                    } else {
                        basalH += item.basal;
                    }
                    lastTestCheckPointEnd = item.toCalendar();
                }

                if (nextItem != null &&
                        cal.get(Calendar.YEAR) == nextCal.get(Calendar.YEAR) &&
                        cal.get(Calendar.MONTH) == nextCal.get(Calendar.MONTH) &&
                        cal.get(Calendar.DATE) == nextCal.get(Calendar.DATE)
                ) {
                    // next entry is on the same day
                } else {
                    float value = maxInsulinLevel + basalH;
                    // A day totalling 0 never beats the Float.MIN_VALUE marker, so a range of only
                    // empty days ends at the default of 100.
                    if (value > minValue) {
                        minValue = value;
                    }
                    maxInsulinLevel = 0;
                    basalH = 0;
                }
            }
        }

        if (minValue == Float.MIN_VALUE) {
            minValue = 100; // default value when there is no data
        } else {
            // Leaves 20 units of headroom above the tallest bar.
            minValue = minValue + 20;
        }
    }

    /**
     * Sets valuePaint2 to bold, left-aligned text in the text field background colour at
     * labelTextSize, and refreshes scale; drawContent relies on both.
     */
    public final void updatePaint() {
        int colorId = ContextCompat.getColor(getContext(), R.color.text_field_background);

        valuePaint2.setColor(colorId);
        valuePaint2.setTypeface(boldTypeface);
        valuePaint2.setTextSize(labelTextSize);
        valuePaint2.setTextAlign(Paint.Align.LEFT);

        rightTextPaint.measureText("00.0");

        scale = UiHelper.dpToPx(1, getResources());
    }
}
