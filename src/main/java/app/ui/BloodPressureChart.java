/*
 * Draws a blood-pressure chart over a date range. setDateRange loads vitals entries into items and
 * sets the height of the vertical scale. initPaints picks colours and four age-based reference
 * limits. drawContent then draws axes, labels, reference bands, one bar per calendar day and a
 * line at half scale. items is written in setDateRange and read in drawContent, both under LOCK.
 * Each day's bar spans the averages of stress and sleepQuality, and the average of mood becomes a
 * point on the line drawn by drawLinePath and drawPoints.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.garrotix.R;

import app.database.CountryFormats;
import app.database.EntryStore;
import app.database.LogEntry;
import com.garrotix.activities.BaseActivity;
import app.insulin.PreferenceHelper;
import app.util.StringUtils;
import app.ui2.AppUtils;
import app.ui2.UiHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public final class BloodPressureChart extends ChartView {
    /**
     * Unit text shown in brackets after chartTitle in the rotated left-axis title.
     */
    public String unitLabel;
    public String chartTitle;
    /**
     * Age-derived cap for the left-axis labels: a label is drawn only while its value stays below
     * this.
     */
    public float maxPressure;
    /**
     * Top of the vertical scale in plotted units, at least 200, raised to the highest stress value
     * loaded by setDateRange.
     */
    public float maxValue;
    /**
     * Paint for the top cap and value of each daily bar and for point labels; initPaints only
     * configures it, so it must already be assigned.
     */
    public Paint valuePaint3;
    public Paint secondaryValuePaint;
    /**
     * The four reference limits, set by initPaints from the age preference; drawContent shades the
     * upper-to-upperMid and lowerMid-to-lower spans.
     */
    public float upperLimit;
    public float upperMidLimit;
    public float lowerMidLimit;
    public float lowerLimit;

    public BloodPressureChart(Context context, HashMap prefs) {
        super(context, prefs);
    }

    public BloodPressureChart(BaseActivity activity) {
        super(activity);
    }

    /**
     * Draws each point as a translucent radius-5 circle under an opaque radius-3 circle; values
     * must match points index by index, since value i labels point i.
     */
    @Override
    public final void drawPoints(Canvas canvas, ArrayList points, ArrayList values, boolean isLeft, Paint color) {
        int index = 0;

        Paint pt = new Paint();
        pt.setColor(color.getColor());
        pt.setAntiAlias(true);
        // Labels are drawn only when a three-digit number is narrower than 2.5 day columns, e.g.
        // with dayStep 10 the text must be under 25 px.
        boolean compact = this.valuePaint3.measureText("000") < this.dayStep * 2.5F;

        for(Iterator iterator = points.iterator(); iterator.hasNext(); ++index) {
            PointF cp = (PointF)iterator.next();
            float value = (Float)values.get(index);
            pt.setAlpha(180);
            canvas.drawCircle(cp.x, cp.y, 5.0F, pt);
            pt.setAlpha(255);
            canvas.drawCircle(cp.x, cp.y, 3.0F, pt);
            if (compact) {
                UiHelper.drawCenteredText(canvas, AppUtils.formatTrimmed(value,1), cp.x, cp.y, this.plotLeft, this.plotRight, -4.0F, false, this.valuePaint3);
            }
        }

    }

    @Override
    public final void drawContent(Canvas canvas) {
        this.accentTextPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawLine(this.plotLeft, this.plotBottom, this.plotLeft, this.plotTop, this.minorLinePaint);
        canvas.drawLine(this.plotLeft, this.plotBottom, this.plotRight, this.plotBottom, this.minorLinePaint);
        canvas.drawLine(this.plotRight, this.plotBottom + (float) smallTickHeight, this.plotRight, this.plotTop, this.minorLinePaint);
        // minValue holds the highest stress value from setDateRange, so a reading above 200
        // stretches the scale to fit it.
        this.maxValue = Math.max(200.0F, this.minValue);
        // Pixels per unit, shared by both axes: a 400 px plot over 200 units gives 2 px per unit
        // and a tick every 20 px.
        this.touchY = this.touchX = (this.plotBottom - this.plotTop) / this.maxValue;
        drawDateLabels(canvas);

        // left axis labels count 20 per 10-unit step, the pulse line is drawn at half scale
        float h;
        int leftValue = 0;
        for(h = 0.0F; h < this.maxValue * this.touchX; h += this.touchX * 10.0F) {
            float y = this.plotBottom - h;
            float yv = y - 2.0F;
            canvas.drawLine((float)(this.plotLeft - smallTickHeight), y, (float)(this.plotLeft + smallTickHeight), y, this.minorLinePaint);
            // Labels go on every second tick, at multiples of 40 below maxPressure; at age 40
            // maxPressure is 180.6, so the last label shown is 160.
            if ((float)leftValue < this.maxPressure && leftValue % 40 == 0) {
                canvas.drawText(StringUtils.concat(leftValue, ""), this.plotLeft - (float)smallTickHeight, yv + 2.0F, titleTextPaint);
            }
            leftValue += 20;
        }

        UiHelper.drawRotatedText(canvas, titleSize, (this.plotBottom - this.plotTop) / 2, this.chartTitle + " (" + this.unitLabel + ")", true, this.titleTextPaint);

        float ht;
        int rightValue = 0;
        for(h = 0.0F; h < this.maxValue * this.touchY; h += this.touchY * 10.0F) {
            ht = this.plotBottom - h;
            float yv = ht - 2.0F;
            canvas.drawLine((float)(this.plotRight - smallTickHeight), ht, (float)(this.plotRight + smallTickHeight), ht, this.minorLinePaint);
            // Right labels appear at every second tick (each multiple of 20) while below maxValue.
            if ((float)rightValue < this.maxValue && rightValue % 20 == 0) {
                canvas.drawText(StringUtils.concat(rightValue, " "), this.plotRight + (float)smallTickHeight, yv + 2.0F, rightTextPaint);
            }
            rightValue += 10;
        }

        String t1 = getContext().getResources().getString(R.string.label_systolicDBP);
        String t2 = getContext().getResources().getString(R.string.label_diastolicDBP);
        ht = rightAlignPaint.measureText(t1);
        float sw = labelPaint.measureText("/");
        float dw = rightTextPaint.measureText(t2);
        float uw = labelPaint.measureText(" (mmHg)");
        float x = StringUtils.textOffset(this.titleTextPaint, this.viewWidth, 2.0F);
        float y = (float)((this.plotBottom - this.plotTop) / 2);
        // h is half the total length of the four legend pieces, so the pieces laid end to end
        // along the rotated axis are centred on y.
        h = (ht + sw + dw + uw) / 2.0F;
        // Each piece is centred at y + h minus the lengths of the pieces before it minus half its
        // own length, so the pieces follow each other without gaps.
        UiHelper.drawRotatedText(canvas, x, y + h - ht / 2.0F, t1, true, this.rightTextPaint);
        x = StringUtils.textOffset(this.titleTextPaint, this.viewWidth, 2.0F);
        y = (float)((this.plotBottom - this.plotTop) / 2);
        UiHelper.drawRotatedText(canvas, x, y + h - ht - sw / 2.0F, "/", true, this.labelPaint);
        x = StringUtils.textOffset(this.titleTextPaint, this.viewWidth, 2.0F);
        y = (float)((this.plotBottom - this.plotTop) / 2);
        UiHelper.drawRotatedText(canvas, x, y + h - ht - sw - dw / 2.0F, t2, true, this.rightAlignPaint);
        x = StringUtils.textOffset(this.titleTextPaint, this.viewWidth, 2.0F);
        y = (float)((this.plotBottom - this.plotTop) / 2);
        UiHelper.drawRotatedText(canvas, x, y + h - ht - sw - dw - uw / 2.0F, " (mmHg)", true, this.labelPaint);
        this.accentTextPaint.setTextAlign(Paint.Align.LEFT);
        // An age of 0 shows the default-age message instead of the reference bands, age label and
        // title.
        if (PreferenceHelper.getAgeYears() == 0) {
            this.setClip(canvas);
            Paint p = new Paint(1);
            p.setColor(this.dashTextPaint.getColor());
            p.setTextSize(this.dashTextPaint.getTextSize() * 1.2F);
            String t = this.getResources().getString(R.string.label_defaultAge);
            String[] lines = t.split("\n");
            x = this.plotLeft + 10.0F;
            // ascent() is negative, so subtracting it moves the baseline down by one text height;
            // each further line goes down by that same amount.
            y = this.plotTop - p.ascent() + 4.0F;

            for(int i = 0; i < lines.length; ++i) {
                canvas.drawText(lines[i], x, y - p.ascent() * (float)i, p);
            }

            canvas.restore();
        } else {
            // Limits become screen heights with the same scale as the bars, e.g. 137 at 2 px per
            // unit sits 274 px above plotBottom.
            float alertLevel1 = this.plotBottom - this.upperLimit * this.touchY;
            float alertLevel2 = this.plotBottom - this.upperMidLimit * this.touchY;
            float alertLevel3 = this.plotBottom - this.lowerMidLimit * this.touchY;
            float alertLevel4 = this.plotBottom - this.touchY * this.lowerLimit;
            canvas.drawRect(this.plotLeft, alertLevel1, this.plotRight, alertLevel2, this.dimPaint);
            canvas.drawRect(this.plotLeft, alertLevel3, this.plotRight, alertLevel4, this.dimPaint);
            canvas.drawLine(this.plotLeft, alertLevel1, this.plotRight, alertLevel1, this.accentTextPaint);
            canvas.drawLine(this.plotLeft, alertLevel2, this.plotRight, alertLevel2, this.accentTextPaint);
            canvas.drawLine(this.plotLeft, alertLevel3, this.plotRight, alertLevel3, this.accentTextPaint);
            canvas.drawLine(this.plotLeft, alertLevel4, this.plotRight, alertLevel4, this.accentTextPaint);
            this.accentTextPaint.setAlpha(255);
            canvas.drawText(this.getContext().getString(R.string.label_age) + ": " + PreferenceHelper.getAgeYears(), this.plotLeft + (float)smallTickHeight, this.plotTop - this.accentTextPaint.ascent() + 5.0F, this.accentTextPaint);
            // Subtracting descent puts the upper and lowerMid labels above their lines;
            // subtracting ascent in the other two puts those labels below their lines, inside the
            // shaded bands.
            canvas.drawText("" + (int)this.upperLimit, this.plotLeft + (float)smallTickHeight, alertLevel1 - this.accentTextPaint.descent(), this.accentTextPaint);
            canvas.drawText("" + (int)this.upperMidLimit, this.plotLeft + (float)smallTickHeight, alertLevel2 - this.accentTextPaint.ascent(), this.accentTextPaint);
            canvas.drawText("" + (int)this.lowerMidLimit, this.plotLeft + (float)smallTickHeight, alertLevel3 - this.accentTextPaint.descent(), this.accentTextPaint);
            canvas.drawText("" + (int)this.lowerLimit, this.plotLeft + (float)smallTickHeight, alertLevel4 - this.accentTextPaint.ascent(), this.accentTextPaint);
            // Alpha goes back to 80, the value initPaints gives this paint for the band lines,
            // after the labels were drawn fully opaque.
            this.accentTextPaint.setAlpha(80);
            this.drawTitle(canvas, this.getResources().getString(R.string.label_patterns_bp));
        }

        int v = 0;

        for(h = 0.0F; h < this.maxValue * this.touchY; h += this.touchY * 10.0F) {
            ht = this.plotBottom - h;
            // Dotted grid lines fall on every multiple of 20 above the baseline, matching the
            // right-axis labels.
            if (v > 0 && v % 20 == 0) {
                canvas.drawLine(this.plotLeft + (float)smallTickHeight, ht, this.plotRight - (float)smallTickHeight, ht, this.dotPaint);
            }

            v += 10;
        }

        this.drawVerticalGrid(canvas);
        this.setClip(canvas);
        this.setClip(canvas);
        ArrayList<PointData> lineValues = new ArrayList<>();
        ArrayList<PointData> barValues = new ArrayList<>();
        Calendar stamp = Calendar.getInstance();
        Calendar stampNext = Calendar.getInstance();
        // Averages are built per calendar day: sums and counts grow for each entry and are flushed
        // into a bar and a line point when the next entry falls on another day or no entry
        // follows. Only entries that are next to each other in items join the same day.
        synchronized(LOCK) {
            float sumLevel = 0.0F;
            float sumValue = 0.0F;
            float sumBars = 0.0F;
            int countLevel = 0;
            int countValue = 0;
            int countBars = 0;

            for (int i = 0; i < this.items.size(); ++i) {
                LogEntry item = (LogEntry) this.items.get(i);

                LogEntry itemNext;
                if (i < this.items.size() - 1) {
                    itemNext = (LogEntry) this.items.get(i + 1);
                } else {
                    itemNext = null;
                }

                stamp.setTimeInMillis(AppUtils.adjustForDstNow(item.timestamp));
                if (itemNext != null) {
                    stampNext.setTimeInMillis(AppUtils.adjustForDstNow(((LogEntry) this.items.get(i + 1)).timestamp));
                }

                // Only positive values count, so zero readings do not pull an average down.
                if (item.mood > 0) {
                    sumBars += item.mood;
                    ++countBars;
                }

                if (item.stress > 0) {
                    sumLevel += (float) item.stress;
                    ++countLevel;
                }

                if (item.sleepQuality > 0) {
                    sumValue += (float) item.sleepQuality;
                    ++countValue;
                }

                // stampNext is not updated for the last item, and the null test on the next line
                // decides that case.
                boolean sameDay = stamp.get(Calendar.YEAR) == stampNext.get(Calendar.YEAR) && stamp.get(Calendar.MONTH) == stampNext.get(Calendar.MONTH) && stamp.get(Calendar.DAY_OF_MONTH) == stampNext.get(Calendar.DAY_OF_MONTH);
                if (itemNext == null || !sameDay) {
                    // Whole days between the entry and endMillis, by integer division: an entry
                    // 2.5 days before the end gives 2.
                    long days = (this.endMillis - AppUtils.adjustForDstNow(stamp.getTimeInMillis())) / 86400000L;
                    // Centres the point in its day column counted from the right: with dayStep 30
                    // and days 2 it lands 75 px left of plotRight.
                    float pointX = this.plotRight - (float) days * this.dayStep - this.dayStep / 2.0F;
                    Object cp2;
                    if (sumBars != 0.0F) {
                        float cpy2 = sumBars / (float) countBars;
                        // The mood average is plotted at half the shared scale, so 80 at 2 px per
                        // unit sits 80 px above plotBottom.
                        float ptc2 = this.plotBottom - this.touchX * cpy2 / 2.0F;
                        cp2 = new PointF(pointX, ptc2);
                        PointData pp2 = new PointData();
                        pp2.spread = cpy2;
                        pp2.control = (PointF) cp2;
                        lineValues.add(pp2);
                    }

                    // Bars are kept only for days right of plotLeft; line points are kept for all
                    // days and later clipped to the plot area.
                    if (pointX > this.plotLeft) {
                        PointF cp3;
                        // A day with no stress or sleepQuality reading gets y = 0 for that end of
                        // its bar.
                        if (sumLevel != 0.0F) {
                            cp3 = new PointF(pointX, this.plotBottom - this.touchY * (sumLevel / (float) countLevel));
                        } else {
                            cp3 = new PointF(pointX, 0.0F);
                        }

                        if (sumValue != 0.0F) {
                            cp2 = new PointF(pointX, this.plotBottom - this.touchY * (sumValue / (float) countValue));
                        } else {
                            cp2 = new PointF(pointX, 0.0F);
                        }

                        PointData pp3 = new PointData();
                        pp3.scale = sumLevel / (float) countLevel;
                        pp3.offset = sumValue / (float) countValue;
                        pp3.target = cp3;
                        pp3.end = (PointF) cp2;
                        barValues.add(pp3);
                    }

                    // Every sum and count is reset after each flush, so the next day starts from
                    // nothing.
                    sumLevel = 0.0F;
                    countLevel = 0;
                    sumValue = 0.0F;
                    countValue = 0;
                    sumBars = 0.0F;
                    countBars = 0;
                }
            }
        }

        boolean compact = this.valuePaint3.measureText("000") < this.dayStep * 2.5F;
        // Each bar is half a day column wide, dayStep/4 on either side of its centre.
        float barSize = this.dayStep / 4.0F;
        Paint bar = new Paint();
        Iterator barIterator = barValues.iterator();

        while(barIterator.hasNext()) {
            PointData bp = (PointData)barIterator.next();
            PointF bb = bp.target;
            // The colour depends on the gap between the two averages: 120 and 80 give 40, which is
            // inside 30 to 60 and takes the accent colour; 150 and 80 give 70, which takes
            // valuePaint's colour.
            float dValue = bp.scale - bp.offset;
            // Skips a day only when both bar ends sit at y = 0, as they do when neither average
            // was recorded.
            if (bb.y + bp.end.y != 0.0F) {
                if (!(dValue > 60.0F) && !(dValue < 30.0F)) {
                    bar.setColor(this.accentTextPaint.getColor());
                } else {
                    bar.setColor(this.valuePaint.getColor());
                }

                bar.setAlpha(80);
                canvas.drawRect(bb.x - barSize, bb.y, bb.x + barSize, bp.end.y, bar);
                // Two solid 5 px caps mark the ends: one below the stress end in valuePaint3 and
                // one above the sleepQuality end in secondaryValuePaint.
                canvas.drawRect(bb.x - barSize, bb.y, bb.x + barSize, bb.y + 5.0F, this.valuePaint3);
                canvas.drawRect(bp.end.x - barSize, bp.end.y - 5.0F, bp.end.x + barSize, bp.end.y, this.secondaryValuePaint);
                if (compact) {
                    String v3 = AppUtils.formatTrimmed(bp.scale,1);
                    String v4 = AppUtils.formatTrimmed(bp.offset,1);
                    UiHelper.drawCenteredText(canvas, v3, bb.x, bb.y, this.plotLeft, this.plotRight, 0.0F, false, this.valuePaint3);
                    UiHelper.drawCenteredText(canvas, v4, bp.end.x, bp.end.y, this.plotLeft, this.plotRight, 0.0F, true, this.secondaryValuePaint);
                }
            }
        }

        canvas.clipRect(this.plotLeft, this.plotTop, this.plotRight, this.plotBottom);
        ArrayList<PointF> points = new ArrayList<>();
        ArrayList<Float> values = new ArrayList<>();
        Iterator lineIterator = lineValues.iterator();

        while(lineIterator.hasNext()) {
            PointData lp = (PointData)lineIterator.next();
            // Only days with a positive mood average feed the line, keeping points and values the
            // same length and in the same order.
            if (lp.spread > 0.0F) {
                points.add(lp.control);
                values.add(lp.spread);
            }
        }

        if (points.size() > 0) {
            this.drawLinePath(canvas, points, values, true, false, this.markerPaint, this.markerPaint);
        }

        canvas.clipRect(0, 0, this.viewWidth, this.viewHeight);
        canvas.restore();
        canvas.restore();
    }

    /**
     * Sets the texts and paints and picks the four reference limits from the age preference,
     * ordered lower, lowerMid, upperMid, upper. Age 42 falls in the 40 to 44 bracket and gives 79,
     * 87, 112 and 137.
     */
    public final void initPaints() {
        this.chartTitle = this.getContext().getResources().getString(R.string.label_bpchart);
        this.unitLabel = this.getContext().getString(R.string.unit_bloodpressure);
        int cDown = androidx.core.content.ContextCompat.getColor(this.getContext(), R.color.diastolic_color);
        this.valuePaint3.setColor(cDown);
        this.valuePaint3.setTypeface(boldTypeface);
        this.valuePaint3.setTextSize(0.75F * smallTextSize);
        this.valuePaint3.setTextAlign(Paint.Align.LEFT);
        cDown = androidx.core.content.ContextCompat.getColor(this.getContext(), R.color.systolic_color);
        this.secondaryValuePaint.setColor(cDown);
        this.secondaryValuePaint.setTypeface(boldTypeface);
        this.secondaryValuePaint.setTextSize(smallTextSize * 0.75F);
        this.secondaryValuePaint.setTextAlign(Paint.Align.LEFT);
        this.titleTextPaint.setColor(this.dashTextPaint.getColor());
        this.titleTextPaint.setTextAlign(Paint.Align.RIGHT);
        this.accentTextPaint.setStrokeWidth(1.0F);
        this.accentTextPaint.setTextAlign(Paint.Align.LEFT);
        this.accentTextPaint.setAntiAlias(true);
        this.accentTextPaint.setTypeface(null);
        this.accentTextPaint.setAlpha(80);
        float age = (float) PreferenceHelper.getAgeYears();
        float[] limits;
        // Ages under 15 use the same values as 15 to 19, and the final else covers 60 to 64 and
        // every older age.
        if (age < 15.0F) {
            limits = new float[]{73.0F, 81.0F, 105.0F, 120.0F};
        } else if (age >= 15.0F && age <= 19.0F) {
            limits = new float[]{73.0F, 81.0F, 105.0F, 120.0F};
        } else if (age >= 20.0F && age <= 24.0F) {
            limits = new float[]{75.0F, 83.0F, 108.0F, 132.0F};
        } else if (age >= 25.0F && age <= 29.0F) {
            limits = new float[]{76.0F, 84.0F, 109.0F, 133.0F};
        } else if (age >= 30.0F && age <= 34.0F) {
            limits = new float[]{77.0F, 85.0F, 110.0F, 134.0F};
        } else if (age >= 35.0F && age <= 39.0F) {
            limits = new float[]{78.0F, 86.0F, 111.0F, 135.0F};
        } else if (age >= 40.0F && age <= 44.0F) {
            limits = new float[]{79.0F, 87.0F, 112.0F, 137.0F};
        } else if (age >= 45.0F && age <= 49.0F) {
            limits = new float[]{80.0F, 88.0F, 115.0F, 139.0F};
        } else if (age >= 50.0F && age <= 54.0F) {
            limits = new float[]{81.0F, 89.0F, 116.0F, 142.0F};
        } else if (age >= 55.0F && age <= 59.0F) {
            limits = new float[]{82.0F, 90.0F, 118.0F, 144.0F};
        } else if (age >= 60.0F && age <= 64.0F) {
            limits = new float[]{83.0F, 91.0F, 121.0F, 147.0F};
        } else {
            limits = new float[]{83.0F, 91.0F, 121.0F, 147.0F};
        }

        this.lowerLimit = limits[0];
        this.lowerMidLimit = limits[1];
        this.upperMidLimit = limits[2];
        this.upperLimit = limits[3];

    }

    /**
     * Always reports compact mode for this chart type.
     */
    @Override
    public final boolean isCompactMode() {
        return true;
    }

    /**
     * Reads the age preference, resets the scale and loads every vitals entry between the two
     * dates, keeping the highest stress value in minValue.
     */
    @Override
    public final void setDateRange(Date sdate, Date edate) {
        float age = (float) PreferenceHelper.getAgeYears();
        // Curve from age: age 40 gives 1.16*40 + 163 - 0.018*1600 = 180.6.
        this.maxPressure = 1.16F * age + 163.0F - 0.018F * age * age;
        // minValue starts at 0, so with no entries drawContent keeps maxValue at 200.
        this.minValue = 0.0F;
        this.startMillis = sdate.getTime();
        this.endMillis = edate.getTime();
        ArrayList<LogEntry> entries = new ArrayList<>();

        // The store is read under CountryFormats.lock, and only the final swap of items takes
        // LOCK, so drawing does not wait on the query.
        synchronized(CountryFormats.lock) {
            Cursor cursor = EntryStore.getInstance(this.getContext()).queryVitalsEntries(this.startMillis, edate.getTime());

            try {
                cursor.moveToFirst();

                // nextEntry yields entries until it returns null, which ends the loop.
                for(LogEntry entry = EntryStore.nextEntry(cursor); entry != null; entry = EntryStore.nextEntry(cursor)) {
                    entries.add(entry);
                    if ((float)entry.stress > this.minValue) {
                        this.minValue = (float)entry.stress;
                    }
                }
            } finally {
                EntryStore.closeCursor(cursor);
                // The swap sits in finally, so items is replaced with whatever was read even if
                // reading throws, and the cursor is closed first.
                synchronized(LOCK) {
                    this.items = entries;
                }
            }

        }
    }
}
