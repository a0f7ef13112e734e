package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotix.R;
import de.hdodenhof.circleimageview.CircleImageView;

/**
 * A row with a circular image and a text label. The constructor does not assign container, image
 * or label, so they must be set before any setter or setEnabled is called.
 */
public final class ImageTextRow extends LinearLayout {

    public View container;
    public CircleImageView image;
    public TextView label;

    public ImageTextRow(Context context) {
        super(context);
    }

    /**
     * Returns the image view
     *
     * @return The circle image view
     */
    public CircleImageView getImage() {
        return image;
    }

    /**
     * Sets enabled state for this view
     */
    @Override
    public void setEnabled(boolean enabled) {

        super.setEnabled(enabled);
        label.setEnabled(enabled);
        container.setEnabled(enabled);
        // The row's own clickability follows the enabled flag, and label and container are updated
        // with it.
        this.setClickable(enabled);

    }

    /**
     * Sets the image for this view
     *
     * @param bitmap The image bitmap
     */
    public void setImage(Bitmap bitmap) {
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        } else {
            // A null bitmap falls back to the ic_local_dining drawable. The cast requires that
            // resource to resolve to a BitmapDrawable, or it throws ClassCastException.
            image.setImageBitmap(((BitmapDrawable) androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_local_dining)).getBitmap());
        }
    }

    /**
     * Sets the OnClick listener on this view
     *
     * @param l The click listener
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        // The listener is attached to container, not to this row view itself.
        container.setOnClickListener(l);
    }

    public void setRightDrawable(int resDrawable) {
        // Places the drawable at the right of the label and clears the other three sides. Passing
        // 0 removes it.
        label.setCompoundDrawablesWithIntrinsicBounds(0, 0, resDrawable, 0);
    }

    /**
     * Sets the text for the row
     *
     * @param text The text
     */
    public void setText(CharSequence text) {
        label.setText(text);
    }

    /**
     * Sets the text color for this view
     *
     * @param resId The color resource id
     */
    public void setTextColor(int resId) {
        // resId is a color resource id, not a color value. It is resolved against this view's
        // context.
        label.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), resId));
    }

}
