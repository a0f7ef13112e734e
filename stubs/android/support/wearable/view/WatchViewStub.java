// Stand-in for the Wear support library's WatchViewStub (com.google.android.support:wearable),
// which is not served: inflates its rectLayout, or its roundLayout on a round screen, into itself
// and tells the listener.
package android.support.wearable.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {

    /** Told when the layout is inflated. */
    public interface OnLayoutInflatedListener {
        void onLayoutInflated();
    }

    private int rectLayout;
    private int roundLayout;
    private boolean inflated;

    public WatchViewStub(Context context) {
        super(context);
    }

    public WatchViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
        String packageName = context.getPackageName();
        int rectAttr = getResources().getIdentifier("rectLayout", "attr", packageName);
        int roundAttr = getResources().getIdentifier("roundLayout", "attr", packageName);
        // obtainStyledAttributes needs the attribute ids in ascending order
        boolean rectFirst = rectAttr < roundAttr;
        TypedArray values = context.obtainStyledAttributes(attrs,
                rectFirst ? new int[] {rectAttr, roundAttr} : new int[] {roundAttr, rectAttr});
        rectLayout = values.getResourceId(rectFirst ? 0 : 1, 0);
        roundLayout = values.getResourceId(rectFirst ? 1 : 0, 0);
        values.recycle();
    }

    /** Inflates the layout for the screen's shape, then tells the listener. */
    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        if (!inflated) {
            inflated = true;
            boolean round = getResources().getConfiguration().isScreenRound();
            LayoutInflater.from(getContext()).inflate(round ? roundLayout : rectLayout, this, true);
        }
        listener.onLayoutInflated();
    }
}
