/*
 * Inset listener that sets a view's padding on each side to a fixed base value plus the current
 * insets of the requested types, so content stays clear of those areas. The insets are returned
 * unchanged for further handling. Example: a base top of 16 with a 24 px top inset gives a top
 * padding of 40.
 */
package app.ui2;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import androidx.core.graphics.Insets;

public final class WindowInsetsMarginListener implements OnApplyWindowInsetsListener {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public WindowInsetsMarginListener(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override  // androidx.core.view.OnApplyWindowInsetsListener
    public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets insetValues = insets.getInsets(135);
        int insetLeft = insetValues.left;
        int insetTop = insetValues.top;
        int insetRight = insetValues.right;
        int insetBottom = insetValues.bottom;
        v.setPadding(this.left + insetLeft, this.top + insetTop, this.right + insetRight, this.bottom + insetBottom);
        return insets;
    }
}
