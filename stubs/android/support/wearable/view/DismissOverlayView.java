// Stand-in for the Wear support library's DismissOverlayView (com.google.android.support:
// wearable), which is not served: a hidden overlay with an intro text and an exit button that
// closes the activity.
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
    public final TextView introText;
    /** The exit button. */
    public final Button exitButton;

    public DismissOverlayView(Context context) {
        this(context, null);
    }

    public DismissOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.argb(200, 0, 0, 0));
        introText = new TextView(context);
        introText.setText("Long press to exit");
        introText.setTextColor(Color.WHITE);
        addView(introText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        exitButton = new Button(context);
        exitButton.setId(getResources().getIdentifier("dismiss_overlay_button", "id", context.getPackageName()));
        exitButton.setText("Exit");
        exitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
            }
        });
        addView(exitButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setVisibility(GONE);
    }
}
