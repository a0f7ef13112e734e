package com.garrotix.activities;

import android.content.Context;
import android.view.View;

/**
 * Layout direction check of the assistant's setup screen.
 */
public final class LayoutDirectionCheck {

    private LayoutDirectionCheck() {
    }

    /** Whether the screen runs right to left, where the forward arrow would point back. */
    public static boolean isRightToLeft(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
