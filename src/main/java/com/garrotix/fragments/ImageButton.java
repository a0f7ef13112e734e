/*
 * A clickable frame holding one image, inflated from a layout and set up from XML attributes: a
 * drawable for the image and a style flag that can add a dark green border. Clicks go to a
 * ClickHandler, and disabling the button blocks clicks and fades the image.
 */
package com.garrotix.fragments;

import androidx.core.content.ContextCompat;

import app.ui.ClickHandler;

import com.garrotix.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;


public class ImageButton   extends FrameLayout {
    public static final int DEFAULT_FLAG = 0;
    public final ImageView leftImageView;

    public ImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);

        final LayoutInflater inflater = LayoutInflater.from(context);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ImageButton, 0, 0);
        // Only style value 1 adds the border; the default 0, or any other value, leaves the
        // background as inflated.
        int style = a.getInt(0, DEFAULT_FLAG);
        // Inflated without a parent, so the root's XML layout params are dropped and addView gives
        // it default ones.
        View inflatedView = inflater.inflate(R.layout.image_button, null);

        Drawable start = a.getDrawable(1);
        leftImageView = inflatedView.findViewById(R.id.imageLeft);
        setLeftImage(start);

        if (style == 1) {
            inflatedView.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.dark_green_border));
        }

        addView(inflatedView);
        a.recycle();

        super.setOnClickListener(new ClickHandler(this, 5));
    }

    public Drawable getLeftImage() {
        return leftImageView.getDrawable();
    }

    public void setLeftImage(Drawable image) {
        leftImageView.setImageDrawable(image);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        setClickable(enabled);
        // When disabled, the image drops to 40 percent opacity.
        leftImageView.setAlpha(enabled ? 1.0f : 0.4f);
    }
}
