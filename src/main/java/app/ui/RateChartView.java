/*
 * Draws logged weights over a date range on a canvas, against the frame, labels and paints of
 * ChartView. setDateRange loads the weight entries under the database lock, publishes them to
 * items and stores the largest weight in the field minValue, which drawContent uses as the
 * vertical scale. drawContent draws the frame, a labelled value axis and the titles. It then draws
 * either BMI-based weight bands or a message when those bands cannot be computed. Last it plots
 * the points, joined by lines and labelled with their values. Both drawContent's read of items and
 * setDateRange's replacement of it hold ChartView.LOCK.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import app.database.DatabaseLock;
import app.database.EntryStore;
import app.database.LogEntry;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;
import com.garrotix.activities.BaseActivity;
import app.ui2.AppUtils;
import app.ui2.UiHelper;
import app.util.StringUtils;

import com.garrotix.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Weight Chart.
 */
public final class RateChartView extends ChartView {

	public RateChartView(Context context, HashMap params) {
		super(context, params);
	}

	/**
	 * The draw order is frame, axis labels, titles, BMI bands or message, grid, then clipped data
	 * points; the clip/restore calls must stay paired in this order.
	 */
	@Override
	public final void drawContent(Canvas canvas) {
		// draw the plot frame
		canvas.drawLine(plotLeft, plotBottom, plotLeft, plotTop, minorLinePaint);
		canvas.drawLine(plotLeft, plotBottom, plotRight, plotBottom, minorLinePaint);

		// left unit label
		String unitLabel = getContext().getString(R.string.label_bmi) + " (" + PreferenceHelper.getWeightUnit() + ")";
		boolean isMetric = PreferenceHelper.isUnitsMetric();

		// This local minValue hides the field of the same name. The field, set in setDateRange to
		// the largest weight, is read one line below as this.minValue.
		float minValue = PreferenceHelper.calculateBmi(30, false) + 20;
		float maxValue = this.minValue + 10;
		// For non-metric units, both values are divided by the kilograms-per-pound factor so they
		// are in pounds.
		if (!isMetric) {
		StatsEngine statsEngine = StatsEngine.instance;
		minValue /= 0.45359236F;
		maxValue /= 0.45359236F;
		}

		// Draw labels
		int plotHeight = plotBottom - plotTop;
		// labelStep is the pixel height of 10 weight units. Example: plot height 400 and a scale
		// of 100 give 4000 / 100 = 40 pixels per 10 units.
		labelStep = (plotHeight * 10) / (int) Math.max(minValue, Math.round(maxValue));
		float labelHeight = rightLabelPaint.descent() - rightLabelPaint.ascent();
		// Integer division can give 0 when the scale exceeds ten times the plot height. The step
		// is forced to at least 1 so the loop below still advances.
		labelStep = Math.max(1, labelStep);
		drawDateLabels(canvas);

		int label = 0;
		tickPaint.setTextAlign(Paint.Align.RIGHT);

		int lastY = -1;
		// The loop walks up from the bottom one step at a time while the label climbs by 10. It
		// stops once y comes within one step of the top.
		for (int offset = 0; offset < plotBottom + 2000; offset += labelStep) {
			int y = plotBottom - offset;
			if (y < plotTop + labelStep) break;

			// Ensure we dont display two labels too close to each other
			int yPos = y - 2;
			int diff = Math.abs(yPos - lastY);
			// Metric axes try a label at every multiple of 10; other axes only at multiples of 20.
			if (isMetric || (label % 20 == 0)) {
				// A label is skipped when it would sit less than one text height from the last
				// label drawn.
				if (lastY == -1 || !(diff < labelHeight)) {

					String labelStr = StringUtils.concat(label, " ");
					// draw value label
					canvas.drawText(labelStr, plotLeft - smallTickHeight, y, tickPaint);
					// draw scale tick mark
					canvas.drawLine(plotLeft - smallTickHeight, y, plotLeft + smallTickHeight, y, minorLinePaint);
					// draw horizontal grid line
					canvas.drawLine(plotLeft + smallTickHeight,
						y,
						plotRight - smallTickHeight,
						y,
						dimPaint);

					lastY = yPos;
				}
			}
			label += 10;
		}

		Paint leftTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		leftTitlePaint.setColor(dashTextPaint.getColor());
		leftTitlePaint.setTextSize(dashTextPaint.getTextSize());
		// The unit title is drawn rotated at the left edge, centred on half the plot height.
		UiHelper.drawRotatedText(canvas, titleSize, plotHeight / 2, unitLabel, true, leftTitlePaint);

		// Chart Title
		drawTitle(canvas, getResources().getString(R.string.heading_chart_rate));

		// A BMI-30 weight of 0 is taken to mean the bands cannot be computed, so the message below
		// is shown in their place.
		float maxBmi = PreferenceHelper.calculateBmi(30, true);
		if (maxBmi == 0) {
			// Set clipping rect so that text fits into available surface
			setClip(canvas);
			Paint dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			dashPaint.setColor(dashTextPaint.getColor());
			dashPaint.setTextSize(dashTextPaint.getTextSize() * 1.2f);
			String cannotCalculateBmi = getResources().getString(R.string.chart_cannot_calculate_bmi);
			float txtX = plotLeft + 10;
			float txtY = plotTop - dashPaint.ascent();
			float dltaY = dashPaint.descent() - dashPaint.ascent() + txtY + 4;
			String[] lines = cannotCalculateBmi.split("\n");
			for (int i = 0; i < lines.length; i++) {
				// Each line of the message sits one ascent lower than the one before, starting
				// just under the plot top.
				canvas.drawText(lines[i], txtX, dltaY - dashPaint.ascent() * i, dashPaint);
			}
			canvas.restore();
		} else {
			// draw BMI scale
			float focalZone = PreferenceHelper.calculateBmi(25, true);
			float idealWeightRange = PreferenceHelper.calculateBmi(18.5F, true);

			int yMaxBmi = plotBottom - (int) (labelStep * maxBmi / 10.0f);
			int yFocalZone = plotBottom - (int) (labelStep * focalZone / 10.0f);
			int yIdealRange = plotBottom - (int) (labelStep * idealWeightRange / 10.0f);

			// BMI Labels
			String maxBmiString = AppUtils.formatFloat(maxBmi, true, 1);
			String focalBmiString = AppUtils.formatFloat(focalZone, true, 1);
			String idealBmiString = AppUtils.formatFloat(idealWeightRange, true, 1);

			String maxLabel = getResources().getString(R.string.label_weight_maximum) + ": " + maxBmiString + " " + PreferenceHelper.getWeightUnit();
			canvas.drawText(maxLabel, plotLeft + 10, StringUtils.textBaseline(valuePaint, yMaxBmi, 4), dashTextPaint);
			maxLabel = getResources().getString(R.string.label_weight_ideal) + ": " + focalBmiString + " " + PreferenceHelper.getWeightUnit();
			canvas.drawText(maxLabel, plotLeft + 10, StringUtils.textBaseline(valuePaint, yFocalZone, 4), valuePaint);
			String minLabel = getResources().getString(R.string.label_weight_minimum) + ": " + idealBmiString + " " + PreferenceHelper.getWeightUnit();
			canvas.drawText(minLabel, plotLeft + 10, StringUtils.textBaseline(accentTextPaint, yIdealRange, 4), accentTextPaint);
			minLabel = getResources().getString(R.string.chart_danger_zone_warning);
			canvas.drawText(minLabel, plotLeft + 10, yIdealRange - valueTextPaint.ascent() + 4, valueTextPaint);

			// draw good weight areas
			canvas.drawRect(plotLeft, plotTop + smallTickHeight, plotRight, yMaxBmi, highlightPaint);
			// With the band above, the plot is split into four bands: above the BMI-30 weight,
			// then between 30 and 25, then between 25 and 18.5, then below 18.5, each in its own
			// paint.
			canvas.drawRect(plotLeft, yMaxBmi, plotRight, yFocalZone, selectionFillPaint);
			canvas.drawRect(plotLeft, yFocalZone, plotRight, yIdealRange, selectionPaint);
			canvas.drawRect(plotLeft, yIdealRange, plotRight, plotBottom - smallTickHeight, overlayPaint);
		}

		// draw vertical grid lines
		drawVerticalGrid(canvas);

		// set clipping rect so that text and graph fit into available surface
		setClip(canvas);

		// set clipping rect so that graph fits into available surface
		setClip(canvas);

		// Two clips were pushed just above. The two canvas.restore calls at the end pop them.
		Calendar calendarNow = Calendar.getInstance();
		Calendar calendar = Calendar.getInstance();
		ArrayList<PointF> graphPoints = new ArrayList<PointF>();
		ArrayList<Float> weights = new ArrayList<Float>();

		// items is swapped by setDateRange under the same lock, so the loop cannot see a
		// half-replaced list.
		synchronized (ChartView.LOCK) {

			for (LogEntry entry : (ArrayList<LogEntry>) items) {
				// Entries with zero weight are left out entirely. graphPoints and weights stay
				// index-aligned because both skip them together.
				if (entry.weight == 0) continue;
				calendarNow.setTimeInMillis(AppUtils.adjustForDstNow(entry.timestamp));
				calendar.setTimeInMillis(AppUtils.adjustForDst(entry.timestamp, startDate.getTime()));

				// x is minutes since the chart start times pixelsPerMinute, with the timestamp
				// shifted by one millisecond back.
				float x = (float) (calendar.getTimeInMillis() - startDate.getTime() - (long) 1) * pixelsPerMinute / 60000.0f;
				// Despite its name, getWeightKg gives the weight in the user's unit (lbs when not
				// metric), the same unit as the axis labels.
				float weight = entry.getWeightKg();
				weights.add(weight);

				// y uses the same labelStep/10 pixels per unit as the axis labels, so points line
				// up with them.
				float y = (float) (plotBottom) - ((labelStep * weight) / 10.0f);

				x = plotLeft + x;
				graphPoints.add(new PointF(x, y));
			}
		}

		// draw connecting lines between points
		drawLinePath(canvas, graphPoints, null, true, false, markerPaint, markerPaint);

		// draw value labels, skipping those that would overlap the previous one
		float elementWidth = labelPaint.measureText("00.0");
		// Float.MIN_VALUE is the smallest positive float, not a negative one. It works as "nothing
		// drawn yet" because plotted x values are offset by plotLeft.
		float lastX = Float.MIN_VALUE;

		for (int i = 0; i < graphPoints.size(); i++) {

			PointF point = graphPoints.get(i);
			Float weight = weights.get(i);

			// A value label is drawn only when its point is more than the width of "00.0" away
			// horizontally from the last label drawn.
			if (Math.abs(point.x - lastX) > elementWidth) {
				// draw text above points
				UiHelper.drawCenteredText(canvas,
					AppUtils.formatTrimmed(weight, 1),
					point.x,
					point.y,
					plotLeft,
					plotRight,
					-4.0f,
					false,
					labelPaint);

				lastX = point.x;
			}
		}

		// This pops the data clip; the restore that follows pops the frame clip.
		canvas.restore();

		// restore clipping rect
		canvas.restore();
	}

	/**
	 * Reads weight entries between the two dates, replaces items with them and sets the field
	 * minValue to the largest weight found. drawContent later uses that field as its scale.
	 */
	@Override
	public final void setDateRange(Date dateFrom, Date dateTo) {

		ArrayList<LogEntry> entries = new ArrayList<LogEntry>();

		endMillis = dateFrom.getTime();

		synchronized (DatabaseLock.LOCK) {
			EntryStore instance = EntryStore.getInstance(getContext());
			Cursor cursor = instance.queryWeightEntries(dateFrom, dateTo);
			try {
				// Float.MIN_VALUE marks "no entry seen", since any positive weight is larger.
				float largest = Float.MIN_VALUE;
				cursor.moveToFirst();
				LogEntry entry = EntryStore.nextEntry(cursor);
				while (entry != null) {
					entries.add(entry);
					// The largest weight of this range is tracked, starting afresh for each range.
					if (entry.weight > largest) largest = entry.weight;
					entry = EntryStore.nextEntry(cursor);
				}

				// With no entries in range, the user's stored weight becomes the scale instead.
				if (largest == Float.MIN_VALUE) largest = PreferenceHelper.getWeightKg();
				minValue = largest;
			}
			finally {
				// The cursor is closed and the list published even if reading fails, so items then
				// holds the entries read so far.
				EntryStore.closeCursor(cursor);
				synchronized (ChartView.LOCK) {
					items = entries;
				}
			}
		}
	}

	/**
	 * Makes the shadow paint a faint 2-pixel stroke and shrinks label text to three quarters of
	 * its size.
	 */
	public final void configurePaints() {
		shadowPaint.setStyle(Paint.Style.STROKE);
		shadowPaint.setAlpha(30);
		shadowPaint.setStrokeWidth(2.0f);
		labelPaint.setTextSize(labelPaint.getTextSize() * 0.75f);
	}

	public RateChartView(BaseActivity baseActivity) {
		super(baseActivity);
	}
}
