/*
 * Shows analytics as a two-page tabbed screen: a ViewPager gets a TabPagerAdapter and is linked to
 * the TabLayout, and the activity holds a trends fragment and a patterns fragment. onCreate builds
 * the tabs and opens on the second page when the launching intent carries a true "showPatterns"
 * extra. Each onResume sets the root layout, calls the base resume, and then starts a progress
 * task that shows loading text while the analytics are generated.
 */
package com.garrotix.activities;

import app.analytics.PatternsFragment;
import app.analytics.TrendsFragment;
import app.callback.CallbackDispatcher;
import com.garrotix.activities.BaseActivity;
import app.listeners.TabPagerAdapter;
import app.ui.TimeSpanController;
import app.ui2.UiHelper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.garrotix.R;

import java.util.List;

public class AnalyticsActivity extends BaseActivity
{
    public static final int defaultTab = 0;
    public ViewPager viewPager;
    public TabPagerAdapter pagerAdapter;
    public List pages;
    public TextView titleView;

    /** The time-span picker, reloaded with the patterns page; null while none is shown. */
    public TimeSpanController timeSpanController;

    /**
     * Trends comes first and patterns second. onCreate selects pager item 1 when patterns are
     * requested.
     */
    public final Fragment[] fragments =
        {
            new TrendsFragment(),
            new PatternsFragment(),
        };

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.title_activity_analytics));

        setContentLayout(R.layout.tab_activity);

        // hide the secondary title view when the main title view exists
        this.titleView = findViewById(2131298023);
        TextView secondaryTitleView = findViewById(2131298022);
        // Either lookup can return null in a layout without that view, so the secondary title is
        // hidden only when both views exist.
        if (this.titleView != null && secondaryTitleView != null)
        {
            secondaryTitleView.setVisibility(View.GONE);
        }
        this.showHomeButton = true;

        // create page adapter
        this.pagerAdapter = new TabPagerAdapter(this, this.getSupportFragmentManager(), 0);

        // set pager
        this.viewPager = findViewById(R.id.viewpager);
        this.viewPager.setAdapter(this.pagerAdapter);

        // set tabs
        TabLayout tabLayout = findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(this.viewPager);

        // set activity tab
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Missing extras or a false flag keep the pager on its first item. The extra is removed
        // after use, so later reads of this intent no longer find the flag.
        if (extras != null && extras.getBoolean("showPatterns", false) == true)
        {
            this.viewPager.setCurrentItem(1);
            intent.removeExtra("showPatterns");
        }
    }

    /**
     * Runs on every resume, so the analytics task and its progress dialog start again each time
     * the screen comes back to the foreground.
     */
    @Override
    public final void onResume()
    {
        // set toolbar options
        this.setRootLayout(2131296362);

        // call super method
        super.onResume();

        // show progress task
        UiHelper.showProgressTask(this, new CallbackDispatcher(this, 5), this.getString(R.string.progress_dialog_loading_data), this.getString(R.string.task_title_generate_analytics));
    }

    /**
     * A fixed name is returned rather than one derived from the class, so renaming the class does
     * not change it.
     */
    @Override
    public final String getScreenName()
    {
        return "AnalyticsActivity";
    }
}
