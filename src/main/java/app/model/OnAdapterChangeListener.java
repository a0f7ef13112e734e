/*
 * Callback taking a ViewPager together with its old and new PagerAdapter.
 */
package app.model;

import androidx.viewpager.widget.ViewPager;

public interface OnAdapterChangeListener {
    void onAdapterChanged(ViewPager viewPager, PagerAdapter oldAdapter, PagerAdapter newAdapter);
}
