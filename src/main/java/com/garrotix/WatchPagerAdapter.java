package com.garrotix;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.wearable.view.FragmentGridPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The watch app's pages, in one row: the day's values from the phone, then the log entry page
 * that the phone's "/open_log_entry" opens (column 1).
 */
public class WatchPagerAdapter extends FragmentGridPagerAdapter {

    /** Holds one page. */
    public static final class PageHolder {
        public final PageFragment fragment;

        PageHolder(PageFragment fragment) {
            this.fragment = fragment;
        }
    }

    private final List<PageHolder> holders = new ArrayList<>();

    public WatchPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
        holders.add(new PageHolder(PageFragment.newInstance(R.string.watch_page_stats, "/message_stats")));
        holders.add(new PageHolder(PageFragment.newInstance(R.string.watch_page_entry, "/message_save_info")));
    }

    public List<PageHolder> getHolders() {
        return holders;
    }

    /** The page at this row and column. */
    public Fragment getPage(int row, int column) {
        return holders.get(column).fragment;
    }

    @Override
    public Fragment getFragment(int row, int column) {
        return getPage(row, column);
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    @Override
    public int getColumnCount(int row) {
        return holders.size();
    }
}
