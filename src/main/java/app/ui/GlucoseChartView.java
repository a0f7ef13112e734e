/*
 * Draws a scrollable timeline chart of logged entries on a Canvas: glucose readings against
 * threshold lines, insulin dose bars, activity curves, medication stacks, illness bands and a
 * per-entry protein value. Glucose units run up the left axis and insulin units up the right.
 * onDraw paints the frame, then a time axis chosen by scale (hours, weekdays, days of month or
 * months), then both value axes, and finally calls drawDataPoints, which asks EntryStore for a
 * padded time window and plots each entry. Horizontal position comes from referenceTime,
 * scrollOffset.x and pxPerHour, so setScale, setTime, getTime, scrollContentBy and computeScroll
 * all work by rewriting that shared state and letting the next draw recompute everything. The
 * canvas save and restore calls are split between onDraw and drawDataPoints, so drawDataPoints
 * must run only after onDraw has saved.
 */
package app.ui;

import com.garrotix.R;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;
import android.widget.Scroller;

import com.garrotix.comm.dto.Medication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import app.database.EntryStore;
import app.database.InsulinActivity;
import app.database.InsulinCatalog;
import app.database.LogEntry;
import app.database.TimedValue;
import app.format.NumberFormatter;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;
import app.sync.ReportUtils;
import app.ui2.AppUtils;
import app.ui2.UiHelper;
import app.util.StringUtils;

/**
 * Time runs right to left: the plot's right edge shows referenceTime minus scrollOffset.x /
 * pxPerHour hours, and moving left goes further into the past. Heights are measured up from the
 * bottom axis and then shifted by scrollOffset.y, so every y value computed below adds
 * scrollOffset.y.
 */
public final class GlucoseChartView extends View {
    /**
     * Shared formatters that use the default locale and time zone. dateTimeFormat fills the range
     * label, and dateFormat labels the day lines on the hour axis and the Mondays on the weekday
     * axis.
     */
    public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    public static final SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEE");
    public static final SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
    public static final SimpleDateFormat monthYearFormat = new SimpleDateFormat("MMM, yyyy");
    public static final SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
    public static final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
    /**
     * Scratch rectangle that is reused between passes. onDraw first sets it to the whole canvas,
     * then drawDataPoints overwrites it with the plot area inset by tickHalfLength, so its value
     * depends on which pass ran last.
     */
    public Rect clipBounds;
    /**
     * Position of the date range label relative to the plot's top-left corner (leftMargin,
     * topMargin).
     */
    public PointF dateRangeOffset;
    public int bottomLabelOffset;
    public int monthLabelOffset;
    public Paint axisTextPaint;
    public Paint dayBandPaint;
    public Paint dayLinePaint;
    public Paint majorLinePaint;
    public Paint gridPaint;
    public Paint exerciseTextPaint;
    public Paint exerciseFillPaint;
    public Paint exerciseLabelPaint;
    public Paint exerciseLinePaint;
    public Paint insulinTextPaint;
    public Paint bolusStrokePaint;
    public Paint bolusFillPaint;
    public int leftMargin;
    public int topMargin;
    public int rightMargin;
    public int bottomMargin;
    public int labelBaselineOffset;
    public int columnSpacing;
    public int tickHalfLength;
    public int majorTickSize;
    public int dashLength;
    public int labelXShift;
    public int titleRightOffset;
    public Paint veryHighPaint;
    public Paint connectorPaint;
    public Paint girColorPaint;
    public Paint highPaint;
    public Paint lowPaint;
    public Paint veryLowPaint;
    public Paint normalPaint;
    public Paint dashedPaint;
    public Paint dashedLowPaint;
    public Paint targetRangePaint;
    public Paint valuePaint;
    public Paint lineTwoPaint;
    public Paint lowLinePaint;
    public Paint lowestTextPaint;
    public Paint lowestLinePaint;
    public Paint dateRangePaint;
    public Paint dateLabelPaint;
    public Paint markerFillPaint;
    public Paint markerTextPaint;
    public Paint markerAltFillPaint;
    public Paint markerAltTextPaint;
    public Paint hollowMarkerPaint;
    public Paint haloPaint;
    public Paint carbPaint;
    public Paint carbTextPaint;
    /**
     * Drives flings. computeScroll polls it on each frame.
     */
    public Scroller scroller;
    /**
     * Stays false until the first frame of a fling, which tells computeScroll to seed
     * lastScrollPoint from the scroller's start position.
     */
    public boolean scrollAnimating;
    /**
     * x is how far back in time the view is scrolled, in pixels, and y is the vertical pan.
     * scrollContentBy keeps x in [0, maxScrollX] and y in [0, maxScrollY].
     */
    public PointF scrollOffset;
    /**
     * Scroller position from the previous frame, so that each frame scrolls only by the
     * difference.
     */
    public PointF lastScrollPoint;
    public Paint medicationPaint;
    public Paint backgroundPaint;

    /**
     * Refreshed from getWidth and getHeight at the start of each onDraw. drawClampedText and the
     * label clamping in drawDataPoints read viewHeight.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Time shown at the right edge when scrollOffset.x is 0.
     */
    public long referenceTime;
    public InsulinCatalog graphData;
    /**
     * Zoom level from 0 to 3. It picks the axis in onDraw and the pixel rates in setScale. Writing
     * the field directly skips setScale's updates to columnSpacing and pxPerHour.
     */
    public int scale;
    public boolean showMarkers;
    public boolean showBolusGIR;
    public boolean showBasalGIR;
    public boolean showMedications;
    public boolean showExercises;
    public boolean showGlucoseValues;
    public boolean showSensorData;
    public EntryStore repository;

    /**
     * Pixel width of one axis column at each scale: one hour at scale 0 and one day at scales 1 to
     * 3.
     */
    public static int scale0Spacing = 40;
    public static int scale1Spacing = 100;
    public static int scale2Spacing = 30;
    public static int scale3Spacing = 1;

    /**
     * Derived from the column widths: 40 px per hour at scale 0, 100/24 ≈ 4.17 at scale 1, 30/24 =
     * 1.25 at scale 2 and 1/24 at scale 3. Each column therefore always spans exactly one hour or
     * one day.
     */
    public static float scale0PxPerHour = (float) scale0Spacing;
    public static float scale1PxPerHour = (float) scale1Spacing / 24;
    public static float scale2PxPerHour = (float) scale2Spacing / 24;
    public static float scale3PxPerHour = (float) scale3Spacing / 24;

    /**
     * Converts time spans into x distances. At 40 px per hour, a 90-minute gap is 60 px wide.
     */
    public float pxPerHour;
    public Resources resources;
    /**
     * Pixels per 1 mmol/L, which also serves as pixels per 10 mg/dL. With a value of 20, 7 mmol/L
     * sits 140 px above the bottom axis and 180 mg/dL sits 360 px above it.
     */
    public float unitHeight;
    /**
     * Right-axis spacing per insulin unit. Activity curves multiply their values by it directly,
     * while dose bars from pendingEvents use a tenth of it.
     */
    public float insulinPxPerUnit;
    public String insulinUnitSuffix;
    /**
     * Widths of "00.0" and "000" in valuePaint, set by setTextSize. They size the halo drawn
     * around CGM labels.
     */
    public float valueWidthMmol;
    public float valueWidthMgdl;
    /**
     * Total scrollable extent. onDraw subtracts the visible plot size from these to get maxScrollX
     * and maxScrollY.
     */
    public int contentWidth;
    public int contentHeight;
    /**
     * Recomputed on every onDraw. They go negative when the content fits inside the plot.
     */
    public int maxScrollX;
    public int maxScrollY;
    /**
     * x position of the rotated glucose axis title.
     */
    public int unitLabelX;
    /** Layout values GraphViewFragment sets from its dimensions; drawing does not read them. */
    public int cornerRadius;
    public int labelOffset;
    public int headerHeight;
    public int footerHeight;
    public float lastTouchX;
    public float lastTouchY;
    public boolean autoScroll;
    public boolean firstLayout;

    public GlucoseChartView(final Context context) {
        super(context);
    }

    /**
     * Applies a drag or fling delta. The offset is reduced by (x, y), so a positive x lowers
     * scrollOffset.x and shows later times. For example, with offset 20 and x = 50 the result is
     * -30, which is clamped to 0. The call ends with invalidate so the next onDraw repaints from
     * the new offset.
     */
    public final void scrollContentBy(int x, int y) {
        scrollOffset.offset(-x, -y);
        if (scrollOffset.y > maxScrollY) {
            scrollOffset.y = maxScrollY;
        }
        if (scrollOffset.y <= 0) {
            scrollOffset.y = 0;
        }

        if (scrollOffset.x <= 0) {
            scrollOffset.x = 0;
        }
        if (scrollOffset.x > maxScrollX) {
            scrollOffset.x = maxScrollX;
        }
        invalidate();
    }

    /**
     * Plots all entry data inside the plot area. The left parameter is used as the full view width
     * and fullHeight as the full view height. The method begins with canvas.restore(), so the
     * caller must leave an unmatched save on the stack, as onDraw does. It draws in layers:
     * threshold lines and the target band first, then per-entry connectors, dose flags, illness
     * bands and protein squares in one pass, then activity curves and dose bars, then glucose dots
     * and labels, and finally medication stacks on top.
     */
    public final void drawDataPoints(Canvas canvas, int left, int fullHeight) {
        int top = topMargin;
        int left0 = leftMargin;
        int right = left - rightMargin;
        int bottom = fullHeight - bottomMargin;
        Rect clipRect = clipBounds;
        // The clip excludes the tick marks on both side axes and below the bottom axis, so data
        // never covers them.
        clipRect.left = left0 + tickHalfLength;
        clipRect.top = top;
        clipRect.right = right - tickHalfLength;
        clipRect.bottom = bottom - tickHalfLength;
        canvas.restore();
        canvas.save();
        canvas.clipRect(clipRect);

        // Thresholds arrive in the display unit. mmol/L values are scaled by unitHeight and
        // printed with one decimal; mg/dL values are scaled by unitHeight/10 and printed
        // truncated.
        float tooHigh = PreferenceHelper.getTooHighGlucose();
        float high = PreferenceHelper.getHighGlucose();
        float low = PreferenceHelper.getLowGlucose();
        float tooLow = PreferenceHelper.getTooLowGlucose();
        float target = PreferenceHelper.getTargetGlucose();
        boolean isMmol = PreferenceHelper.getGlucoseUnit().equals("mmol/L");

        float tooHighY;
        float highY;
        float lowY;
        float tooLowY;
        float targetY;
        String tooHighLabel;
        String highLabel;
        String lowLabel;
        String tooLowLabel;
        String targetLabel;

        if (isMmol) {
            tooHighY = bottom - unitHeight * tooHigh + scrollOffset.y;
            highY = bottom - unitHeight * high + scrollOffset.y;
            lowY = bottom - unitHeight * low + scrollOffset.y;
            tooLowY = bottom - unitHeight * tooLow + scrollOffset.y;
            targetY = bottom - unitHeight * target + scrollOffset.y;
            tooHighLabel = AppUtils.formatFloat(tooHigh, true, 1);
            highLabel = AppUtils.formatFloat(high, true, 1);
            lowLabel = AppUtils.formatFloat(low, true, 1);
            tooLowLabel = AppUtils.formatFloat(tooLow, true, 1);
            targetLabel = AppUtils.formatFloat(target, true, 1);
        } else {
            // Example with unitHeight 20 and high at 180 mg/dL: 180 * 2 = 360, so highY is 360 px
            // above the bottom plus scrollOffset.y. The int cast drops fractions before the scroll
            // is added.
            tooHighY = bottom - (int) (tooHigh * (unitHeight / 10f)) + scrollOffset.y;
            highY = bottom - (int) (high * (unitHeight / 10f)) + scrollOffset.y;
            lowY = bottom - (int) (low * (unitHeight / 10f)) + scrollOffset.y;
            tooLowY = bottom - (int) (tooLow * (unitHeight / 10f)) + scrollOffset.y;
            targetY = bottom - (int) (target * (unitHeight / 10f)) + scrollOffset.y;
            tooHighLabel = "" + (int) (tooHigh);
            highLabel = "" + (int) (high);
            lowLabel = "" + (int) (low);
            tooLowLabel = "" + (int) (tooLow);
            targetLabel = "" + (int) (target);
        }

        canvas.drawText(this.getResources().getString(R.string.high_label) + ": " + tooHighLabel, 10 + left0, StringUtils.textBaseline(highPaint, tooHighY, 4), veryHighPaint);
        // The dash phase follows horizontal scroll so the dashes travel with the content. With
        // dashLength 5 and scrollOffset.x 23, the phase is -23 % 10 = -3.
        dashedPaint.setPathEffect(new DashPathEffect(new float[]{dashLength, dashLength}, -scrollOffset.x % (dashLength * 2)));
        canvas.drawLine(left0, tooHighY, right, tooHighY, dashedPaint);
        canvas.drawText(this.getResources().getString(R.string.target_max_label) + ": " + highLabel, 10 + left0, StringUtils.textBaseline(highPaint, highY, 4), highPaint);
        canvas.drawLine(left0, highY, right, highY, lineTwoPaint);
        // Low-side labels put their baseline one text height plus 4 px below the line (y minus a
        // negative ascent), so the text hangs under the line.
        canvas.drawText(this.getResources().getString(R.string.low_label) + ": " + lowLabel, 10 + left0, lowY - lowPaint.ascent() + 4, lowPaint);
        canvas.drawLine(left0, lowY, right, lowY, lowLinePaint);
        canvas.drawText(this.getResources().getString(R.string.very_low_label) + ": " + tooLowLabel, 10 + left0, tooLowY - lowPaint.ascent() + 4, veryLowPaint);
        dashedLowPaint.setPathEffect(new DashPathEffect(new float[]{dashLength, dashLength}, -scrollOffset.x % (dashLength * 2)));
        canvas.drawLine(left0, tooLowY, right, tooLowY, dashedLowPaint);
        canvas.drawText(this.getResources().getString(R.string.target_label) + ": " + targetLabel, 10 + left0, StringUtils.textBaseline(lowestTextPaint, targetY, 4), lowestTextPaint);
        canvas.drawLine(left0, targetY, right, targetY, lowestLinePaint);

        // Fills the band between the high and low lines, inset by tickHalfLength at each end so it
        // does not paint over the lines themselves.
        canvas.drawRect(left0, highY + tickHalfLength, right, lowY - tickHalfLength, targetRangePaint);

        // startTime is the time at the right edge and endTime is the time at the left edge.
        // Example: with pxPerHour 40, a scroll of 80 px and a plot width of 400 px, the right edge
        // is 2 h before referenceTime and the left edge is 10 h before that.
        long startTime = referenceTime - (long) (scrollOffset.x / pxPerHour * 3600000f);
        Date startDate = new Date(startTime);
        long endTime = startDate.getTime() - (long) ((right - left0) / pxPerHour * 3600000f);
        Date endDate = new Date(endTime);

        // The query is padded by 5 days on each side (30 at month scale), so connectors and bands
        // for entries just outside the visible window still reach the plot edges.
        int rangeInDays = scale == 3 ? 30 : 5;
        long startTimeExt = endDate.getTime() - (rangeInDays * 24L * 3600L * 1000L);
        Date extendedStart = new Date(startTimeExt);
        long endTimeExt = startDate.getTime() + (rangeInDays * 24L * 3600L * 1000L);
        Date extendedEnd = new Date(endTimeExt);

        ArrayList<GlucosePoint> pointList = new ArrayList<>();
        ArrayList<ExerciseMark> exerciseList = new ArrayList<>();

        ArrayList<LogEntry> sourceEntries = repository.getEntriesWithBasalRates(extendedStart, extendedEnd, this.graphData);
        // Pixels per mg/dL (unitHeight / 10). The mg/dL branches for glucose and for the protein
        // value both use it.
        float halfUnitHeight = unitHeight / 10f;
        float timelineScale = pxPerHour / 3600000f;
        // The calendar sets the x origin to the left-edge time. At scale 3 it moves one calendar
        // month later, matching the extra month onDraw adds when it starts the month axis.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(endDate.getTime());
        if (scale == 3) {
            cal.add(Calendar.MONTH, 1);
        }

        LogEntry previous = null;
        for (LogEntry entry : sourceEntries) {
            float insulin = entry.sensorLevel;
            // Each timestamp is DST-adjusted before the origin is subtracted. At 40 px per hour,
            // an entry 3 h after the origin lands at left0 + 120.
            float xPos = left0 + (timelineScale * (AppUtils.adjustForDstNow(entry.timestamp) - cal.getTimeInMillis()));

            // Medication entries are only collected here. They are drawn after the glucose dots so
            // their stacks sit on top, and they are skipped at month scale.
            if ((entry.medicationsJson != null) && showMedications && (scale < 3)) {
                ExerciseMark mark = new ExerciseMark();
                mark.value = xPos;
                mark.reading = entry;
                exerciseList.add(mark);
            }

            float insulinDose = entry.insulinDose;
            if ((insulinDose > 0) && showMarkers && (scale < 3)) {
                // The bar height divides the dose by entry.sensorLevel * 10. Example: dose 4,
                // insulinPxPerUnit 30 and sensorLevel 1 give 120 / 10 = 12 px.
                float insulinHeight = (insulinDose * insulinPxPerUnit) / (insulin * 10);
                float markerY = bottom - insulinHeight + scrollOffset.y;
                canvas.drawLine(xPos, bottom, xPos, markerY, connectorPaint);
                // The flag is 10/(scale+1) px long, which is 10 px at scale 0 and 5 px at scale 1.
                // The amount text is drawn only below scale 2.
                canvas.drawLine(xPos, markerY, xPos + 10f / (scale + 1f), markerY, connectorPaint);

                if (scale < 2) {
                    String insulinLabel = AppUtils.formatTrimmed(StatsEngine.convertToUnits(entry.insulinDose), 1) + insulinUnitSuffix;
                    drawClampedText(canvas, insulinLabel, xPos, markerY - 2, insulinTextPaint);
                }
            }

            // The condition reduces to showSensorData || !entry.isSensor: sensor readings appear
            // only when the toggle is on, and all other readings always appear.
            if (entry.glucose > 0 && (showSensorData || (!showSensorData && !entry.isSensor))) {
                // The first accepted reading pairs with itself, so its connector has zero length.
                // After that, previous is the last accepted reading, so readings dropped by the
                // filter do not break the line.
                if (previous == null) {
                    previous = entry;
                }

                float prevY;
                float currentY;
                // The mg/dL path converts the stored glucose with toMgDl and scales it by pixels
                // per mg/dL. The mmol path scales the stored value directly.
                if (PreferenceHelper.isGlucoseUnitMgDl()) {
                    prevY = bottom - StatsEngine.toMgDl(previous.glucose) * halfUnitHeight + scrollOffset.y;
                    currentY = bottom - StatsEngine.toMgDl(entry.glucose) * halfUnitHeight + scrollOffset.y;
                } else {
                    prevY = bottom - previous.glucose * unitHeight + scrollOffset.y;
                    currentY = bottom - entry.glucose * unitHeight + scrollOffset.y;
                }

                float prevX = left0 + (timelineScale * (AppUtils.adjustForDstNow(previous.timestamp) - cal.getTimeInMillis()));

                // Month scale shows dots only, without connectors.
                if (scale != 3) {
                    canvas.drawLine(prevX, prevY, xPos, currentY, connectorPaint);
                }

                float value = entry.glucose;
                boolean isSensor = entry.isSensor;
                // Readings whose sourceType is 9 are marked isCgm. Unless they are sensor
                // readings, they later get a halo behind their label.
                boolean cgm = entry.sourceType == 9;

                // Points are buffered here and drawn after the activity curves and dose bars, so
                // dots and labels end up above them.
                GlucosePoint point = new GlucosePoint();
                point.x = xPos;
                point.y = currentY;
                point.value = value;
                point.isSensorReading = isSensor;
                point.isCgm = cgm;
                pointList.add(point);
                previous = entry;
            }

            if (showExercises && entry.illness > 0) {
                // The label indexes illness_values by entry.illness, so illness must be a valid
                // index into that array. entry.location is printed with the minutes suffix.
                String label = "\u2661" + this.getContext().getResources().getStringArray(R.array.illness_values)[entry.illness] + " " + entry.location + " " + this.getContext().getResources().getString(R.string.minutes);
                if (entry.tags != null) {
                    label = label + " (" + entry.tags + ")";
                }
                int markerTop = topMargin;
                int markerBottom = fullHeight - bottomMargin;
                float markerHeight = UiHelper.dpToPx(getContext().getResources().getDimension(R.dimen.important_note), getContext().getResources());
                float markerStart = markerBottom - markerHeight + scrollOffset.y;
                // The band width treats entry.location as minutes: 30 at 40 px per hour gives 20
                // px. The band spans the full plot height whatever the vertical scroll, while the
                // label's start point follows scrollOffset.y.
                canvas.drawRect(xPos, markerTop, xPos + entry.location * pxPerHour / 60, markerBottom, exerciseFillPaint);
                UiHelper.drawRotatedText(canvas, xPos - exerciseTextPaint.ascent(), markerStart, label, false, exerciseLabelPaint);
            }

            float carbs = entry.protein;
            if (carbs > 0) {
                float carbY;
                if (PreferenceHelper.isKetonesMgDl()) {
                    float carbValue = entry.protein;
                    // The value is multiplied by 5.81 and rounded half up before scaling by pixels
                    // per mg/dL. For a value of 2: (int)(0.5 + 11.62) = 12, placed 12 * unitHeight
                    // / 10 px up.
                    carbY = bottom - ((int) (0.5f + 5.81f * carbValue)) * halfUnitHeight + scrollOffset.y;
                } else {
                    carbY = bottom - unitHeight * entry.protein + scrollOffset.y;
                }

                // Both paints take their color from the value through getInsulinColorResId. The
                // square is 20 px wide and drawn at alpha 200.
                carbTextPaint.setColor(androidx.core.content.ContextCompat.getColor(getContext(), ReportUtils.getInsulinColorResId(entry.protein)));
                carbPaint.setColor(androidx.core.content.ContextCompat.getColor(getContext(), ReportUtils.getInsulinColorResId(entry.protein)));
                carbPaint.setAlpha(200);
                canvas.drawRect(xPos - 10, carbY - 10, xPos + 10, carbY + 10, carbPaint);
                StringBuilder carbLabel = new StringBuilder();
                // The label reads as the value with one decimal, then " (", the score label, and
                // ")".
                NumberFormatter.format(entry.protein, 1, true, carbLabel, " (");
                canvas.drawText(carbLabel.append(PreferenceHelper.getGlucoseScoreLabel(entry.protein, true)).append(")").toString(), xPos, StringUtils.textBaseline(carbTextPaint, carbY, 10), carbTextPaint);
            }
        }

        // Activity curves and dose bars are skipped at month scale. Curves also need a scale below
        // 2 and at least one of the two GIR toggles on.
        if (scale < 3) {
            if (this.getScale() < 2 && (this.getShowBolusGIR() || this.getShowBasalGIR())) {
                for (InsulinActivity evt : (java.util.List<InsulinActivity>) graphData.mergedEvents) {
                    // Events whose DST-adjusted end falls before the left edge contribute nothing.
                    long endTimeEvt = AppUtils.adjustForDstNow(evt.startTime + evt.durationMillis);
                    if (endTimeEvt < endDate.getTime()) {
                        continue;
                    }

                    Paint paint = new Paint();
                    paint.setColor(girColorPaint.getColor());
                    paint.setAlpha(51); // 20% (255 * 0.2)
                    paint.setAntiAlias(true);

                    ArrayList<PointF> points = new ArrayList<>();
                    // The search starts a day before the left edge, so curve points just off the
                    // left side still anchor the polygon. evt.points must be sorted for
                    // binarySearch, and a negative result becomes the insertion point -index - 1.
                    int index = Collections.binarySearch(evt.points, endDate.getTime() - 86400000L);
                    if (index < 0) {
                        index = -index - 1;
                    }

                    float prevX = 0;
                    float prevY = 0;
                    long prevTime = 0;
                    boolean first = false;
                    float timelineStep = pxPerHour / 3600000f;

                    // The walk stops at the first point more than 1 h past the right edge, so each
                    // curve runs slightly beyond the view.
                    while (index < evt.points.size()) {
                        TimedValue value = (TimedValue) evt.points.get(index);
                        if (value.timeMillis > startDate.getTime() + 3600000L) {
                            break;
                        }

                        float valueAmount = value.value;
                        long timeValue = value.timeMillis;

                        // The first point fixes x relative to the left-edge time and adds a
                        // baseline vertex at the bottom. Each later point advances x by the time
                        // elapsed since the previous point.
                        if (first) {
                            float nextX = prevX + timelineStep * (timeValue - prevTime);
                            float nextY = bottom - insulinPxPerUnit * valueAmount;
                            // nextY excludes the vertical scroll, so the scroll is added inside
                            // this call. prevY already includes it.
                            canvas.drawLine(prevX, prevY, nextX, scrollOffset.y + nextY, paint);
                            prevX = nextX;
                        } else {
                            prevX = left0 + timelineStep * (timeValue - endDate.getTime());
                            points.add(new PointF((int) prevX, bottom));
                            first = true;
                        }

                        // Each vertex sits value * insulinPxPerUnit above the bottom, shifted by
                        // the scroll. Polygon vertices are truncated to whole pixels.
                        prevY = bottom - valueAmount * insulinPxPerUnit + scrollOffset.y;
                        points.add(new PointF((int) prevX, (int) prevY));
                        index++;
                        prevTime = timeValue;
                    }

                    // The closing vertex drops straight to the bottom at the last x, so the
                    // even-odd fill encloses the area under the curve.
                    points.add(new PointF((int) prevX, bottom));

                    if (points.size() != 0) {
                        Path path = new Path();
                        path.setFillType(Path.FillType.EVEN_ODD);
                        PointF p1 = points.get(0);
                        path.moveTo(p1.x, p1.y);

                        for (int i = 1; i < points.size(); i++) {
                            PointF p2 = points.get(i);
                            path.lineTo(p2.x, p2.y);
                        }

                        path.setLastPoint(((PointF) StringUtils.fromEnd(points, 1)).x, ((PointF) StringUtils.fromEnd(points, 1)).y);
                        path.close();
                        // The fill is drawn first and the stroke second, so the outline stays on
                        // top.
                        canvas.drawPath(path, bolusFillPaint);
                        canvas.drawPath(path, bolusStrokePaint);
                    }
                }
            }

            // Dose bars come from pendingEvents, which is searched with a probe whose startTime is
            // a day before the left edge. The list must be sorted in the order binarySearch uses
            // for InsulinActivity, and a negative result becomes the insertion point.
            if (this.getShowMarkers()) {
                long time = endDate.getTime() - 86400000L;
                InsulinActivity key = new InsulinActivity();
                key.points = new ArrayList<>();
                key.startTime = time;
                int start = Collections.binarySearch(graphData.pendingEvents, key);
                if (start < 0) {
                    start = -(start + 1);
                }

                float insulinHalfUnit = insulinPxPerUnit / 10f;
                for (int i = start; i < graphData.pendingEvents.size(); i++) {
                    InsulinActivity evt = (InsulinActivity) graphData.pendingEvents.get(i);
                    long timeEvt = AppUtils.adjustForDstNow(evt.startTime);
                    // The loop ends at the first event more than 3 h past the right edge, so later
                    // list positions must not hold earlier start times.
                    if (timeEvt > startDate.getTime() + 3 * 3600 * 1000L) {
                        break;
                    }

                    long diffTime = timeEvt - endDate.getTime();
                    // Events before the left edge are shifted 1 px further left.
                    float offset = diffTime < 0 ? -1 : 0;
                    float xPos = diffTime / 3600000f * pxPerHour + left0 + offset;

                    // The bar height uses a tenth of insulinPxPerUnit: an amount of 5 with 30 px
                    // per unit gives a 15 px bar.
                    float entryY = bottom - evt.amount * insulinHalfUnit + scrollOffset.y;
                    float width = 10.0f / (scale + 1);
                    // Bolus bars end at x and extend to its left, while other kinds are centered
                    // on x. The width is 10 px at scale 0, 5 px at scale 1 and about 3.33 px at
                    // scale 2.
                    float left1 = evt.isBolus ? xPos - width : xPos - width / 2;
                    float right1 = left1 + width;
                    canvas.drawRect(left1, entryY, right1, bottom, evt.kind == 1 ? markerFillPaint : markerAltFillPaint);
                    // Amount labels appear only at scale 0, with three decimals. Kind 1 selects
                    // the primary fill and text paints.
                    if (scale <= 0) {
                        String text = AppUtils.formatFloat(evt.amount, true, 3);
                        Paint colorPaint = evt.kind == 1 ? markerTextPaint : markerAltTextPaint;
                        if (evt.isBolus) {
                            drawClampedText(canvas, text, right1 - 2, entryY - 2, colorPaint);
                        } else {
                            float textWidth = markerTextPaint.measureText(text);
                            // Non-bolus labels shift by (textWidth - 10)/2 past the bar's right
                            // edge. The width is measured with markerTextPaint whichever paint
                            // draws the text.
                            drawClampedText(canvas, text, right1 + (textWidth - 10.0f) / 2, entryY - 2, colorPaint);
                        }
                    }
                }
            }
        }

        // Ascent is negative, so this lifts the halo center by half a text height relative to the
        // label baseline.
        float halfHaloHeight = haloPaint.ascent() / 2f;
        for (GlucosePoint point : pointList) {
            float value = point.value;
            float pointY = point.y;

            int tooHighY1 = veryHighPaint.getColor();
            // Smaller y means higher on screen. Thresholds are tested from the top: at or above
            // tooHighY gives the very-high color, at or above highY the high color, at or below
            // tooLowY the very-low color, at or below lowY the low color, and anything else the
            // normal color. Example: with tooHighY 50, highY 100, lowY 300 and tooLowY 350, a
            // point at y 200 gets the normal color.
            int glucoseY = pointY > tooHighY ? (pointY > highY ? (pointY < tooLowY ? (pointY < lowY ? normalPaint.getColor() : lowPaint.getColor()) : veryLowPaint.getColor()) : highPaint.getColor()) : tooHighY1;

            float pointHeight = valuePaint.descent() - valuePaint.ascent();
            String glucoseText;
            float glucoseWidth;
            if (PreferenceHelper.getGlucoseUnit().equals("mmol/L")) {
                glucoseText = AppUtils.formatFloat(AppUtils.truncateOneDecimal(value), true, 1);
                glucoseWidth = valueWidthMmol;
            } else {
                glucoseText = "" + StatsEngine.toMgDl(value);
                glucoseWidth = valueWidthMgdl;
            }

            float textWidth = valuePaint.measureText(glucoseText);
            boolean isSensor = point.isSensorReading;
            float pointX = point.x;
            // Sensor readings get a 2 px dot in the hollow marker color, and other readings a 3 px
            // dot in the range color. Either way valuePaint ends with the range color, which the
            // label then uses.
            if (isSensor) {
                valuePaint.setColor(hollowMarkerPaint.getColor());
                canvas.drawCircle(pointX, pointY, 2, valuePaint);
                valuePaint.setColor(glucoseY);
            } else {
                valuePaint.setColor(glucoseY);
                canvas.drawCircle(pointX, pointY, 3f, valuePaint);
            }

            // Month scale draws neither labels nor halos.
            if (scale != 3) {
                float labelY = pointY - 4;
                int chartTop = topMargin;
                int chartBottom = viewHeight - bottomMargin;

                // The label sits 4 px above the dot. If it would cross the plot top, it moves down
                // to just under the top.
                if (labelY - pointHeight < chartTop) {
                    labelY = chartTop - valuePaint.ascent();
                }

                // Only when not scrolled vertically, a dot below the bottom axis gets its label
                // pinned just above the axis instead of drawn off the plot.
                if (scrollOffset.y == 0) {
                    float maxY = chartBottom - tickHalfLength;
                    if (pointY > maxY) {
                        labelY = StringUtils.textBaseline(valuePaint, maxY, 4);
                    }
                }

                if (scale < 3 && point.isCgm && !isSensor) {
                    haloPaint.setColor(glucoseY);
                    haloPaint.setAlpha(50); // 20% alpha for halo
                    // The halo radius is 0.7 of the sample value width (w/2 + w/5). A width of 30
                    // gives a 21 px radius.
                    canvas.drawCircle(pointX, labelY + halfHaloHeight - 2, glucoseWidth / 2 + (glucoseWidth / 5), haloPaint);
                }

                if (showGlucoseValues) {
                    canvas.drawText(glucoseText, pointX - (textWidth / 2), labelY, valuePaint);
                }
            }
        }

        if (showMedications) {
            int chartTop = topMargin;
            int chartBottom = viewHeight - bottomMargin;
            float symbolSize = UiHelper.dpToPx(getContext().getResources().getDimension(R.dimen.important_note), getContext().getResources());
            float baseY = chartBottom - symbolSize;
            float labelHeight = exerciseTextPaint.descent() - exerciseTextPaint.ascent();
            float labelRadius = labelHeight / 2f;
            float spacing = GlucoseChartView.this.exerciseTextPaint.descent() - GlucoseChartView.this.exerciseTextPaint.ascent();
            float style = -GlucoseChartView.this.exerciseTextPaint.ascent() - spacing / 2f;

            // Each medication entry gets a full-height vertical line at its x, plus a stack of
            // icons and rotated names.
            for (ExerciseMark mark : exerciseList) {
                float x = mark.value;
                canvas.drawLine(x, chartBottom, x, chartTop, exerciseLinePaint);

                // Get medications JSON and parse
                String medsJson = mark.reading.medicationsJson;
                List<Medication> meds = Medication.parseMedications(medsJson);

                float offsetY = 0;
                float offsetX = 0;
                int column = 0;
                int index = 0;
                // At most six names are shown (index 0 to 5), and the sixth gets "..." appended.
                // After three names the column counter resets, so names four to six form a second
                // column offset by labelHeight + 2 px and restart from the base.
                for (Medication med : meds) {
                    if (index > 5) continue;
                    String name = med.getDisplayName();
                    if (index == 5) {
                        name = StringUtils.concat(name, "...");
                    }

                    if (column > 2) {
                        offsetX = labelHeight + 2;
                        offsetY = 0;
                        column = 0;
                    }

                    GlucoseChartView.this.exerciseTextPaint.setTextAlign(Paint.Align.LEFT);

                    // Each icon sits one radius plus 1 px left of the marker line. circleY climbs
                    // from baseY by offsetY and follows the vertical scroll.
                    float circleX = mark.value - labelRadius - 1 + offsetX;
                    float circleY = baseY - labelRadius - offsetY + scrollOffset.y;

                    // Draw pale background circle
                    GlucoseChartView.this.medicationPaint.setAlpha(100);
                    canvas.drawCircle(circleX, circleY, labelRadius, GlucoseChartView.this.medicationPaint);

                    // Draw stronger colored circle
                    GlucoseChartView.this.medicationPaint.setAlpha(200);
                    canvas.drawCircle(circleX, circleY, labelRadius / 2f, GlucoseChartView.this.medicationPaint);

                    GlucoseChartView.this.exerciseTextPaint.setAlpha(200);

                    float textX = circleX + style;
                    // The rotated name sits above its circle, lifted by half its measured width
                    // plus 1.5 radii.
                    float textY = circleY - (GlucoseChartView.this.exerciseTextPaint.measureText(name) / 2) - labelRadius * 1.5f;
                    UiHelper.drawRotatedText(canvas, textX, textY, name, true, GlucoseChartView.this.exerciseTextPaint);

                    // The next icon moves up by four radii plus the width of this name.
                    offsetY += (labelRadius * 4) + GlucoseChartView.this.exerciseTextPaint.measureText(name);
                    index++;
                    column++;
                }
            }
        }
    }

    /**
     * Draws the hour-scale axis: hour labels and ticks, night shading, dashed day lines with
     * dates, then the date range label. Hour labels come from the scroll alone, counting down from
     * 24 at the unscrolled right edge. Example: a 100 px scroll at 40 px per hour gives baseTime
     * 2.5, so 24 - 2 = 22, minus 1 for the fraction, making 21 the first label.
     */
    public final void drawHourAxis(Canvas canvas, int width, int height) {
        int top = topMargin;
        int left = leftMargin;
        int right = width - rightMargin;
        int bottom = height - bottomMargin;
        float baseTime = scrollOffset.x / pxPerHour;
        int baseTimeInt = (int) baseTime;
        // Shifts the grid by the scroll remainder so ticks move smoothly. A 100 px scroll with 40
        // px columns gives 20.
        int columnOffset = (int) scrollOffset.x % columnSpacing;
        int currentHour = 24 - (baseTimeInt % 24);
        currentHour -= (baseTimeInt == baseTime ? 0 : 1);
        TimeZone tz = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(referenceTime);
        // The calendar is set to referenceTime minus the whole hours scrolled, and one more hour
        // back if that instant is in daylight time. It supplies the first date label.
        calendar.add(Calendar.HOUR_OF_DAY, -baseTimeInt);
        long time0 = calendar.getTimeInMillis();
        if (tz.inDaylightTime(new Date(time0))) {
            calendar.add(Calendar.HOUR_OF_DAY, -1);
        }
        boolean isDay = true;
        Date prevDate = calendar.getTime();
        long prevTime = calendar.getTimeInMillis();
        Date startDate = new Date(prevTime);

        // Walks the columns right to left, including one extra column past the left edge so the
        // shifted positions still reach it. Positions outside the plot are skipped without
        // changing currentHour or isDay.
        for (int i = right; i > left - columnSpacing; i -= columnSpacing) {
            int x = i + columnOffset;
            if (x <= right && x >= left) {
                // Only the first visible column takes this branch, which shades both neighbours
                // for hours before 7 or after 21, and only the night-side half column at 21 and 7.
                // Later columns shade the span to their left for hours up to 7 and after 21, so
                // the shading covers 21 to 7 by the axis labels.
                if (isDay) {
                    if (currentHour == 21) {
                        canvas.drawRect(x, top, columnSpacing + x, bottom - 1, dayBandPaint);
                    }

                    if (currentHour < 7 || currentHour > 21) {
                        canvas.drawRect(x - columnSpacing, top, x + columnSpacing, bottom - 1, dayBandPaint);
                    }

                    if (currentHour == 7) {
                        canvas.drawRect(x - columnSpacing, top, x, bottom - 1, dayBandPaint);
                    }
                } else if (currentHour <= 7 || currentHour > 21) {
                    canvas.drawRect(x - columnSpacing, top, x, bottom - 1, dayBandPaint);
                }

                // Every visible column gets a label. Hours above 0 get a tick; hour 0 gets a
                // dashed full-height day line and a date label.
                canvas.drawText(StringUtils.concat(currentHour, ""), labelXShift + x, height - bottomLabelOffset, axisTextPaint);
                if (currentHour > 0) {
                    canvas.drawLine(x, bottom - tickHalfLength, x, bottom + tickHalfLength, gridPaint);
                } else {
                    // The dash phase follows vertical scroll because this line is vertical.
                    dayLinePaint.setPathEffect(new DashPathEffect(new float[]{dashLength, dashLength}, scrollOffset.y % (dashLength * 2)));
                    canvas.drawLine(x, bottom + majorTickSize, x, top, dayLinePaint);
                    canvas.drawText(dateFormat.format(prevDate), labelXShift + x, height - monthLabelOffset, dateLabelPaint);

                    // After each day line the date steps back 24 h. Near the right edge, when the
                    // start instant is in daylight time but the day before is not, it steps back
                    // 23 h instead.
                    if (Math.abs(x - right) <= columnSpacing && tz.inDaylightTime(startDate) && !tz.inDaylightTime(new Date(prevDate.getTime() - 86400000L))) {
                        prevDate = new Date(prevDate.getTime() - 82800000L);
                    } else {
                        prevDate = new Date(prevDate.getTime() - 86400000L);
                    }

                    // Resets to 24 so the decrement below makes the next column to the left read
                    // 23.
                    currentHour = 24;
                }

                currentHour--;
                isDay = false;
            }
        }

        // The range runs from the right-edge time minus the visible width in hours (DST-adjusted)
        // up to the right-edge time.
        drawDateRange(canvas, new Date(AppUtils.adjustForDstNow(startDate.getTime() - (long) ((right - left) * 3600000L / pxPerHour))), startDate);
    }

    @Override
    public final void computeScroll() {
        // The framework calls this during draws. It turns the scroller's absolute position into a
        // per-frame delta. On the first frame of a fling, lastScrollPoint is seeded with the start
        // position so the first delta is measured from there. Only x is applied. The invalidate
        // inside scrollContentBy triggers the next draw, which calls this again until the scroller
        // finishes.
        if (this.scroller.computeScrollOffset()) {
            if (!this.scrollAnimating) {
                this.lastScrollPoint.x = this.scroller.getStartX();
                this.lastScrollPoint.y = this.scroller.getStartY();
            }

            int dx = this.scroller.getCurrX() - (int) this.lastScrollPoint.x;
            this.lastScrollPoint.x = this.scroller.getCurrX();
            this.lastScrollPoint.y = this.scroller.getCurrY();
            this.scrollContentBy(dx, 0);
            this.scrollAnimating = true;
        } else {
            this.scrollAnimating = false;
        }
    }

    public final void drawDateRange(Canvas canvas, Date start, Date end) {
        float x = leftMargin + dateRangeOffset.x;
        float y = topMargin + dateRangeOffset.y;
        // Both ends are formatted with dateTimeFormat and inserted into the date_ranges string.
        String label = getResources().getString(R.string.date_ranges, dateTimeFormat.format(start), dateTimeFormat.format(end));
        canvas.drawText(label, x, y, dateRangePaint);
    }

    /**
     * Draws text at baseline y. If the text would cross the plot top, it moves down to just under
     * it; when there is no vertical scroll, it moves up so it stays above the bottom tick. The top
     * correction uses valuePaint's ascent whichever paint draws the text.
     */
    public final void drawClampedText(Canvas canvas, String text, float x, float y, Paint paint) {
        int top = topMargin;
        int bottom = viewHeight - bottomMargin;

        // Clamp label position to the top of the chart area
        if (y - (paint.descent() - paint.ascent()) < top) {
            y = topMargin - valuePaint.ascent();
        }

        float minY = StringUtils.textBaseline(paint, bottom - tickHalfLength, 2);
        if (scrollOffset.y == 0 && y > minY) {
            y = minY;
        }

        canvas.drawText(text, x, y, paint);
    }

    /**
     * Stores the toggle and clears the repository cache. Below scale 2 it also empties graphData's
     * event lists and copies both toggles into graphData so the lists are rebuilt with the new
     * flags. At higher scales only the field changes, and setScale pushes it when the scale
     * returns to 0.
     */
    public final void setShowBasalGIR(boolean show) {
        showBasalGIR = show;
        repository.resetCache();
        if (scale < 2) {
            graphData.pendingEvents.clear();
            graphData.mergedEvents.clear();
            graphData.showBolusMarkers = showBolusGIR;
            graphData.showBasalMarkers = showBasalGIR;
        }
    }

    /**
     * Works the same way as setShowBasalGIR, for the bolus toggle.
     */
    public final void setShowBolusGIR(boolean show) {
        showBolusGIR = show;
        repository.resetCache();
        if (scale < 2) {
            graphData.pendingEvents.clear();
            graphData.mergedEvents.clear();
            graphData.showBolusMarkers = showBolusGIR;
            graphData.showBasalMarkers = showBasalGIR;
        }
    }

    public int getScale() {
        return scale;
    }

    public boolean getShowBasalGIR() {
        return showBasalGIR;
    }

    public boolean getShowBolusGIR() {
        return showBolusGIR;
    }

    public boolean getShowExercises() {
        return showExercises;
    }

    public boolean getShowGlucoseValues() {
        return showGlucoseValues;
    }

    public boolean getShowMarkers() {
        return showMarkers;
    }

    public boolean getShowMedications() {
        return showMedications;
    }

    public boolean getShowSensorData() {
        return showSensorData;
    }

    /**
     * Returns the time one day before the right edge. setTime removes that day again, so a
     * setScale round trip keeps the right edge in place.
     */
    public long getTime() {
        return (referenceTime - ((long) ((3600000f * scrollOffset.x) / pxPerHour))) - 86400000L;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Dimensions are refreshed on every draw before the scroll limits are derived from them.
        viewWidth = getWidth();
        viewHeight = this.getHeight();
        int viewWidth1 = viewWidth;
        int viewHeight1 = viewHeight;

        // The scroll limits are the content extent minus the visible plot size. scrollContentBy
        // clamps against them.
        maxScrollX = contentWidth - (viewWidth1 - rightMargin - leftMargin);
        maxScrollY = contentHeight - (viewHeight1 - bottomMargin - topMargin);

        // Draw backgrounds
        int backgroundRight = 0;
        int backgroundBottom = 0;
        clipBounds.left = backgroundRight;
        clipBounds.top = backgroundBottom;
        clipBounds.right = canvas.getWidth();
        clipBounds.bottom = canvas.getHeight();
        // The background covers the whole canvas. clipBounds is reused afterwards as the
        // full-canvas clip.
        canvas.drawRect(clipBounds, backgroundPaint);


        // Draw the chart borders
        int leftPos = leftMargin;
        int bottomPos = viewHeight1 - bottomMargin;
        int topPos = topMargin;
        int rightPos = viewWidth1 - rightMargin;

        // The frame has left, bottom and right lines, with no top line.
        canvas.drawLine(leftPos, bottomPos, leftPos, topPos, gridPaint);  // left
        canvas.drawLine(leftPos, bottomPos, rightPos, bottomPos, gridPaint);  // bottom
        canvas.drawLine(rightPos, bottomPos, rightPos, topPos, gridPaint);  // right

        // Save the initial state of the canvas
        canvas.save();
        // The clip keeps axis drawing off the side ticks but lets labels extend below the plot, to
        // 10 px past the canvas bottom.
        canvas.clipRect(leftPos + tickHalfLength, 0, rightPos - tickHalfLength, canvas.getHeight() + 10);

        // Get the current scale from the chart
        int scale = getScale();
        Paint horizontalLinePaint = majorLinePaint;

        Date currentTime;

        final PointF currentScrollOffset = scrollOffset;

        Paint textPaint = axisTextPaint;

        // Depending on the scale, draw the appropriate axis and labels
        switch (scale) {
            case 3: { // Month labels
                Paint linePaint = dayLinePaint;
                int top = topPos;
                int left = leftPos;
                int right = rightPos;
                int bottom = bottomPos;
                float xPos = right;
                float hours = currentScrollOffset.x / pxPerHour;
                // currentTime is the right-edge time plus one day and serves as the end of the
                // range label.
                currentTime = new Date(referenceTime - (long) ((hours - 24) * 3600000f));
                // endX is treated as the x of monthCal's instant, so subtracting its day-of-month
                // in days lands on the month boundary. At 1/24 px per hour one day is 1 px, so a
                // date of 15 puts the boundary 15 px left of endX.
                float endX = xPos + currentScrollOffset.x;
                Calendar monthCal = Calendar.getInstance();
                monthCal.setTimeInMillis(referenceTime);
                monthCal.add(Calendar.MONTH, 1);
                while (endX > left) {
                    Date oldTime = monthCal.getTime();
                    float xMonthPos = endX - monthCal.get(Calendar.DATE) * pxPerHour * 24f;
                    // Only boundaries left of the right edge are labeled. The loop continues until
                    // endX passes the left edge.
                    if (xMonthPos < xPos) {
                        canvas.drawText(monthFormat.format(oldTime), xMonthPos + labelXShift, viewHeight1 - bottomLabelOffset, textPaint);
                        monthCal.setTime(oldTime);
                        // January boundaries get a major line and the year; other months get a
                        // small tick.
                        if (monthCal.get(Calendar.MONTH) == 0) {
                            canvas.drawLine(xMonthPos, bottom - majorTickSize, xMonthPos, bottom + majorTickSize, horizontalLinePaint);
                            canvas.drawLine(xMonthPos, bottom + majorTickSize, xMonthPos, top, linePaint);
                            canvas.drawText(yearFormat.format(oldTime), xMonthPos + labelXShift, viewHeight1 - monthLabelOffset, dateLabelPaint);
                        } else {
                            canvas.drawLine(xMonthPos, bottom - tickHalfLength, xMonthPos, bottom + tickHalfLength, gridPaint);
                        }
                    }
                    monthCal.add(Calendar.MONTH, -1);
                    // Steps back one month and moves endX by that month's length, for example 31
                    // px for a 31-day month at month scale.
                    endX -= (pxPerHour * ((oldTime.getTime() - monthCal.getTime().getTime()) / 3600000f));
                }

                long dateCorrection = (long) ((right - left) * 3600000L / pxPerHour);
                drawDateRange(canvas, new Date(currentTime.getTime() - dateCorrection), currentTime);
                break;
            }

            case 2: { // Day-of-month labels
                int top = topPos;
                int bottom = bottomPos;
                float right = rightPos;
                float left = leftPos;
                int columnOffset = (int) GlucoseChartView.this.scrollOffset.x % GlucoseChartView.this.columnSpacing;
                // One column is one day, so the scroll divided by columnSpacing is the number of
                // days scrolled back from referenceTime.
                Date result = new Date(GlucoseChartView.this.referenceTime - (long) ((GlucoseChartView.this.scrollOffset.x / GlucoseChartView.this.columnSpacing) * 8.64E7f));
                float xPos = right;
                while (xPos > left - GlucoseChartView.this.columnSpacing) {
                    float tx = xPos + columnOffset;
                    if (tx <= right && tx >= left) {
                        float timeBoundary = (right - tx + GlucoseChartView.this.scrollOffset.x) / GlucoseChartView.this.columnSpacing;
                        Calendar each = Calendar.getInstance();
                        each.setTimeInMillis(GlucoseChartView.this.referenceTime);
                        // This counts the days back for the column as (right − tx + scroll) /
                        // columnSpacing, truncated. Example: 30-px
                        // columns, no scroll, and tx 60 px left of right give 2, so the date moves
                        // back 1 day.
                        each.add(Calendar.DATE, -((int) timeBoundary) + 1);
                        Date dayDate = each.getTime();
                        canvas.drawText(dayFormat.format(dayDate), tx + GlucoseChartView.this.labelXShift, viewHeight1 - GlucoseChartView.this.bottomLabelOffset, GlucoseChartView.this.axisTextPaint);
                        if (each.get(Calendar.DATE) == 1) {
                            canvas.drawLine(tx, bottom - GlucoseChartView.this.majorTickSize, tx, bottom + GlucoseChartView.this.majorTickSize, GlucoseChartView.this.majorLinePaint);
                            canvas.drawLine(tx, bottom + GlucoseChartView.this.majorTickSize, tx, top, GlucoseChartView.this.dayLinePaint);
                            canvas.drawText(monthYearFormat.format(dayDate), tx + GlucoseChartView.this.labelXShift, viewHeight1 - GlucoseChartView.this.monthLabelOffset, GlucoseChartView.this.dateLabelPaint);
                        } else {
                            canvas.drawLine(tx, bottom - GlucoseChartView.this.tickHalfLength, tx, bottom + GlucoseChartView.this.tickHalfLength, GlucoseChartView.this.gridPaint);
                        }
                    }
                    xPos -= GlucoseChartView.this.columnSpacing;
                }
                // The range starts a day earlier than the visible width in hours alone would give.
                long dateCorrection2 = (long) ((((right - left) / GlucoseChartView.this.pxPerHour) + 24.0f) * 3600000f);
                GlucoseChartView.this.drawDateRange(canvas, new Date(result.getTime() - dateCorrection2), result);
                break;
            }

            case 1: { // Weekday labels
                int top = topPos;
                int bottom = bottomPos;
                float right = rightPos;
                float left = leftPos;
                int columnOffset = (int) GlucoseChartView.this.scrollOffset.x % GlucoseChartView.this.columnSpacing;
                Date result = new Date(GlucoseChartView.this.referenceTime - (long) ((GlucoseChartView.this.scrollOffset.x / GlucoseChartView.this.columnSpacing) * 8.64E7f));
                float xPos = right;
                boolean first = true;
                while (xPos > left - GlucoseChartView.this.columnSpacing) {
                    float tx = xPos + columnOffset;
                    if (tx <= right && tx >= left) {
                        // The night band spans 10 hours, from 3 h before the column line to 7 h
                        // after it. boxWidth is one day, which equals the 100 px column at scale
                        // 1. The first visible column also shades the next day to its right and
                        // the last one the previous day to its left, so partial days at the edges
                        // are covered.
                        float boxWidth = GlucoseChartView.scale1PxPerHour * 24f;
                        float leftX = tx - (GlucoseChartView.scale1PxPerHour * 3.0f);
                        float rightX = tx + (GlucoseChartView.scale1PxPerHour * 7.0f);
                        float sunWidth = rightX - leftX;
                        canvas.drawRect(leftX, top, rightX, bottom - 1, GlucoseChartView.this.dayBandPaint);
                        if (first) {
                            canvas.drawRect(boxWidth + leftX, top, boxWidth + leftX + sunWidth, bottom - 1, GlucoseChartView.this.dayBandPaint);
                        } else if (tx - GlucoseChartView.this.columnSpacing < left) {
                            canvas.drawRect(leftX - boxWidth, top, (leftX - boxWidth) + sunWidth, bottom - 1, GlucoseChartView.this.dayBandPaint);
                        }
                        float timeBoundary = (right - tx + GlucoseChartView.this.scrollOffset.x) / GlucoseChartView.this.columnSpacing;
                        Calendar each = Calendar.getInstance();
                        each.setTimeInMillis(GlucoseChartView.this.referenceTime);
                        each.add(Calendar.DATE, -((int) timeBoundary) + 1);
                        Date weekDate = each.getTime();
                        canvas.drawText(weekdayFormat.format(weekDate), tx + GlucoseChartView.this.labelXShift, viewHeight1 - GlucoseChartView.this.bottomLabelOffset, GlucoseChartView.this.axisTextPaint);
                        // 2 is Calendar.MONDAY, so weeks are marked on Mondays with a major line
                        // and the full date.
                        if (each.get(Calendar.DAY_OF_WEEK) == 2) {
                            canvas.drawLine(tx, bottom - GlucoseChartView.this.majorTickSize, tx, bottom + GlucoseChartView.this.majorTickSize, GlucoseChartView.this.majorLinePaint);
                            canvas.drawLine(tx, bottom + GlucoseChartView.this.majorTickSize, tx, top, GlucoseChartView.this.dayLinePaint);
                            canvas.drawText(dateFormat.format(weekDate), tx + GlucoseChartView.this.labelXShift, viewHeight1 - GlucoseChartView.this.monthLabelOffset, GlucoseChartView.this.dateLabelPaint);
                        } else {
                            canvas.drawLine(tx, bottom - GlucoseChartView.this.tickHalfLength, tx, bottom + GlucoseChartView.this.tickHalfLength, GlucoseChartView.this.gridPaint);
                        }
                        first = false;
                    }
                    xPos -= GlucoseChartView.this.columnSpacing;
                }
                long dateCorrection4 = (long) ((((right - left) / GlucoseChartView.this.pxPerHour) + 24.0f) * 3600000f);
                // Compared with the day-of-month scale, the range is moved inward by one day at
                // each end.
                GlucoseChartView.this.drawDateRange(canvas, new Date(result.getTime() - dateCorrection4 + 86400000L), new Date(result.getTime() - 86400000L));
                break;
            }

            case 0:  // Hour labels
            default:
                // Scale 0 and any value outside 1 to 3 use the hour axis.
                GlucoseChartView.this.drawHourAxis(canvas, viewWidth1, viewHeight1);
                break;
        }

        // Restore the canvas to its original state, removing any clip path that was applied
        canvas.restore();
        canvas.save();
        canvas.clipRect(clipBounds);

        String unit = PreferenceHelper.getGlucoseUnit();
        boolean mmol = unit.equals("mmol/L");

        // Left axis: glucose
        axisTextPaint.setTextAlign(Paint.Align.RIGHT);
        // Labels fall every unitHeight px from the bottom. With 20 px that gives 1.0, 2.0 and so
        // on for mmol/L (an int divided by a float prints a decimal) or 10, 20 for mg/dL. The loop
        // bound covers the whole vertical scroll range, and only rows inside the plot are drawn.
        for (int i = 0; i < bottomPos + contentHeight; i += unitHeight) {
            // Values are measured up from the bottom axis, shifted by the vertical scroll
            int y = bottomPos - i + (int) scrollOffset.y;
            boolean isY = y <= bottomPos && y >= topPos;
            if (isY) {
                int y2 = y - labelBaselineOffset;
                if (mmol) {
                    canvas.drawText(" " + i / unitHeight, leftMargin - 1, y2 + 2, axisTextPaint);
                } else {
                    canvas.drawText(" " + (int) (i / (unitHeight / 10f)), leftMargin - 1, y2 + 2, axisTextPaint);
                }
                canvas.drawLine(leftMargin - tickHalfLength, y, leftMargin + tickHalfLength, y, gridPaint);
            }
        }
        // Half the plot height, used as the y position of both rotated axis titles.
        int chartMiddle = (bottomPos - topPos) / 2;
        String glucose = getContext().getString(R.string.main_bg_label);
        UiHelper.drawRotatedText(canvas, unitLabelX, chartMiddle, StringUtils.concat(glucose, " (", unit, ")"), true, majorLinePaint);

        // Right axis: insulin
        axisTextPaint.setTextAlign(Paint.Align.LEFT);
        // The right axis gets one whole-unit label per insulinPxPerUnit px.
        for (int i = 0; i < contentHeight + bottomPos; i += insulinPxPerUnit) {
            int y = bottomPos - i + (int) scrollOffset.y;
            boolean isY = y <= bottomPos && y >= topPos;
            if (isY) {
                int y2 = y - labelBaselineOffset;
                canvas.drawText(" " + (int) (i / insulinPxPerUnit), rightPos, y2, axisTextPaint);
                canvas.drawLine(rightPos - tickHalfLength, y, rightPos + tickHalfLength, y, gridPaint);
            }
        }
        String bolus = getContext().getString(R.string.main_insulin);
        UiHelper.drawRotatedText(canvas, viewWidth1 - titleRightOffset, chartMiddle, bolus, true, majorLinePaint);

        // Data is drawn last, over the axes, using the view size refreshed above.
        drawDataPoints(canvas, viewWidth, viewHeight);
    }

    /**
     * Switches zoom level while keeping the right-edge time: it reads getTime with the old
     * pxPerHour, updates columnSpacing and pxPerHour, then setTime converts the same time at the
     * new rate. Passing the current value returns early, so caches are kept.
     */
    public void setScale(int value) {
        if (value == scale) {
            return;
        }

        long time = getTime();
        scale = value;
        repository.resetCache();
        // Above scale 0 the event lists are cleared and both marker flags in graphData are turned
        // off. At scale 0 the lists are cleared and the flags are restored from the toggles.
        if (value > 0) {
            graphData.pendingEvents.clear();
            graphData.mergedEvents.clear();
            graphData.showBolusMarkers = false;
            graphData.showBasalMarkers = false;
        } else {
            graphData.pendingEvents.clear();
            graphData.mergedEvents.clear();
            graphData.showBolusMarkers = showBolusGIR;
            graphData.showBasalMarkers = showBasalGIR;
        }
        // Values outside 0 to 3 leave columnSpacing and pxPerHour unchanged.
        switch (value) {
            case 0:
                columnSpacing = scale0Spacing;
                pxPerHour = scale0PxPerHour;
                break;
            case 1:
                columnSpacing = scale1Spacing;
                pxPerHour = scale1PxPerHour;
                break;
            case 2:
                columnSpacing = scale2Spacing;
                pxPerHour = scale2PxPerHour;
                break;
            case 3:
                columnSpacing = scale3Spacing;
                pxPerHour = scale3PxPerHour;
                break;
        }
        setTime(time);
    }

    /**
     * Multiplies each text paint's base dimension by the factor. The range label and date labels
     * use the smaller text dimensions.
     */
    public void setTextSize(float newTextSize) {
        veryHighPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.glucose_label_text) * newTextSize);
        highPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.glucose_label_text) * newTextSize);
        lowPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.glucose_label_text) * newTextSize);
        veryLowPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.glucose_label_text) * newTextSize);
        lowestTextPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.glucose_label_text) * newTextSize);
        insulinTextPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.glucose_label_text) * newTextSize);
        markerTextPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.glucose_label_text) * newTextSize);
        markerAltTextPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.glucose_label_text) * newTextSize);
        valuePaint.setTextSize(resources.getDimensionPixelSize(R.dimen.glucose_label_text) * newTextSize);
        dateRangePaint.setTextSize(resources.getDimensionPixelSize(R.dimen.small_text) * newTextSize);
        dateLabelPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.extra_small_text) * newTextSize);
        exerciseLinePaint.setTextSize(resources.getDimensionPixelSize(R.dimen.glucose_label_text) * newTextSize);
        exerciseTextPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.glucose_label_text) * newTextSize);
        exerciseLabelPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.glucose_label_text) * newTextSize);
        carbTextPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.glucose_label_text) * newTextSize);

        // Re-measured so halo sizes follow the new text size.
        valueWidthMmol = valuePaint.measureText("00.0");
        valueWidthMgdl = valuePaint.measureText("000");
    }

    /**
     * Sets scrollOffset.x from a time. Times within 5 h of referenceTime give 0, gaps between 5
     * and 24 h give diff - 5 h, and larger gaps give diff - 24 h, which undoes getTime's extra
     * day. Example: at scale 0 a scroll of 80 px at 40 px per hour makes getTime referenceTime -
     * 26 h. setScale(1) then gets diff 26 h, which gives 2 h, and 2 * 100/24 = 8.33, stored as 8
     * px.
     */
    public void setTime(long time) {
        long diff = referenceTime - time;

        if (diff < 5 * 3600000L) {
            diff = 0;
        } else {
            if (diff > 5 * 3600000L && diff < 24 * 3600000L) {
                diff = referenceTime - time - 5 * 3600000L;
            } else {
                diff = referenceTime - time - 24 * 3600000L;
            }
        }

        // The offset is truncated to whole pixels here and is not clamped; the next
        // scrollContentBy call clamps it.
        scrollOffset.x = (int) ((diff / 3600000f) * pxPerHour);
    }
}
