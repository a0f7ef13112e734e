/*
 * Plots glucose readings over the last displayInterval hours. The plot shows a shaded target band,
 * low, target and high lines labelled in the left margin, vertical time lines every two hours, a
 * sensor start line, the readings and optional calibration crosses. loadSettings must run before
 * onDraw: it sets up the paints, reads the CGM preferences, loads the sensor and stored records,
 * and seeds maxValue. On every frame, onDraw rereads the latest reading from the same preferences
 * and treats it as the newest record. It then walks from newest to oldest, mapping time to x and
 * value to y.
 */
package com.garrotix.fragments;

import androidx.core.content.ContextCompat;

import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;
import app.sync.ReportUtils;
import app.ui2.AppUtils;
import app.ui2.UiHelper;

import app.prefs.PrefsHelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.garrotix.R;
import com.garrotix.comm.dto.cgm.CGMCalibration;
import com.garrotix.comm.dto.cgm.CGMData;
import com.garrotix.comm.dto.cgm.CGMRecord;
import com.garrotix.comm.dto.cgm.CGMSensor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DashboardCGMView extends View {
    public DashboardCGMView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadSettings();
    }

    /**
     * Runs from the constructor. Calling it again reloads the settings, the records and the
     * vertical scale, then asks for a redraw.
     */
    public final void loadSettings() {

        sensor = CGMSensor.load(getContext());

        unitPx = UiHelper.dpToPx(1, getResources());
        paddingPx = UiHelper.dpToPx(5f, getResources());

        // Read colors
        int rangeColor = ContextCompat.getColor(getContext(), R.color.evaluation_STABLE);
        rangePaint.setColor(rangeColor);
        int h_color = ContextCompat.getColor(getContext(), R.color.evaluation_VERY_HIGH);
        highLinePaint.setColor(h_color);
        int t_color = ContextCompat.getColor(getContext(), R.color.target_glucose_line);
        targetLinePaint.setColor(t_color);
        int g_color = ContextCompat.getColor(getContext(), R.color.box_background);
        gridLinePaint.setColor(g_color);
        int l_color = ContextCompat.getColor(getContext(), R.color.evaluation_LOW);
        lowLinePaint.setColor(l_color);
        int axis_color = ContextCompat.getColor(getContext(), R.color.background_activity);
        axisPaint.setColor(axis_color);
        int verticalGridColor = ContextCompat.getColor(getContext(), R.color.graph_vertical_grid);
        verticalGridPaint.setColor(verticalGridColor);

        int dotFillColor = ContextCompat.getColor(getContext(), R.color.glucose_color);
        dotFillPaint.setColor(dotFillColor);

        int colorAccent = ContextCompat.getColor(getContext(), R.color.colorAccent);
        accentPaint.setColor(colorAccent);

        int text_color = ContextCompat.getColor(getContext(), R.color.text);
        textPaint.setColor(text_color);
        textPaint.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.fontNormal2));

        int now_color = ContextCompat.getColor(getContext(), R.color.evaluation_LOW);
        nowPaint.setColor(now_color);
        // An alpha of 0x46 out of 0xFF makes the sensor start line mostly transparent.
        nowPaint.setAlpha(0x46);

        nowPaint.setStrokeWidth(unitPx * 2);
        dotPaint.setStrokeWidth(unitPx);

        int calibration_color = ContextCompat.getColor(getContext(), R.color.calibration);
        calibrationPaint.setColor(calibration_color);
        calibrationPaint.setStrokeWidth(3);

        // Get data manager
        data = new CGMData(getContext());
        prefs = new PrefsHelper(getContext(), "CGM_PREFS");
        // The display window is in hours and defaults to eight when unset.
        displayInterval = ((SharedPreferences) prefs.value).getInt("CGM_PREF_DISPLAY_INTERVAL", 8);

        showCalibrated = ((SharedPreferences) prefs.value).getBoolean("CGM_PREF_SAVE_CALIBRATED_GLUCOSE", true);
        showMarkers = true;
        useCalibrated = showCalibrated;
        showCalibrationPoints = ((SharedPreferences) prefs.value).getBoolean("CGM_PREF_SHOW_CALIBRATION_POINTS", true);

        // maxValue sets the vertical scale. It is the highest non-zero reading inside the window,
        // but never below 10.
        maxValue = 10;
        records = data.getRecords();
        long now = System.currentTimeMillis();
        // The loop walks back from the end and stops at the first record older than the window, so
        // the records are taken to be in ascending time order.
        for (int i = records.length - 1; i >= 0; i--) {
            CGMRecord r = records[i];
            // Discard old values
            if (now - r.t > displayInterval * 3600000L) break;
            if (r.v != 0 && r.v > maxValue) maxValue = r.v;
        }
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        trend = prefs.getFloat("CGM_PREF_LAST_TREND");
        glucoseTime = ((SharedPreferences) prefs.value).getLong("CGM_PREF_LAST_GLUCOSE_TIME", 0);
        glucoseEstimation = prefs.getFloat("CGM_PREF_LAST_GLUCOSE_ESTIMATION");
        glucoseRawEstimation = prefs.getFloat("CGM_PREF_LAST_GLUCOSE_RAW_ESTIMATION");
        // maxValue only grows here. A new high reading widens the scale until loadSettings runs
        // again.
        maxValue = Math.max(maxValue, Math.max(glucoseRawEstimation, glucoseEstimation));

        // The left margin is four paddings wide to hold the limit labels. The plot is six paddings
        // narrower and two paddings shorter than the view.
        float padding = paddingPx * 4;
        int width = (int) (getWidth() - padding - paddingPx * 2);
        int height = (int) (getHeight() - paddingPx * 2);
        float upTarget = PreferenceHelper.getHighGlucoseMmol();
        float downTarget = PreferenceHelper.getLowGlucoseMmol();
        float maxTarget = PreferenceHelper.getTooHighGlucoseMmol();
        long moment = System.currentTimeMillis();
        float min = moment - (float) (displayInterval * 3600000L);
        // Paint it
        float xMultiplier = (float) width / (displayInterval*3600000L);
        float yMultiplier = height / Math.max(15, maxValue + 5);

        // Text
        float textHeight = textPaint.descent() - textPaint.ascent();
        float textOffset = textPaint.descent();

        float yUpTarget = height - upTarget * yMultiplier;
        float yDownTarget = height - downTarget * yMultiplier;
        float yMaxTarget = height - maxTarget * yMultiplier;

        // The limits are held in mmol/L and are converted only for the labels when mg/dL is the
        // chosen unit.
        boolean isMgDl = PreferenceHelper.isGlucoseUnitMgDl();
        String lowLabel = isMgDl ?
                AppUtils.formatTrimmed(StatsEngine.toMgDl(downTarget), 1)
                : AppUtils.formatFloat(downTarget, true, 1);
        String targetLabel = isMgDl ?
                AppUtils.formatTrimmed(StatsEngine.toMgDl(upTarget), 1)
                : AppUtils.formatFloat(upTarget, true, 1);
        String highLabel = isMgDl ?
                AppUtils.formatTrimmed(StatsEngine.toMgDl(maxTarget), 1)
                : AppUtils.formatFloat(maxTarget, true, 1);

        float l = padding;
        float r = l + width;
        canvas.drawRect(l, yUpTarget, r, yDownTarget, rangePaint);

        // Labels are right-aligned one dp left of the plot, inside the margin, and lowered by the
        // text descent.
        textPaint.setTextAlign(Paint.Align.RIGHT);
        // Draw boundary lines
        canvas.drawLine(l, yDownTarget, r, yDownTarget, lowLinePaint);
        canvas.drawText(lowLabel, padding - unitPx, yDownTarget + textOffset, textPaint);

        canvas.drawLine(l, yUpTarget, r, yUpTarget, targetLinePaint);
        canvas.drawText(targetLabel, padding - unitPx, yUpTarget + textOffset, textPaint);

        canvas.drawLine(l, yMaxTarget, r, yMaxTarget, highLinePaint);
        canvas.drawText(highLabel, padding - unitPx, yMaxTarget + textOffset, textPaint);

        // Draw vertical line and labels
        SimpleDateFormat df = new SimpleDateFormat(PreferenceHelper.getTimeFormatPattern(getContext()));

        textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("", 0, 0, textPaint);
        long t = moment;

        int i = 0;
        // Steps back from now in two-hour steps until one second before the window start. An
        // 8-hour window gives five lines, at now, now − 2 h, now − 4 h, now − 6 h and now − 8 h.
        // Every line is labelled below 24 hours, every third line is labelled at exactly 24 hours,
        // and none are labelled above that.
        while (t >= min - 1000) {
            float x = ((t - min) * xMultiplier + l);
            canvas.drawLine(x, 0, x, height, verticalGridPaint);
            if (displayInterval < 24 || (displayInterval == 24 && i % 3 == 0))
                canvas.drawText(df.format(new Date(t)), x, getHeight() - unitPx, textPaint);
            i++;
            t -= 7200000L;
        }

        // Draw sensor start time
        float x = ((sensor.startTime - min) * xMultiplier + l);

        // The clip is set after the labels so they stay visible in the margins. The start line and
        // the readings are cut to the plot plus two paddings on the right.
        clipRect.left = (int) l;
        clipRect.top = 0;
        clipRect.right = (int) ((int) l + width + paddingPx * 2);
        clipRect.bottom = height;
        canvas.clipRect(clipRect);

        // No start line is drawn when the sensor state is 7.
        if (sensor.state != 7) {
            canvas.drawLine(x, 0, x, height, nowPaint);
        }

        long lt = Long.MAX_VALUE;
        float y = 0, lx = 0, y2 = 0, lx2 = 0;

        // Index records.length stands for the latest reading taken from preferences, which is
        // drawn first. The lower indexes walk the stored records from newest to oldest.
        for (int i2 = records.length; i2 >= 0; i2--) {
            CGMRecord record = i2 == records.length ?
                    new CGMRecord(glucoseTime, glucoseRawEstimation, glucoseEstimation, trend) : records[i2];

            // Discard old values
            if (moment - record.t > Math.max(26, displayInterval) * 3600000L) {
                // The cutoff is at least 26 hours even for shorter windows. Points left of the
                // plot are removed by the clip.
                break;
            }
            // Too near in the past to draw
            if (lt - record.t < 1000 * 60 * 5L) {
                // lt starts at Long.MAX_VALUE, so the first record always passes. After that, any
                // record within five minutes of the last drawn one is skipped, which also drops
                // stored readings close to the live one.
                continue;
            }
            // Mark sensor start
            boolean startup = record.t >= sensor.startTime && record.t <= sensor.startTime + 3600000L;
            // Do not connect across gaps, missing values or the sensor start
            if (record.v < 1 || (lt - record.t > 1000 * 60L * 30L) || startup) {
                // Zeroed coordinates mean there is no previous point. A gap over 30 minutes, a
                // missing value or the first hour after sensor start therefore breaks the line.
                // After a plain gap the point is still drawn, just unconnected.
                y = 0;
                lx = 0;
                y2 = 0;
                lx2 = 0;
                // Skip missing values and the sensor start
                if (record.v < 1 || startup) {
                    continue;
                }
            }

            float v = record.v;

            float my = height - v * yMultiplier;
            float x2 = ((record.t - min) * xMultiplier + l);

            // y3 is the record's calibrated value when it has one, and otherwise its raw value.
            float y3 = record.c != null ? record.c : v;
            float my2 = height - y3 * yMultiplier;

            // The dot color follows the glucose range of the calibrated value when that is enabled
            // and positive, and of the raw value otherwise.
            if (useCalibrated && y3 > 0)
                dotPaint.setColor(ContextCompat.getColor(getContext(), ReportUtils.getGlucoseColorResIdMmol(y3)));
            else {
                int color = ReportUtils.getGlucoseColorResIdMmol(record.v);
                dotPaint.setColor(ContextCompat.getColor(getContext(), color));
            }
            boolean connect_dots = i2 != records.length;

            // Draw dot
            dotFillPaint.setStyle(Paint.Style.FILL);
            dotFillPaint.setStrokeWidth(unitPx);
            dotPaint.setStyle(Paint.Style.FILL);
            dotPaint.setStrokeWidth(unitPx);

            // When the calibrated series is shown, raw dots use the plain glucose color and the
            // range colors go to the calibrated dots.
            canvas.drawCircle(x2, my, unitPx * 0.5f, showCalibrated ? dotFillPaint : dotPaint);
            // Connect with previous
            if (connect_dots && (x2 > 0 && my > 0) && y > 0) {
                dotFillPaint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(x2, my, lx, y, showCalibrated ? dotFillPaint : dotPaint);
            }

            // Calibrated
            if (showCalibrated && y3 > 1) {
                dotPaint.setStyle(Paint.Style.FILL);
                dotPaint.setStrokeWidth(unitPx * 2);
                canvas.drawCircle(x2, my2, unitPx, dotPaint);
                // Connect with previous
                if (connect_dots && (x2 > 0 && my2 > 0) && y2 > 0) {
                    dotPaint.setStyle(Paint.Style.STROKE);
                    canvas.drawLine(x2, my2, lx2, y2, dotPaint);
                }
            }

            // The style and width are reset after the stroke changes above, so each record starts
            // with a filled one-dp paint.
            dotPaint.setStyle(Paint.Style.FILL);
            dotPaint.setStrokeWidth(unitPx);

            if (i2 == records.length) {
                // A live reading older than five minutes gets a vertical line and its time,
                // right-aligned at the top. textPaint stays right-aligned for the rest of this
                // frame.
                if (moment - record.t > 5 * 60 * 1000) {
                    canvas.drawLine(x2, 0, x2, height, textPaint);

                    textPaint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(df.format(new Date(record.t)), x2 - unitPx, textHeight + unitPx, textPaint);

                }

                // Draw latest value
                canvas.drawCircle(x2, my, unitPx * 0.5f, showCalibrated ? dotFillPaint : dotPaint);
                if(useCalibrated && y3 > 1) canvas.drawCircle(x2, my2, unitPx, dotPaint);

                // Add marker
                dotPaint.setStyle(Paint.Style.STROKE);
                dotPaint.setStrokeWidth(unitPx);
                // A three-dp ring marks the latest point. It goes around the calibrated dot when
                // both calibrated flags are on and y3 is positive, and otherwise around the raw
                // dot when markers are on.
                if(showCalibrated && useCalibrated && y3 > 0){
                    canvas.drawCircle(x2, my2, unitPx * 3, dotPaint);
                }else if(!showCalibrated && showMarkers){
                    canvas.drawCircle(x2, my, unitPx * 3, dotPaint);
                }
            }

            // This point is stored so the next, older record can be joined to it.
            y = my;
            lx = x2;
            y2 = y3 > 0 ? my2 : 0;
            lx2 = x2;
            lt = record.t;
        }

        // List calibration points
        if (!showCalibrationPoints){
            return;
        }

        List<CGMCalibration.CalibrationPoint> calibrationPoints = CGMCalibration.getCalibrationPoints(getContext());
        if (calibrationPoints.size() == 0){
            return;
        }

        for (CGMCalibration.CalibrationPoint calibrationPoint : calibrationPoints) {
            float cx, cy;

            cx = ((calibrationPoint.t - min) * xMultiplier + l);
            // The crosses are 30 px wide and not scaled by density. A point whose cross would
            // reach past the left edge of the plot is skipped.
            if (cx < l + 15 + 1) {
                // Discard those outside the visible zone
                continue;
            }
            cy = height - calibrationPoint.g * yMultiplier;

            canvas.drawLine(cx - 15, cy, cx + 15, cy, calibrationPaint);
            canvas.drawLine(cx, cy - 15, cx, cy + 15, calibrationPaint);

        }
    }

    public final Paint highLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint targetLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint gridLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint lowLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint verticalGridPaint = new Paint();
    public final Paint calibrationPaint = new Paint();
    public final Paint dotFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint accentPaint = new Paint();
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint rangePaint = new Paint();
    public final Paint nowPaint = new Paint();
    public float unitPx = 1f; // 1 dp in pixels
    public float paddingPx = 5f;
    public PrefsHelper prefs;
    public CGMData data;
    public CGMSensor sensor;
    /**
     * The stored readings are read once in loadSettings, with the newest taken to be last.
     */
    public CGMRecord[] records;

    public float trend;
    public long glucoseTime;
    public float glucoseEstimation;
    public float glucoseRawEstimation;

    public float maxValue;
    public boolean showCalibrated, useCalibrated, showMarkers;
    public boolean showCalibrationPoints;

    /**
     * The width of the plotted window, in hours.
     */
    public int displayInterval;
    public final Rect clipRect = new Rect(0, 0, 0, 0);
}
