package com.garrotix.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import app.database.EntryStore;
import app.database.LogEntry;
import app.fendaria.ActionRunnable;
import app.insulin.TimeRange;
import app.sync.ReportUtils;
import app.ui.PieChartView;
import app.ui.PieSlice;

/**
 * A pie of the glucose readings of one part of the day (0 night, 1 morning, 2 afternoon, 3
 * evening; six hours each) split by range, from too low to too high. The chart is drawn into a
 * bitmap shown in the fragment.
 */
public class PieChartFragment extends Fragment {

    /** Argument: the part of the day, 0 to 3. */
    public static final String ARG_PART = "part";

    public FrameLayout chartContainer;
    public ImageView bitmapView;
    public PieChartView chartView;
    public Bitmap cachedBitmap;
    /** Key of this chart's bitmap in the bitmap cache. */
    public int selectedSlice;

    public static PieChartFragment newInstance(int part) {
        PieChartFragment fragment = new PieChartFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PART, part);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        selectedSlice = 100 + requireArguments().getInt(ARG_PART);
        chartView = new PieChartView(context, null);
        chartView.setData("", new ArrayList());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        chartContainer = new FrameLayout(inflater.getContext());
        bitmapView = new ImageView(inflater.getContext());
        chartContainer.addView(bitmapView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return chartContainer;
    }

    /** Counts the readings of this part of the day in the range; run off the UI thread. */
    public void loadData(Context context, TimeRange range, String title) {
        int part = requireArguments().getInt(ARG_PART);
        LinkedHashMap<Integer, Integer> counts = new LinkedHashMap<>();
        Cursor cursor = EntryStore.getInstance(context).queryEntriesBetween(range.startFromDayCount(), range.endOrNow());
        Calendar calendar = Calendar.getInstance();
        try {
            while (cursor.moveToNext()) {
                LogEntry entry = EntryStore.entryFromCursor(cursor);
                if (entry.glucose <= 0) continue;
                calendar.setTimeInMillis(entry.timestamp);
                if (calendar.get(Calendar.HOUR_OF_DAY) / 6 != part) continue;
                int colorRes = ReportUtils.getGlucoseColorResIdMmol(entry.glucose);
                Integer count = counts.get(colorRes);
                counts.put(colorRes, count == null ? 1 : count + 1);
            }
        } finally {
            cursor.close();
        }
        ArrayList<PieSlice> slices = new ArrayList<>();
        for (Map.Entry<Integer, Integer> count : counts.entrySet()) {
            slices.add(new PieSlice(count.getValue(), 0, ContextCompat.getColor(context, count.getKey()), String.valueOf(count.getValue())));
        }
        chartView.setData(title, slices);
    }

    /** Draws the chart again: with render, into a new bitmap once the container is laid out. */
    public void updateChart(boolean render) {
        if (render && chartContainer != null) {
            chartContainer.post(new ActionRunnable(this, 7));
        } else {
            chartView.invalidate();
        }
    }
}
