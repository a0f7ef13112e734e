// Stand-in for the Wear support library's GridViewPager (com.google.android.support:wearable),
// which is not served: a plain frame that shows one page of its adapter at a time.
// Swiping is not done here.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class GridViewPager extends FrameLayout {

    /** Listens for page changes. */
    public interface OnPageChangeListener {
        /** A page was selected. */
        void onPageSelected(int row, int column);

        /** A page is scrolled. */
        void onPageScrolled(int row, int column, float rowOffset, float columnOffset);

        /** The scroll state changed. */
        void onPageScrollStateChanged(int state);
    }

    /** Whether a page change waits for the next layout. */
    public boolean populatePending;
    /** Whether the pager has not been laid out yet. */
    public boolean firstLayout = true;

    private FragmentGridPagerAdapter adapter;
    private OnPageChangeListener listener;
    private int currentRow;
    private int currentColumn;

    public GridViewPager(Context context) {
        super(context);
    }

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the pages and shows the first one. */
    public void setAdapter(FragmentGridPagerAdapter adapter) {
        this.adapter = adapter;
        currentRow = 0;
        currentColumn = 0;
        adapter.show(getId(), 0, 0);
    }

    public FragmentGridPagerAdapter getAdapter() {
        return adapter;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    /** Shows the page at this row and column, when the adapter has it, and tells the listener. */
    public void setCurrentItem(int row, int column, boolean smoothScroll, boolean always) {
        if (row < 0 || row >= adapter.getRowCount() || column < 0 || column >= adapter.getColumnCount(row)) {
            return;
        }
        if (!always && row == currentRow && column == currentColumn) {
            return;
        }
        currentRow = row;
        currentColumn = column;
        adapter.show(getId(), row, column);
        if (listener != null) {
            listener.onPageSelected(row, column);
        }
    }

    /** The column of the page shown. */
    public int getCurrentColumn() {
        return currentColumn;
    }
}
