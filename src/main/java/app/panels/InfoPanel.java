package app.panels;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The dashboard's info panel. The dashboard asks it to update whenever the menu is refreshed.
 */
public class InfoPanel extends FrameLayout {

    public InfoPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Redraws the panel with the current settings. */
    public void update() {
        requestLayout();
        invalidate();
    }
}
