/*
 * Base for row layouts that inflate their own content and can switch between a clickable and a
 * plain look. The constructor inflates getLayoutID() into the row itself. That call runs during
 * super construction, before subclass fields are set. bindViews must be called with the inflated
 * view before applyListener, which reads the frame, primaryView and secondaryView fields.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.ui2.UiHelper;
import com.garrotix.R;

public abstract class SelectableRowLayout extends RelativeLayout {

    public Context context;
    public FrameLayout frame;
    public View primaryView;
    public View secondaryView;

    public SelectableRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflateLayout(context);
    }

    public abstract int getLayoutID();

    /**
     * A null listener makes the row plain: not clickable, no selectable foreground, both extra
     * views gone, and 4 dp of horizontal padding on the frame. Any listener gives the opposite,
     * with zero padding.
     */
    public final void applyListener(View.OnClickListener listener) {

        boolean isClickable = true;
        if (listener == null) {
            isClickable = false;
        }

        frame.setClickable(isClickable);
        frame.setForeground(isClickable ? androidx.core.content.ContextCompat.getDrawable(this.context, R.drawable.selectable_item_background) : null);
        frame.setOnClickListener(listener);

        primaryView.setVisibility(isClickable ? VISIBLE : GONE);
        secondaryView.setVisibility(isClickable ? VISIBLE : GONE);

        // Depending on the click state of this view, also set the padding for the frame itself in case it isn't clickable
        int padding = (int) UiHelper.dpToPx(4.0F, this.context.getResources());
        frame.setPadding(isClickable ? 0 : padding, 0, isClickable ? 0 : padding, 0);
    }

    public final void bindViews(int frameResId, int primaryResId, int secondaryResId, View view) {
        frame = (FrameLayout) view.findViewById(frameResId);
        primaryView = view.findViewById(primaryResId);
        secondaryView = view.findViewById(secondaryResId);
    }

    public View inflateLayout(Context context) {
        this.context = context;
        // With attachToRoot true, the layout's views become children of this row, and the row
        // itself is returned.
        return LayoutInflater.from(this.context).inflate(this.getLayoutID(), this, true);
    }

}
