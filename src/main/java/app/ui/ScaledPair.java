/*
 * Holds two floats and the scale used for them. The three-argument form stores both multiplied by
 * scale, e.g. (2, 3, 1.5) gives 3.0 and 4.5. applyScale false stores them as given.
 */
package app.ui;

public final class ScaledPair {
    public final float first;
    public final float scale;
    /**
     * -1 means no index has been set yet; this is the only mutable field.
     */
    public int index = -1;
    public final float second;

    public ScaledPair(float first, float second, float scale) {
        this(first, second, scale, true);
    }

    public ScaledPair(float first, float second, float scale, boolean applyScale) {
        super();
        this.scale = scale;
        this.first = applyScale ? first * scale : first;
        this.second = applyScale ? second * scale : second;
    }
}
