/*
 * Sets up the trends screen. onCreateView inflates the layout, has the host AnalyticsActivity
 * center the chart, and stores the container and title views. It then asks a new AlertsHelper for
 * the top alert from the shared StatsEngine and posts an ActionRunnable on the container. onResume
 * reapplies the font scale to the whole view tree each time the fragment returns.
 */
package app.analytics;

import androidx.core.content.ContextCompat;

import app.listeners.ActionRunnable;
import app.ui2.UiHelper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garrotix.R;
import com.garrotix.activities.AnalyticsActivity;

import app.insulin.AlertsHelper;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;

public class TrendsFragment extends Fragment
{
    public AnalyticsActivity activity;
    public AlertsHelper statsHelper;
    public View rootView;
    public View chartView;
    public TextView titleView;
    public LinearLayout container;
    public float density;

    /**
     * Takes the fragment as its context and reads its activity field, so it works only after
     * onCreateView. The caller must add the returned bar to a layout.
     */
    public static TextView createSeparator(TrendsFragment context)
    {
        TextView item = new TextView(context.activity, null, 2131952837);
        item.setHeight(context.getResources().getDimensionPixelSize(2131165420));
        item.setBackgroundColor(ContextCompat.getColor(context.activity, 2131100293));
        return item;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        activity = (AnalyticsActivity) getActivity();

        rootView = inflater.inflate(2131492896, container, false);

        chartView = rootView.findViewById(R.id.chartView);
        activity.fitContentInMiddle(chartView);

        density = UiHelper.dpToPx(1, getResources());

        // Analytics
        this.container = rootView.findViewById(R.id.container);
        titleView = rootView.findViewById(R.id.trendsTitleView);
        statsHelper = new AlertsHelper(activity);
        StatsEngine stats = StatsEngine.getInstance(activity);
        statsHelper.getTopAlert(stats);

        // Posting defers the runnable until the current UI work ends, after every field above is
        // assigned.
        this.container.post(new ActionRunnable(this, 19));

        return rootView;
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        UiHelper.applyTextScale(rootView, PreferenceHelper.getFontScale());
    }
}
