/*
 * Builds the chart screen. The fragment is retained, and onCreateView creates a GlucoseChartView
 * in code, sets its flags, spacings and paints, then adds it to the layout's content frame. Setup
 * runs in two passes: literal defaults are assigned first, and many are then replaced by
 * dimension, integer and colour resources read through the chart's Resources. The zoom spacings,
 * pixels per hour and the date formats built from user preferences are stored in static fields
 * shared by all chart views. The chart reads entries from EntryStore and insulin data from a
 * shared InsulinCatalog, and receives touch input through a gesture detector.
 */
package com.garrotix.fragments;

import androidx.core.content.ContextCompat;

import app.database.EntryStore;
import app.database.InsulinCatalog;

import app.ui.GestureTouchListener;
import app.ui.CompositeGestureListener;
import app.ui.GlucoseChartView;

import app.ui2.AppUtils;

import com.garrotix.R;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import text.StringBuilders;

import app.insulin.PreferenceHelper;

/**
 * Retained fragment: the instance, and with it graphView, outlives activity recreation, but
 * onCreateView still builds and assigns a new chart each time it runs.
 */
public class GraphViewFragment extends Fragment {
    /**
     * Null until onCreateView first runs; after that it holds the most recently built chart.
     */
    public GlucoseChartView graphView;

    public GraphViewFragment() {
        this.setRetainInstance(true);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to container itself.
        final View rootView = inflater.inflate(R.layout.fragment_graphview, container, false);

        final Activity activity = getActivity();
        // The chart is constructed in code with the activity as context, so its fields are
        // assigned by hand here before it joins the hierarchy.
        GlucoseChartView chartView = new GlucoseChartView(activity);
        chartView.scale = 0;
        chartView.showExercises = true;
        chartView.showGlucoseValues = true;
        chartView.showMarkers = true;
        chartView.showMedications = true;
        chartView.showSensorData = true;
        // Scroll offset and last scroll point both start at the origin.
        chartView.scrollOffset = new PointF(0.0F, 0.0F);
        chartView.lastScrollPoint = new PointF(0.0F, 0.0F);
        // Both fields are reassigned further down to baseColorPaint and secondaryColorPaint once
        // those have their colours.
        chartView.connectorPaint = new Paint();
        chartView.dayBandPaint = new Paint();
        // In each chained assignment the local and the chart field refer to one Paint object, so
        // later setters on the local configure what the chart draws with; local names do not
        // always match field names, for example titleTextPaint is the chart's majorLinePaint.
        Paint highlightPaint = chartView.exerciseFillPaint = new Paint();
        Paint accentPaint = chartView.bolusFillPaint = new Paint();
        Paint titleTextPaint = chartView.majorLinePaint = new Paint();
        Paint valueTextPaint = new Paint();
        chartView.insulinTextPaint = valueTextPaint;
        Paint upperLimitTextPaint = chartView.veryHighPaint = new Paint();
        Paint upperLimitLinePaint = new Paint();
        chartView.dashedPaint = upperLimitLinePaint;
        Paint targetLinePaint = new Paint();
        chartView.lineTwoPaint = targetLinePaint;
        Paint targetTextPaint = new Paint();
        chartView.highPaint = targetTextPaint;
        Paint lowerLimitLinePaint = chartView.dashedLowPaint = new Paint();
        Paint averageLinePaint = chartView.lowLinePaint = new Paint();
        Paint averageTextPaint = chartView.lowPaint = new Paint();
        Paint lowerLimitTextPaint = chartView.veryLowPaint = new Paint();
        Paint markerLinePaint = chartView.lowestLinePaint = new Paint();
        Paint markerTextPaint = chartView.lowestTextPaint = new Paint();
        Paint leftAxisTextPaint = chartView.axisTextPaint = new Paint();
        Paint firstSeriesTextPaint = chartView.markerTextPaint = new Paint();
        Paint secondSeriesTextPaint = chartView.markerAltTextPaint = new Paint();
        Paint firstSeriesPaint = chartView.markerFillPaint = new Paint();
        Paint secondSeriesPaint = chartView.markerAltFillPaint = new Paint();
        Paint rangeFillPaint = chartView.targetRangePaint = new Paint();
        Paint rangeBorderPaint = chartView.bolusStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint boldValueTextPaint = chartView.exerciseTextPaint = new Paint();
        Paint fadedTitleTextPaint = chartView.dateRangePaint = new Paint();
        Paint dashedFramePaint = chartView.dayLinePaint = new Paint();
        Paint frameFillPaint = chartView.backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint frameTextPaint = chartView.exerciseLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint dashedValuePaint = chartView.exerciseLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint baseColorPaint = new Paint();
        chartView.normalPaint = baseColorPaint;
        Paint gridLinePaint = chartView.gridPaint = new Paint();
        Paint valuePaint = new Paint();
        chartView.valuePaint = valuePaint;
        // rangePaint is not attached to the chart; it only holds the colour that rangeFillPaint
        // and rangeBorderPaint copy with their own alpha.
        Paint rangePaint = new Paint();
        Paint markerPaint = new Paint();
        chartView.hollowMarkerPaint = markerPaint;
        Paint secondaryColorPaint = new Paint();
        Paint iconTextPaint = chartView.dateLabelPaint = new Paint();
        Paint selectionPaint = chartView.haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint bitmapPaint = new Paint();
        Paint upperLimitFillPaint = chartView.girColorPaint = new Paint();
        Paint valueDotPaint = chartView.medicationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint alertPaint = chartView.carbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint alertTextPaint = chartView.carbTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        chartView.clipBounds = new Rect(0, 0, 0, 0);
        // From here through footerHeight, each of these literal values is replaced further down by
        // one read from resources.
        chartView.topMargin = 60000000;
        chartView.bottomMargin = 1000;
        chartView.leftMargin = 0;
        chartView.rightMargin = 0;
        // Reads the static scale2 values as they currently stand, which on a later run are the
        // ones an earlier onCreateView stored; both fields are replaced below.
        chartView.columnSpacing = GlucoseChartView.scale2Spacing;
        chartView.pxPerHour = GlucoseChartView.scale2PxPerHour;
        chartView.unitLabelX = 45;
        chartView.tickHalfLength = 5;
        chartView.labelXShift = 5;
        chartView.bottomLabelOffset = 40;
        chartView.majorTickSize = 25;
        chartView.labelBaselineOffset = 10;
        chartView.monthLabelOffset = 0;
        chartView.titleRightOffset = 2;
        chartView.cornerRadius = 4;
        chartView.labelOffset = 5;
        chartView.unitHeight = 40.0F;
        chartView.insulinPxPerUnit = 20.0F;
        chartView.headerHeight = 12;
        chartView.footerHeight = 12;
        chartView.contentWidth = 0;
        chartView.contentHeight = 0;
        chartView.referenceTime = 0L;
        chartView.lastTouchX = 0.0F;
        chartView.lastTouchY = 0.0F;
        chartView.autoScroll = true;
        chartView.dashLength = 5;
        chartView.firstLayout = true;
        chartView.scrollAnimating = false;
        PreferenceHelper.initialize(chartView.getContext(), true);
        // The suffix is "g" only when the carbohydrate unit preference equals "GRAMS" exactly,
        // case included; any other value gives an empty suffix.
        chartView.insulinUnitSuffix = PreferenceHelper.getCarbohydratesUnit().equals("GRAMS") ? "g" : "";
        String datePattern = PreferenceHelper.getDateFormat();
        // Both formats are static, so all chart views share them and each onCreateView replaces
        // them; the date-time pattern is the date pattern, one space, then the activity's time
        // pattern, so "dd.MM.yyyy" and "HH:mm" give "dd.MM.yyyy HH:mm".
        GlucoseChartView.dateTimeFormat = new SimpleDateFormat(StringBuilders.of(datePattern, " ").append(PreferenceHelper.getTimeFormatPattern(activity)).toString());
        GlucoseChartView.dateFormat = new SimpleDateFormat(datePattern);
        // The reference time becomes the moment this view is built, replacing the zero default.
        chartView.referenceTime = System.currentTimeMillis();
        chartView.repository = EntryStore.getInstance(activity);
        // Shared catalog is created lazily on first use
        if (InsulinCatalog.instance == null) {
            // Only the first chart builds the catalog, with empty event lists and both bolus and
            // basal markers shown; later charts reuse the existing instance with whatever state it
            // holds.
            InsulinCatalog catalog = new InsulinCatalog();
            catalog.mergedEvents = new ArrayList<>();
            catalog.pendingEvents = new ArrayList<>();
            catalog.showBolusMarkers = true;
            catalog.showBasalMarkers = true;
            InsulinCatalog.instance = catalog;
        }
        chartView.graphData = InsulinCatalog.instance;
        // The chart's Resources are cached in its resources field and reused for the lookups that
        // follow.
        chartView.topMargin = (chartView.resources = chartView.getResources()).getDimensionPixelSize(2131165388);
        chartView.bottomMargin = chartView.resources.getDimensionPixelSize(2131165389);
        chartView.leftMargin = 0;
        chartView.rightMargin = 0;
        // Zoom widths cover a whole day; hour widths are a 24th of them
        GlucoseChartView.scale0Spacing = chartView.resources.getDimensionPixelSize(2131165391);
        GlucoseChartView.scale2Spacing = chartView.resources.getDimensionPixelSize(2131165393);
        GlucoseChartView.scale1Spacing = chartView.resources.getDimensionPixelSize(2131165392);
        int largeZoomWidth = GlucoseChartView.scale3Spacing = chartView.resources.getDimensionPixelSize(2131165394);
        int defaultZoomWidth = GlucoseChartView.scale0Spacing;
        // scale0 is the default zoom, and its pixels per hour equal its whole spacing; the other
        // three divide by 24, so a 480 px spacing gives 480 / 24 = 20 px per hour.
        float defaultHourWidth = GlucoseChartView.scale0PxPerHour = defaultZoomWidth;
        GlucoseChartView.scale2PxPerHour = GlucoseChartView.scale2Spacing / 24.0F;
        GlucoseChartView.scale1PxPerHour = GlucoseChartView.scale1Spacing / 24.0F;
        GlucoseChartView.scale3PxPerHour = largeZoomWidth / 24.0F;
        // The chart starts at the scale0 spacing and hour width, matching setScale(0) further
        // down.
        chartView.columnSpacing = defaultZoomWidth;
        chartView.pxPerHour = defaultHourWidth;
        chartView.unitLabelX = chartView.resources.getDimensionPixelSize(2131165386);
        chartView.tickHalfLength = chartView.resources.getDimensionPixelSize(2131165396);
        chartView.labelXShift = chartView.resources.getDimensionPixelSize(2131165406);
        chartView.bottomLabelOffset = chartView.resources.getDimensionPixelSize(2131165384);
        chartView.majorTickSize = chartView.resources.getDimensionPixelSize(2131165387);
        chartView.labelBaselineOffset = chartView.resources.getDimensionPixelSize(2131165398);
        chartView.monthLabelOffset = chartView.resources.getDimensionPixelSize(2131165399);
        chartView.titleRightOffset = chartView.resources.getDimensionPixelSize(2131165397);
        chartView.cornerRadius = chartView.resources.getDimensionPixelSize(2131165383);
        chartView.labelOffset = chartView.resources.getDimensionPixelOffset(2131165400);
        chartView.resources.getDimensionPixelOffset(2131165407);
        chartView.unitHeight = chartView.resources.getDimensionPixelSize(2131165408);
        // On small screens the unit height drops to 60 percent, e.g. 40 px becomes 24 px.
        if (PreferenceHelper.isSmallScreen()) {
            chartView.unitHeight *= 0.6F;
        }
        // Half of the same dimension, divided as an int before widening to float, so 41 px gives
        // 20, not 20.5; the small-screen reduction above does not apply here.
        chartView.insulinPxPerUnit = chartView.resources.getDimensionPixelSize(2131165408) / 2;
        chartView.headerHeight = chartView.resources.getDimensionPixelSize(2131165385);
        chartView.footerHeight = chartView.resources.getDimensionPixelSize(2131165395);
        chartView.dateRangeOffset = new PointF(chartView.resources.getDimensionPixelSize(2131165404), chartView.resources.getDimensionPixelSize(2131165405));
        // dashLength must be set before the DashPathEffects below, which read it as both dash and
        // gap when built; 5 gives 5 px on, 5 px off.
        chartView.dashLength = chartView.getResources().getInteger(2131361798);
        baseColorPaint.setColor(ContextCompat.getColor(activity, 2131099651));
        valuePaint.setColor(ContextCompat.getColor(activity, 2131099666));
        rangePaint.setColor(ContextCompat.getColor(activity, 2131099652));
        markerPaint.setColor(ContextCompat.getColor(activity, 2131099656));
        secondaryColorPaint.setColor(ContextCompat.getColor(activity, 2131099672));
        highlightPaint.setColor(ContextCompat.getColor(activity, 2131100517));
        accentPaint.setColor(ContextCompat.getColor(activity, 2131100565));
        // A null family name with the bold style yields the default typeface in bold, shared by
        // the text paints below.
        Typeface typeface = Typeface.create((String) null, Typeface.DEFAULT_BOLD.getStyle());
        // From here the chart draws connectors and day bands with the coloured paints, so later
        // reads of connectorPaint's colour see baseColorPaint's colour.
        chartView.connectorPaint = baseColorPaint;
        chartView.dayBandPaint = secondaryColorPaint;
        // Colours are copied as values, so a later change to valuePaint does not reach the paints
        // that copied it.
        valueTextPaint.setColor(valuePaint.getColor());
        valueTextPaint.setTypeface(typeface);
        valueTextPaint.setAntiAlias(true);
        valueTextPaint.setTextSize(chartView.resources.getDimensionPixelSize(2131165402));
        targetTextPaint.setColor(ContextCompat.getColor(activity, 2131099837));
        targetTextPaint.setTypeface(typeface);
        targetTextPaint.setAntiAlias(true);
        targetTextPaint.setTextSize(chartView.resources.getDimensionPixelSize(2131165403));
        upperLimitLinePaint.setColor(ContextCompat.getColor(activity, 2131099841));
        // The stroke width comes from an integer resource, widened to float.
        upperLimitLinePaint.setStrokeWidth(chartView.getResources().getInteger(2131361843));
        upperLimitLinePaint.setPathEffect(new DashPathEffect(new float[]{chartView.dashLength, chartView.dashLength}, 0.0F));
        targetLinePaint.setColor(ContextCompat.getColor(activity, 2131099837));
        targetLinePaint.setStrokeWidth(chartView.getResources().getInteger(2131361843));
        markerLinePaint.setColor(markerPaint.getColor());
        markerLinePaint.setStrokeWidth(chartView.getResources().getInteger(2131361843));
        lowerLimitLinePaint.setColor(ContextCompat.getColor(activity, 2131099842));
        lowerLimitLinePaint.setStrokeWidth(chartView.getResources().getInteger(2131361843));
        lowerLimitLinePaint.setPathEffect(new DashPathEffect(new float[]{chartView.dashLength, chartView.dashLength}, 0.0F));
        averageLinePaint.setColor(ContextCompat.getColor(activity, 2131099838));
        averageLinePaint.setStrokeWidth(chartView.getResources().getInteger(2131361843));
        upperLimitTextPaint.setColor(ContextCompat.getColor(activity, 2131099841));
        upperLimitTextPaint.setTypeface(typeface);
        upperLimitTextPaint.setAntiAlias(true);
        upperLimitTextPaint.setTextSize(chartView.resources.getDimensionPixelSize(2131165403));
        averageTextPaint.setColor(ContextCompat.getColor(activity, 2131099838));
        averageTextPaint.setTypeface(typeface);
        averageTextPaint.setAntiAlias(true);
        averageTextPaint.setTextSize(chartView.resources.getDimensionPixelSize(2131165403));
        lowerLimitTextPaint.setColor(ContextCompat.getColor(activity, 2131099842));
        lowerLimitTextPaint.setTypeface(typeface);
        lowerLimitTextPaint.setAntiAlias(true);
        lowerLimitTextPaint.setTextSize(chartView.resources.getDimensionPixelSize(2131165403));
        markerTextPaint.setColor(markerPaint.getColor());
        markerTextPaint.setTypeface(typeface);
        markerTextPaint.setAntiAlias(true);
        markerTextPaint.setTextSize(chartView.resources.getDimensionPixelSize(2131165403));
        // Depends on connectorPaint already pointing at baseColorPaint; before that reassignment
        // it was a fresh Paint with the default colour.
        titleTextPaint.setColor(chartView.connectorPaint.getColor());
        titleTextPaint.setTypeface(typeface);
        titleTextPaint.setAntiAlias(true);
        titleTextPaint.setTextSize(chartView.resources.getDimensionPixelSize(2131165401));
        gridLinePaint.setColor(baseColorPaint.getColor());
        // setColor also sets alpha from the colour, so setAlpha must come after it; 100 of 255 is
        // about 39 percent opacity.
        gridLinePaint.setAlpha(100);
        gridLinePaint.setAntiAlias(true);
        gridLinePaint.setStrokeWidth(2.0F);
        leftAxisTextPaint.setColor(baseColorPaint.getColor());
        leftAxisTextPaint.setAlpha(100);
        leftAxisTextPaint.setAntiAlias(true);
        leftAxisTextPaint.setStrokeWidth(2.0F);
        leftAxisTextPaint.setTextAlign(Paint.Align.LEFT);
        leftAxisTextPaint.setTextSize(chartView.resources.getDimensionPixelSize(2131165403));
        firstSeriesTextPaint.setColor(ContextCompat.getColor(activity, 2131099710));
        // 170 of 255 is about 67 percent opacity.
        firstSeriesTextPaint.setAlpha(170);
        firstSeriesTextPaint.setAntiAlias(true);
        firstSeriesTextPaint.setStrokeWidth(2.0F);
        // With right alignment, the x passed to drawText marks the right end of the text.
        Paint.Align rightAlign = Paint.Align.RIGHT;
        firstSeriesTextPaint.setTextAlign(rightAlign);
        firstSeriesTextPaint.setTextSize(chartView.resources.getDimensionPixelSize(2131165403));
        secondSeriesTextPaint.setColor(ContextCompat.getColor(activity, 2131099709));
        secondSeriesTextPaint.setAlpha(170);
        secondSeriesTextPaint.setAntiAlias(true);
        secondSeriesTextPaint.setStrokeWidth(2.0F);
        secondSeriesTextPaint.setTextAlign(rightAlign);
        secondSeriesTextPaint.setTextSize(chartView.resources.getDimensionPixelSize(2131165403));
        firstSeriesPaint.setColor(ContextCompat.getColor(activity, 2131099710));
        firstSeriesPaint.setAlpha(170);
        secondSeriesPaint.setColor(ContextCompat.getColor(activity, 2131099709));
        secondSeriesPaint.setAlpha(170);
        // No colour is set here, so the Paint keeps its default black at full alpha.
        iconTextPaint.setAlpha(255);
        iconTextPaint.setAntiAlias(true);
        iconTextPaint.setTextSize(chartView.resources.getDimensionPixelSize(2131165403));
        // This paint also keeps the default black and draws a 3 px outline at alpha 50, about 20
        // percent.
        selectionPaint.setAlpha(50);
        Paint.Style strokeStyle = Paint.Style.STROKE;
        selectionPaint.setStyle(strokeStyle);
        selectionPaint.setStrokeWidth(3.0F);
        bitmapPaint.setAlpha(255);
        bitmapPaint.setAntiAlias(true);
        rangeFillPaint.setColor(rangePaint.getColor());
        // Alpha 51 is 20 percent of 255; the range colour is a faint fill here and a stronger
        // outline at alpha 120 below.
        rangeFillPaint.setAlpha(51);
        Paint.Style fillStyle = Paint.Style.FILL;
        rangeFillPaint.setStyle(fillStyle);
        rangeBorderPaint.setStrokeWidth(2.0F);
        rangeBorderPaint.setColor(rangePaint.getColor());
        rangeBorderPaint.setAlpha(120);
        rangeBorderPaint.setStyle(strokeStyle);
        rangeBorderPaint.setAntiAlias(true);
        boldValueTextPaint.setColor(valuePaint.getColor());
        boldValueTextPaint.setTypeface(typeface);
        boldValueTextPaint.setAntiAlias(true);
        boldValueTextPaint.setTextSize(chartView.resources.getDimensionPixelSize(2131165402));
        fadedTitleTextPaint.setColor(chartView.connectorPaint.getColor());
        fadedTitleTextPaint.setTypeface(typeface);
        fadedTitleTextPaint.setAntiAlias(true);
        fadedTitleTextPaint.setAlpha(100);
        fadedTitleTextPaint.setTextSize(chartView.resources.getDimensionPixelSize(2131165401));
        // Uses the same colour resource as rangePaint, here for a dashed outline, a fill and
        // right-aligned text.
        dashedFramePaint.setColor(ContextCompat.getColor(chartView.getContext(), 2131099652));
        dashedFramePaint.setStyle(strokeStyle);
        dashedFramePaint.setStrokeWidth(chartView.getResources().getInteger(2131361843));
        dashedFramePaint.setPathEffect(new DashPathEffect(new float[]{chartView.dashLength, chartView.dashLength}, 0.0F));
        frameFillPaint.setColor(ContextCompat.getColor(chartView.getContext(), 2131099652));
        frameFillPaint.setStyle(fillStyle);
        frameTextPaint.setColor(ContextCompat.getColor(chartView.getContext(), 2131099652));
        frameTextPaint.setTextAlign(rightAlign);
        dashedValuePaint.setColor(valuePaint.getColor());
        dashedValuePaint.setAlpha(100);
        dashedValuePaint.setStyle(strokeStyle);
        dashedValuePaint.setStrokeWidth(chartView.getResources().getInteger(2131361843));
        dashedValuePaint.setPathEffect(new DashPathEffect(new float[]{chartView.dashLength, chartView.dashLength}, 0.0F));
        // Copies the upper limit line colour at alpha 30, about 12 percent.
        upperLimitFillPaint.setColor(upperLimitLinePaint.getColor());
        upperLimitFillPaint.setAlpha(30);
        valueDotPaint.setColor(valuePaint.getColor());
        valueDotPaint.setAlpha(200);
        alertPaint.setStyle(fillStyle);
        alertPaint.setStrokeWidth(3.0F);
        // Alpha is applied after Color.RED because setColor would reset it to fully opaque.
        alertPaint.setColor(Color.RED);
        alertPaint.setAlpha(200);
        alertTextPaint.setColor(Color.RED);
        alertTextPaint.setAlpha(200);
        alertTextPaint.setTextAlign(Paint.Align.CENTER);
        alertTextPaint.setTextSize(chartView.resources.getDimensionPixelSize(2131165403));
        // The Scroller computes animated scroll positions over time for the chart to read.
        chartView.scroller = new Scroller(activity);
        // Touch events pass from GestureTouchListener to this detector, which reports gestures to
        // a CompositeGestureListener built with the chart and 0.
        GestureDetector detector = new GestureDetector(chartView.getContext(), new CompositeGestureListener(chartView, 0));
        chartView.setOnTouchListener(new GestureTouchListener(detector));
        chartView.setLongClickable(true);
        // This runs only after the zoom statics, margins and paints are all in place.
        chartView.setScale(0);
        // A hardware layer keeps the chart's rendering in an off-screen GPU buffer.
        chartView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        graphView = chartView;
        graphView.setBackgroundColor(Color.WHITE);

        // The chart goes into the layout's contentFrame, and rootView is what the framework
        // receives.
        final FrameLayout contentLayout = rootView.findViewById(R.id.contentFrame);
        contentLayout.addView(graphView);

        return rootView;
    }
}
