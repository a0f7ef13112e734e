/*
 * Both types compute (f − 1)^5 + 1, a curve that starts fast and flattens. It maps 0 to 0 and 1 to
 * 1, and 0.5 to 1 − 0.03125 = 0.96875.
 */
package app.model;

import android.view.animation.Interpolator;

public final class EaseOutQuintInterpolator implements Interpolator {
    public final int type;

    public EaseOutQuintInterpolator(int type) {
        this.type = type;
    }

    @Override
    public final float getInterpolation(float f) {
        switch (type) {
            case 0:
                f = f - 1.0F;
                return f * f * f * f * f + 1.0F;
            default:
                f = f - 1.0F;
                return f * f * f * f * f + 1.0f;
        }
    }
}
