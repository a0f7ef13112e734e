/*
 * Keeps the entry pager and activity.currentFragment in step. On each page change the outgoing
 * fragment saves its entry before the new fragment becomes current and refreshes its time
 * displays. Inputs are disabled while a page is dragged.
 */
package app.listeners;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import androidx.viewpager.widget.ViewPager;

import app.logentry.LogEntryBaseFragment;
import com.garrotix.activities.LogEntryActivity;

public final class LogEntryPageListener extends ViewPager.SimpleOnPageChangeListener {
    public final LogEntryActivity activity;

    public LogEntryPageListener(LogEntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        LogEntryActivity activity = this.activity;
        // State 0 is idle and 1 is dragging. State 2, settling, leaves inputs as they are, and the
        // soft keyboard is hidden on every state change.
        if (state == 0) {
            activity.currentFragment.setInputsEnabled(true);
        } else if (state == 1) {
            activity.currentFragment.setInputsEnabled(false);
        }
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activity.viewPager.getWindowToken(), 0);
    }

    @Override
    public final void onPageSelected(int position) {
        LogEntryActivity activity = this.activity;
        LogEntryBaseFragment baseFragment = activity.currentFragment;
        // currentFragment is null before the first page has been selected, so there is nothing to
        // save.
        if (baseFragment != null) {
            baseFragment.saveEntry();
        }
        // position indexes fragments directly, so that array must have one element per pager page.
        LogEntryBaseFragment fragment = activity.fragments[position];
        activity.currentFragment = fragment;
        fragment.updateTimeDisplays();
    }
}
