package bodymap;

/**
 * Receives taps on the injection-site body map, in window coordinates.
 */
public interface SiteCallback {
    void onPointerTap(float x, float y);
}
