/*
 * Abstract adapter; subclasses supply the page count, titles, update hooks and change
 * notification. Its observable holds DataSetObservers, such as AdapterDataObserver, that the
 * adapter notifies when its data changes.
 */
package app.model;

import android.database.DataSetObservable;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

public abstract class PagerAdapter {
    public final DataSetObservable observable = new DataSetObservable();

    // Acquires and releases this adapter's monitor without doing anything else.
    public final void syncLock() {
        // Because the block is empty, the call only waits until any other thread holding this
        // monitor releases it.
        synchronized(this){};
    }

    public abstract int getCount();

    public abstract String getPageTitle(int position);

    public abstract void startUpdate(Fragment item);

    public abstract void finishUpdate(ViewPager pager);

    public abstract void notifyDataSetChanged();
}
