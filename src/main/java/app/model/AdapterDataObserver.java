/*
 * Data observer with two kinds of owner. Type 0 calls the ViewPager's f() on both change and
 * invalidation. Otherwise, a change re-shows a P0_2 only while its D is showing, and invalidation
 * dismisses it.
 */
package app.model;

import android.database.DataSetObserver;

import androidx.appcompat.widget.P0_2;
import androidx.viewpager.widget.ViewPager;

public final class AdapterDataObserver extends DataSetObserver {
    public final int type;
    public final Object owner;

    public AdapterDataObserver(Object owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void onChanged() {
        switch (type) {
            case 0:
                ((ViewPager)owner).f();
                break;
            default:
                P0_2 popup = (P0_2)owner;
                // Showing only when already visible keeps a data change from opening a hidden
                // popup.
                if (popup.D.isShowing()) {
                    popup.show();
                }
        }

    }

    @Override
    public final void onInvalidated() {
        switch (type) {
            case 0:
                ((ViewPager)owner).f();
                break;
            default:
                ((P0_2)owner).dismiss();
        }

    }
}
