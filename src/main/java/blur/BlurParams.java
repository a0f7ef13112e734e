package blur;

/**
 * How to blur a snapshot: the blur radius in pixels of the scaled-down image, the factor the
 * image is scaled down by first, and the size of the result.
 */
public class BlurParams {
    public int radius;
    public int sampling = 1;
    public int width;
    public int height;
}
