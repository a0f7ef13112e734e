// Stand-in for the Wear support library's FragmentGridPagerAdapter (com.google.android.support:
// wearable), which is not served: the pages of a GridViewPager, one fragment per row and column.
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;

public abstract class FragmentGridPagerAdapter {
    private final FragmentManager fragmentManager;

    public FragmentGridPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /** The page at this row and column. */
    public abstract Fragment getFragment(int row, int column);

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    /** Shows the page in the container view. */
    void show(int containerId, int row, int column) {
        fragmentManager.beginTransaction().replace(containerId, getFragment(row, column)).commit();
        fragmentManager.executePendingTransactions();
    }
}
