/*
 * Accessibility delegate with two modes chosen by type. Type 0 serves a ViewPager. It reports the
 * ViewPager class name, marks the pager scrollable when pager.e is set and its getCount() exceeds
 * 1, and fills item count and index for scroll events. It offers forward and backward scroll
 * actions only in directions the pager can scroll, and performs them by moving current item f by
 * one. Other types forward node info and actions to the b field of a D_2 host. Node info also
 * passes the view's child adapter position to the adapter's c method when that adapter is an A_2.
 */
package app.model;

import accessibility.NodeInfo;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.view.b_2;
import androidx.preference.A_2;
import androidx.preference.D_2;
import androidx.recyclerview.widget.I;
import androidx.viewpager.widget.ViewPager;

public final class AccessibilityDelegateWrapper extends b_2 {
    public final Object host;
    public final int type;

    public AccessibilityDelegateWrapper(Object host, int type) {
        this.type = type;
        this.host = host;
    }

    @Override
    public void onInitializeAccessibilityEvent(View view, AccessibilityEvent event) {
        switch (type) {
            case 0:
                super.onInitializeAccessibilityEvent(view, event);
                event.setClassName(ViewPager.class.getName());
                ViewPager pager = (ViewPager)host;
                boolean scrollable;
                // Example: a null pager.e or a count of 1 gives a non-scrollable event.
                if (pager.e != null && pager.e.getCount() > 1) {
                    scrollable = true;
                } else {
                    scrollable = false;
                }

                event.setScrollable(scrollable);
                // 4096 is AccessibilityEvent.TYPE_VIEW_SCROLLED; from and to both use the single
                // current index f.
                if (event.getEventType() == 4096) {
                    if (pager.e != null) {
                        event.setItemCount(pager.e.getCount());
                        event.setFromIndex(pager.f);
                        event.setToIndex(pager.f);
                    }
                }
                break;
            default:
                super.onInitializeAccessibilityEvent(view, event);
        }

    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View view, NodeInfo info) {
        switch (type) {
            case 0:
                super.onInitializeAccessibilityNodeInfo(view, info);
                info.setClassName(ViewPager.class.getName());
                ViewPager pager = (ViewPager)host;
                boolean scrollable;
                if (pager.e != null && pager.e.getCount() > 1) {
                    scrollable = true;
                } else {
                    scrollable = false;
                }

                info.setScrollable(scrollable);
                if (pager.canScrollHorizontally(1)) {
                    // 4096 and 8192 are the standard values of ACTION_SCROLL_FORWARD and
                    // ACTION_SCROLL_BACKWARD.
                    info.addAction(4096);
                }

                if (pager.canScrollHorizontally(-1)) {
                    info.addAction(8192);
                }
                break;
            default:
                D_2 delegate = (D_2)host;
                delegate.b.onInitializeAccessibilityNodeInfo(view, info);
                int position = delegate.a.getChildAdapterPosition(view);
                I adapter = delegate.a.getAdapter();
                // The c call is made only for A_2 adapters; other adapters get just the forwarded
                // node info.
                if (adapter instanceof A_2) {
                    ((A_2)adapter).c(position);
                }
        }
    }

    @Override
    public final boolean performAccessibilityAction(View view, int action, Bundle arguments) {
        switch (type) {
            case 0:
                // The superclass gets the first chance; the pager scrolls itself only when the
                // action was left unhandled.
                boolean handled = super.performAccessibilityAction(view, action, arguments);
                boolean result;
                if (!handled) {
                    ViewPager pager = (ViewPager)host;
                    // Example: with f at 2 and room to scroll right, action 4096 selects item 3
                    // and returns true; on the last page it returns false.
                    if (action != 4096) {
                        if (action == 8192 && pager.canScrollHorizontally(-1)) {
                            pager.setCurrentItem(pager.f - 1);
                            result = true;
                        } else {
                            result = false;
                        }
                    } else if (pager.canScrollHorizontally(1)) {
                        pager.setCurrentItem(pager.f + 1);
                        result = true;
                    } else {
                        result = false;
                    }
                } else {
                    result = true;
                }

                return result;
            default:
                return ((D_2)host).b.performAccessibilityAction(view, action, arguments);
        }
    }
}
