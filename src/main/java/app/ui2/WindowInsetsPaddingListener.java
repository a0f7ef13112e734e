/*
 * Inset listener that either gives a child bar view the top inset or pads the whole view. When the
 * view with viewId is found, the bar's height becomes the top inset plus extraHeight and its top
 * padding becomes the inset. The outer view then takes only the left, right and bottom insets, so
 * the top is not counted twice. Without that child, all four insets become the outer view's
 * padding. Example: a top inset of 24 and an extraHeight of 56 give an 80 px bar.
 */
package app.ui2;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import androidx.core.graphics.Insets;

public final class WindowInsetsPaddingListener implements OnApplyWindowInsetsListener {
    public final int viewId;
    public final int extraHeight;

    public WindowInsetsPaddingListener(int viewId, int extraHeight) {
        this.viewId = viewId;
        this.extraHeight = extraHeight;
    }

    @Override  // androidx.core.view.OnApplyWindowInsetsListener
    public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets insetValues = insets.getInsets(135);
        View statusBar = v.findViewById(viewId);
        if (statusBar != null) {
            ViewGroup.LayoutParams layoutParams = statusBar.getLayoutParams();
            layoutParams.height = insetValues.top + extraHeight;
            statusBar.setLayoutParams(layoutParams);
            statusBar.setPadding(
                    statusBar.getPaddingLeft(),
                    insetValues.top,
                    statusBar.getPaddingRight(),
                    statusBar.getPaddingBottom()
            );
            v.setPadding(insetValues.left, 0, insetValues.right, insetValues.bottom);
        } else {
            v.setPadding(insetValues.left, insetValues.top, insetValues.right, insetValues.bottom);
        }
        return insets;
    }
}
