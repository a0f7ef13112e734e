/*
 * Supplies a view pager with fragments that the host activity owns. Mode 0 serves the analytics
 * screen with two titled tabs, and any other mode serves the log entry screen with three. The page
 * count and each page come from the host's fragments array, while tab titles come from string
 * resources.
 */
package app.listeners;

import com.garrotix.activities.BaseActivity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.garrotix.activities.AnalyticsActivity;
import com.garrotix.activities.LogEntryActivity;

import java.util.Locale;

public final class TabPagerAdapter extends FragmentPagerAdapter {

    public final int mode;

    public final BaseActivity host;

    /**
     * host must be an AnalyticsActivity for mode 0 and a LogEntryActivity otherwise, or the casts
     * below throw.
     */
    public TabPagerAdapter(BaseActivity host, FragmentManager fm, int mode) {
        super(fm);
        this.mode = mode;
        this.host = host;
    }

    // Number of pages
    @Override
    public final int getCount() {
        switch (mode) {
            case 0: {
                return ((AnalyticsActivity) this.host).fragments.length;
            }
            default: {
                return ((LogEntryActivity) this.host).fragments.length;
            }
        }
    }

    // Title of the page at the given position
    @Override
    public final String getPageTitle(int position) {
        switch (mode) {
            case 0: {
                // Only positions 0 and 1 have titles here; any other position gets null, so a
                // longer fragments array shows untitled tabs.
                if (position != 0) {
                    if (position != 1) {
                        return null;
                    } else {
                        return ((AnalyticsActivity) this.host).getString(2131886302);
                    }
                } else {
                    return ((AnalyticsActivity) this.host).getString(2131886300);
                }
            }
            default: {
                if (position != 0) {
                    if (position != 1) {
                        if (position != 2) {
                            return null;
                        } else {
                            // Log entry titles are upper-cased with the default locale, while
                            // analytics titles keep their resource casing.
                            return ((LogEntryActivity) this.host).getString(2131887164).toUpperCase(Locale.getDefault());
                        }
                    } else {
                        return ((LogEntryActivity) this.host).getString(2131886864).toUpperCase(Locale.getDefault());
                    }
                } else {
                    return ((LogEntryActivity) this.host).getString(2131887165).toUpperCase(Locale.getDefault());
                }
            }
        }
    }

    // Fragment shown at the given position
    @Override
    public final Fragment getItem(int position) {
        switch (mode) {
            case 0: {
                // The activity owns these fragments; a position at or past the array length
                // throws.
                return ((AnalyticsActivity) this.host).fragments[position];
            }
            default: {
                return ((LogEntryActivity) this.host).fragments[position];
            }
        }
    }
}
