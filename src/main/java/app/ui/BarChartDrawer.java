/*
 * Draws the per-hour bars of a report chart. For each of 24 hour slots it takes two lists of
 * values from UsageStats for the chart's current time period and averages each list. It then fills
 * a rectangle or, when labels are on, draws rotated text with the average and the count. Positions
 * and scales come from ReportChartView fields, and running sums and counts build up in this
 * object.
 */
package app.ui;

import android.graphics.Canvas;

import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;
import app.insulin.UsageStats;
import app.ui2.AppUtils;
import app.ui2.UiHelper;

import java.util.List;
import java.util.Map;

public final class BarChartDrawer {

	public final Canvas canvas;
	public final float barWidth;
	public final UsageStats data;
	public final boolean showLabels;
	/**
	 * Running totals over every hour of drawBars: mapsB values go into sumA and countA, and mapsA
	 * values into sumB and countB. Only the constructor zeroes them, so a second drawBars call
	 * keeps adding.
	 */
	public float sumA;
	public float sumB;
	public int countA;
	public int countB;
	public final ReportChartView chart;

	public BarChartDrawer(ReportChartView chart, Canvas canvas, UsageStats data, float barWidth, boolean showLabels) {
		this.chart = chart;
		this.canvas = canvas;
		this.data = data;
		sumA = 0;
		sumB = 0;
		countA = 0;
		countB = 0;
		this.barWidth = barWidth;
		this.showLabels = showLabels;
	}

	/**
	 * Render all bars
	 */
	public final void drawBars() {
		// Read once, so every hour uses the same carbohydrate unit.
		boolean isGrams = PreferenceHelper.getCarbohydratesUnit().equals("GRAMS");

		for (int hour = 0; hour < 24; hour++) {
			// get card part x-position
			float x = chart.plotLeft + hour * chart.hourWidth;
			// get those items for this period
			List<Float> mealsBeforValues = (List<Float>) ((Map) data.mapsB[chart.timePeriod]).get(hour);
			List<Float> mealsAfterValues = (List<Float>) ((Map) data.mapsA[chart.timePeriod]).get(hour);

			// An hour missing from both maps draws nothing and changes no totals.
			if (mealsBeforValues == null && mealsAfterValues == null) {
				continue;
			}

			beforeBar:
			if (mealsBeforValues != null && mealsBeforValues.size() > 0) {
				float valueB = 0;
				for (Float aDouble : mealsBeforValues) {
					valueB += aDouble;
					sumA += aDouble;
				}
				int countBefore = mealsBeforValues.size();
				countA += countBefore;
				float avgValueB;
				if (mealsBeforValues.size() == 0) {
					avgValueB = -1.0f;
				} else {
					avgValueB = valueB / countBefore;
				}

				// skip bars with a near-zero average
				if (avgValueB < 0.1f) {
					// This break skips only the rest of the mapsB bar, after its values were
					// already added to sumA and countA.
					break beforeBar;
				}

				final float valueYB;

				// In mg/dL the converted average is divided by 20 before scaling. In the other
				// branch an average of 6.0 with pixelsPerUnit 10 and plotBottom 400 puts the bar
				// top at 340.
				if (PreferenceHelper.isGlucoseUnitMgDl()) {
					avgValueB = StatsEngine.toMgDl(avgValueB);
					valueYB = chart.plotBottom - chart.pixelsPerUnit * avgValueB / 20;
				} else {
					valueYB = chart.plotBottom - chart.pixelsPerUnit * avgValueB;
				}

				// draw bar
				if (!showLabels) {
					// With barWidth 5 and x of 100 this bar spans 120 to 135, just right of the
					// mapsA bar at 105 to 120.
					final float startXB = barWidth * 4 + x; // Bar A (avg) is 4 width units in
					final float endXB = x + barWidth * 7;   // and should end 7 width units later
					canvas.drawRect(startXB, valueYB, endXB, chart.plotBottom, chart.barPaint);
				} else {
					// bar labels
					String formattedAvg = PreferenceHelper.isGlucoseUnitMgDl() ? "" + (int) avgValueB : AppUtils
							.formatFloat(avgValueB, true, 1);
					// The label is the average then the sample count, for example "6.5(3)".
					final String barLabel = formattedAvg + "(" + countBefore + ")";
					chart.barValuePaint.setTextSize(barWidth * 3);
					// The text starts one density unit above the bar top.
					final float startYB = valueYB - chart.density;
					final float startXB = barWidth * 6.5f + x;
					UiHelper.drawRotatedText(canvas, startXB, startYB, barLabel, false, chart.barValuePaint);
				}
				// end render meals before (bar1)
			}

			if (mealsAfterValues != null && mealsAfterValues.size() > 0) {
				float valueA = 0;
				for (Float aDouble : mealsAfterValues) {
					valueA += aDouble;
					sumB += aDouble;
				}
				int countAfter = mealsAfterValues.size();
				countB += countAfter;
				float avgValueA;
				if (mealsAfterValues.size() == 0) {
					avgValueA = -1.0f;
				} else {
					avgValueA = valueA / countAfter;
				}

				// Outside grams the average is replaced by carbUnitSize divided by it, so a unit
				// size of 10 and an average of 2 give 5.
				if (!isGrams) {
					avgValueA = PreferenceHelper.getCarbUnitSize() / avgValueA;
				}

				// draw bar
				final float valueYA = chart.plotBottom - chart.secondaryScale * avgValueA;

				// The mapsA bar fills the first slot, 1 to 4 width units in, and its label sits at
				// 3.5 units.
				if (!showLabels) {
					final float startXA = x + barWidth; // Bar A (avg) is 1 width unit in
					final float endXA = barWidth * 4 + x; // and ends 4 width units in
					canvas.drawRect(startXA, valueYA, endXA, chart.plotBottom, chart.barFillPaint);
				} else {
					// bar labels
					final String formattedAvg = AppUtils.formatFloat(avgValueA, true, 1);
					final String barLabel = formattedAvg + "(" + countAfter + ")";
					chart.barTextPaint.setTextSize(barWidth * 3);
					final float startYA = valueYA - chart.density;
					final float startXA = barWidth * 3.5f + x;
					UiHelper.drawRotatedText(canvas, startXA, startYA, barLabel, false, chart.barTextPaint);
				}
			}
		}
	}
}
