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
 * Hosts a single GlucoseChartView, built and styled entirely in code, inside the fragment's
 * content frame.
 */
public class GraphViewFragment extends Fragment {
    public GlucoseChartView graphView;

    public GraphViewFragment() {
        // The fragment instance is kept across configuration changes, but onCreateView still runs
        // each time and builds a new chart view.
        this.setRetainInstance(true);
    }

    /**
     * Styling order matters: colour sources, cached resources and dash length must be set before
     * the paints that read them.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_graphview, container, false);

        final Activity activity = getActivity();
        GlucoseChartView chartView = new GlucoseChartView(activity);
        chartView.viewMode = 0;
        chartView.showGrid = true;
        chartView.showLabels = true;
        chartView.showMarkers = true;
        chartView.showLegend = true;
        chartView.showTargetRange = true;
        chartView.scrollOffset = new PointF(0.0F, 0.0F);
        chartView.touchStart = new PointF(0.0F, 0.0F);
        chartView.primaryPaint = new Paint();
        chartView.secondaryPaint = new Paint();
        Paint highlightPaint = chartView.highlightPaint = new Paint();
        Paint accentPaint = chartView.accentPaint = new Paint();
        Paint titleTextPaint = chartView.titleTextPaint = new Paint();
        Paint valueTextPaint = new Paint();
        chartView.valueTextPaint = valueTextPaint;
        Paint upperLimitTextPaint = chartView.upperLimitTextPaint = new Paint();
        Paint upperLimitLinePaint = new Paint();
        chartView.upperLimitLinePaint = upperLimitLinePaint;
        Paint targetLinePaint = new Paint();
        chartView.targetLinePaint = targetLinePaint;
        Paint targetTextPaint = new Paint();
        chartView.targetTextPaint = targetTextPaint;
        Paint lowerLimitLinePaint = chartView.lowerLimitLinePaint = new Paint();
        Paint averageLinePaint = chartView.averageLinePaint = new Paint();
        Paint averageTextPaint = chartView.averageTextPaint = new Paint();
        Paint lowerLimitTextPaint = chartView.lowerLimitTextPaint = new Paint();
        Paint markerLinePaint = chartView.markerLinePaint = new Paint();
        Paint markerTextPaint = chartView.markerTextPaint = new Paint();
        Paint leftAxisTextPaint = chartView.leftAxisTextPaint = new Paint();
        Paint firstSeriesTextPaint = chartView.firstSeriesTextPaint = new Paint();
        Paint secondSeriesTextPaint = chartView.secondSeriesTextPaint = new Paint();
        Paint firstSeriesPaint = chartView.firstSeriesPaint = new Paint();
        Paint secondSeriesPaint = chartView.secondSeriesPaint = new Paint();
        Paint rangeFillPaint = chartView.rangeFillPaint = new Paint();
        Paint rangeBorderPaint = chartView.rangeBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint boldValueTextPaint = chartView.boldValueTextPaint = new Paint();
        Paint fadedTitleTextPaint = chartView.fadedTitleTextPaint = new Paint();
        Paint dashedFramePaint = chartView.dashedFramePaint = new Paint();
        Paint frameFillPaint = chartView.frameFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint frameTextPaint = chartView.frameTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint dashedValuePaint = chartView.dashedValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint baseColorPaint = new Paint();
        chartView.baseColorPaint = baseColorPaint;
        Paint gridLinePaint = chartView.gridLinePaint = new Paint();
        Paint valuePaint = new Paint();
        chartView.valuePaint = valuePaint;
        Paint rangePaint = new Paint();
        Paint markerPaint = new Paint();
        chartView.markerPaint = markerPaint;
        Paint secondaryColorPaint = new Paint();
        Paint iconTextPaint = chartView.iconTextPaint = new Paint();
        Paint selectionPaint = chartView.selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint bitmapPaint = new Paint();
        Paint upperLimitFillPaint = chartView.upperLimitFillPaint = new Paint();
        Paint valueDotPaint = chartView.valueDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint alertPaint = chartView.alertPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint alertTextPaint = chartView.alertTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        chartView.textBounds = new Rect(0, 0, 0, 0);
        // These starting values are placeholders. Margins, sizes, zoom and radii are all
        // overwritten from dimension resources further down.
        chartView.topMargin = 60000000;
        chartView.bottomMargin = 1000;
        chartView.leftMargin = 0;
        chartView.rightMargin = 0;
        chartView.zoomWidth = GlucoseChartView.smallZoomWidth;
        chartView.hourWidth = GlucoseChartView.smallHourWidth;
        chartView.leftAxisWidth = 45;
        chartView.gridPadding = 5;
        chartView.textPadding = 5;
        chartView.bottomAxisHeight = 40;
        chartView.iconSize = 25;
        chartView.lineSpacing = 10;
        chartView.lineOffset = 0;
        chartView.lineWidth = 2;
        chartView.cornerRadius = 4;
        chartView.labelOffset = 5;
        chartView.pointRadius = 40.0F;
        chartView.halfPointRadius = 20.0F;
        chartView.headerHeight = 12;
        chartView.footerHeight = 12;
        chartView.firstVisibleX = 0;
        chartView.lastVisibleX = 0;
        chartView.currentTime = 0L;
        chartView.lastTouchX = 0.0F;
        chartView.lastTouchY = 0.0F;
        chartView.autoScroll = true;
        chartView.dashLength = 5;
        chartView.firstLayout = true;
        chartView.scrolling = false;
        // Must run before the carb unit, date and time patterns are read below.
        PreferenceHelper.initialize(chartView.getContext(), true);
        // The suffix is "g" only when the carb unit is exactly "GRAMS"; any other unit gets no
        // suffix.
        chartView.carbUnitSuffix = PreferenceHelper.getCarbohydratesUnit().equals("GRAMS") ? "g" : "";
        String datePattern = PreferenceHelper.getDateFormat();
        // The formats are static and shared by every chart view, so the latest view's preferences
        // win. The pattern is the date pattern, a space, then the time pattern, e.g. "dd/MM" and
        // "HH:mm" give "dd/MM HH:mm".
        GlucoseChartView.dateTimeFormat = new SimpleDateFormat(StringBuilders.of(datePattern, " ").append(PreferenceHelper.getTimeFormatPattern(activity)).toString());
        GlucoseChartView.dateFormat = new SimpleDateFormat(datePattern);
        // Replaces the zero set earlier, so the chart starts at the current time.
        chartView.currentTime = System.currentTimeMillis();
        chartView.entryStore = EntryStore.getInstance(activity);
        // Shared catalog is created lazily on first use
        if (InsulinCatalog.instance == null) {
            InsulinCatalog catalog = new InsulinCatalog();
            catalog.items = new ArrayList<>();
            catalog.extraItems = new ArrayList<>();
            catalog.includeItems = true;
            catalog.includeExtraItems = true;
            InsulinCatalog.instance = catalog;
        }
        chartView.insulinCatalog = InsulinCatalog.instance;
        // Resources are cached on the chart and used for every lookup that follows.
        chartView.topMargin = (chartView.resources = chartView.getResources()).getDimensionPixelSize(2131165388);
        chartView.bottomMargin = chartView.resources.getDimensionPixelSize(2131165389);
        chartView.leftMargin = 0;
        chartView.rightMargin = 0;
        // Zoom widths cover a whole day; hour widths are a 24th of them
        GlucoseChartView.defaultZoomWidth = chartView.resources.getDimensionPixelSize(2131165391);
        GlucoseChartView.smallZoomWidth = chartView.resources.getDimensionPixelSize(2131165393);
        GlucoseChartView.mediumZoomWidth = chartView.resources.getDimensionPixelSize(2131165392);
        int largeZoomWidth = GlucoseChartView.largeZoomWidth = chartView.resources.getDimensionPixelSize(2131165394);
        int defaultZoomWidth = GlucoseChartView.defaultZoomWidth;
        float defaultHourWidth = GlucoseChartView.defaultHourWidth = defaultZoomWidth;
        // For example, a 2400 px zoom width gives 100 px per hour.
        GlucoseChartView.smallHourWidth = GlucoseChartView.smallZoomWidth / 24.0F;
        GlucoseChartView.mediumHourWidth = GlucoseChartView.mediumZoomWidth / 24.0F;
        GlucoseChartView.largeHourWidth = largeZoomWidth / 24.0F;
        // The chart opens at the default zoom, regardless of the small zoom assigned earlier.
        chartView.zoomWidth = defaultZoomWidth;
        chartView.hourWidth = defaultHourWidth;
        chartView.leftAxisWidth = chartView.resources.getDimensionPixelSize(2131165386);
        chartView.gridPadding = chartView.resources.getDimensionPixelSize(2131165396);
        chartView.textPadding = chartView.resources.getDimensionPixelSize(2131165406);
        chartView.bottomAxisHeight = chartView.resources.getDimensionPixelSize(2131165384);
        chartView.iconSize = chartView.resources.getDimensionPixelSize(2131165387);
        chartView.lineSpacing = chartView.resources.getDimensionPixelSize(2131165398);
        chartView.lineOffset = chartView.resources.getDimensionPixelSize(2131165399);
        chartView.lineWidth = chartView.resources.getDimensionPixelSize(2131165397);
        chartView.cornerRadius = chartView.resources.getDimensionPixelSize(2131165383);
        chartView.labelOffset = chartView.resources.getDimensionPixelOffset(2131165400);
        chartView.resources.getDimensionPixelOffset(2131165407);
        chartView.pointRadius = chartView.resources.getDimensionPixelSize(2131165408);
        // On small screens the dot radius is cut to 60%, e.g. 40 px becomes 24 px.
        if (PreferenceHelper.isSmallScreen()) {
            chartView.pointRadius *= 0.6F;
        }
        chartView.halfPointRadius = chartView.resources.getDimensionPixelSize(2131165408) / 2;
        chartView.headerHeight = chartView.resources.getDimensionPixelSize(2131165385);
        chartView.footerHeight = chartView.resources.getDimensionPixelSize(2131165395);
        chartView.iconOffset = new PointF(chartView.resources.getDimensionPixelSize(2131165404), chartView.resources.getDimensionPixelSize(2131165405));
        // Must be set before any DashPathEffect is built below, since each one reads it. An array
        // of {length, length} draws dashes and gaps of equal length, e.g. 5 on and 5 off.
        chartView.dashLength = chartView.getResources().getInteger(2131361798);
        baseColorPaint.setColor(ContextCompat.getColor(activity, 2131099651));
        valuePaint.setColor(ContextCompat.getColor(activity, 2131099666));
        rangePaint.setColor(ContextCompat.getColor(activity, 2131099652));
        markerPaint.setColor(ContextCompat.getColor(activity, 2131099656));
        secondaryColorPaint.setColor(ContextCompat.getColor(activity, 2131099672));
        highlightPaint.setColor(ContextCompat.getColor(activity, 2131100517));
        accentPaint.setColor(ContextCompat.getColor(activity, 2131100565));
        Typeface typeface = Typeface.create((String) null, Typeface.DEFAULT_BOLD.getStyle());
        // Replaces the blank paints created earlier. titleTextPaint and fadedTitleTextPaint read
        // primaryPaint's colour, so they must come after this.
        chartView.primaryPaint = baseColorPaint;
        chartView.secondaryPaint = secondaryColorPaint;
        // Copies the colour from valuePaint, which is set above. The same applies to
        // boldValueTextPaint, dashedValuePaint and valueDotPaint.
        valueTextPaint.setColor(valuePaint.getColor());
        valueTextPaint.setTypeface(typeface);
        valueTextPaint.setAntiAlias(true);
        valueTextPaint.setTextSize(chartView.resources.getDimensionPixelSize(2131165402));
        targetTextPaint.setColor(ContextCompat.getColor(activity, 2131099837));
        targetTextPaint.setTypeface(typeface);
        targetTextPaint.setAntiAlias(true);
        targetTextPaint.setTextSize(chartView.resources.getDimensionPixelSize(2131165403));
        upperLimitLinePaint.setColor(ContextCompat.getColor(activity, 2131099841));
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
        titleTextPaint.setColor(chartView.primaryPaint.getColor());
        titleTextPaint.setTypeface(typeface);
        titleTextPaint.setAntiAlias(true);
        titleTextPaint.setTextSize(chartView.resources.getDimensionPixelSize(2131165401));
        gridLinePaint.setColor(baseColorPaint.getColor());
        // Paint.setColor also replaces alpha, so every setAlpha call must come after setColor. 100
        // of 255 is about 39% opacity.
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
        firstSeriesTextPaint.setAlpha(170);
        firstSeriesTextPaint.setAntiAlias(true);
        firstSeriesTextPaint.setStrokeWidth(2.0F);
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
        iconTextPaint.setAlpha(255);
        iconTextPaint.setAntiAlias(true);
        iconTextPaint.setTextSize(chartView.resources.getDimensionPixelSize(2131165403));
        selectionPaint.setAlpha(50);
        Paint.Style strokeStyle = Paint.Style.STROKE;
        selectionPaint.setStyle(strokeStyle);
        selectionPaint.setStrokeWidth(3.0F);
        bitmapPaint.setAlpha(255);
        bitmapPaint.setAntiAlias(true);
        // rangePaint is never drawn with. It only supplies the colour for the range fill and
        // border.
        rangeFillPaint.setColor(rangePaint.getColor());
        // 51 of 255 is 20% opacity, so the target band stays faint behind the data.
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
        fadedTitleTextPaint.setColor(chartView.primaryPaint.getColor());
        fadedTitleTextPaint.setTypeface(typeface);
        fadedTitleTextPaint.setAntiAlias(true);
        fadedTitleTextPaint.setAlpha(100);
        fadedTitleTextPaint.setTextSize(chartView.resources.getDimensionPixelSize(2131165401));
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
        upperLimitFillPaint.setColor(upperLimitLinePaint.getColor());
        upperLimitFillPaint.setAlpha(30);
        valueDotPaint.setColor(valuePaint.getColor());
        valueDotPaint.setAlpha(200);
        alertPaint.setStyle(fillStyle);
        alertPaint.setStrokeWidth(3.0F);
        alertPaint.setColor(Color.RED);
        alertPaint.setAlpha(200);
        alertTextPaint.setColor(Color.RED);
        alertTextPaint.setAlpha(200);
        alertTextPaint.setTextAlign(Paint.Align.CENTER);
        alertTextPaint.setTextSize(chartView.resources.getDimensionPixelSize(2131165403));
        // Drives fling and scroll animation for the chart.
        chartView.scroller = new Scroller(activity);
        GestureDetector detector = new GestureDetector(chartView.getContext(), new CompositeGestureListener(chartView, 0));
        chartView.setOnTouchListener(new GestureTouchListener(detector));
        chartView.setLongClickable(true);
        chartView.setScale(0);
        // Draws the chart into an off-screen GPU layer. The layer is redrawn only when the view is
        // invalidated.
        chartView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        graphView = chartView;
        graphView.setBackgroundColor(Color.WHITE);

        final FrameLayout contentLayout = rootView.findViewById(R.id.contentFrame);
        // A new chart view is added on every onCreateView call.
        contentLayout.addView(graphView);

        return rootView;
    }
}
