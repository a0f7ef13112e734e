package ads;

import android.graphics.drawable.Drawable;

/**
 * A drawable that plays its animation while the animating flag is set.
 */
public abstract class AdConfig extends Drawable {
    public boolean animating;

    public void setAnimating(boolean animating) {
        this.animating = animating;
    }
}
