// Stand-in for the Wear support library's DismissOverlayView (com.google.android.support:
// wearable), which is not served: a hidden overlay with an intro text and an exit button that
// closes the activity. Fields keep the short names its caller uses.
package android.support.wearable.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class DismissOverlayView extends FrameLayout {

    /** The intro text. */
    public final TextView a_3;
    /** The exit button. */
    public final Button b;

    public DismissOverlayView(Context context) {
        this(context, null);
    }

    public DismissOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.argb(200, 0, 0, 0));
        a_3 = new TextView(context);
        a_3.setText("Long press to exit");
        a_3.setTextColor(Color.WHITE);
        addView(a_3, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        b = new Button(context);
        b.setId(getResources().getIdentifier("dismiss_overlay_button", "id", context.getPackageName()));
        b.setText("Exit");
        b.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
            }
        });
        addView(b, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setVisibility(GONE);
    }
}
