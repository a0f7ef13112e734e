// Stand-in for the Wear support library's WatchFaceService (com.google.android.support:wearable),
// which is not served: a wallpaper service whose engine is told of ambient mode, properties, time
// ticks and taps. No Wear system calls it here.
package android.support.wearable.watchface;

import android.graphics.Rect;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.WindowInsets;

public abstract class WatchFaceService extends WallpaperService {
    public static final int INTERRUPTION_FILTER_NONE = 3;
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";
    public static final String PROPERTY_BURN_IN_PROTECTION = "burn_in_protection";

    /** Makes the face's engine. */
    public abstract Engine b();

    public class Engine extends WallpaperService.Engine {
        /** Whether the watch is in ambient mode. */
        public boolean ambientMode;
        private WatchFaceStyle watchFaceStyle;
        private int interruptionFilter;

        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
            this.watchFaceStyle = watchFaceStyle;
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        /** Called each minute. */
        public void onTimeTick() {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            ambientMode = inAmbientMode;
        }

        public void onInterruptionFilterChanged(int interruptionFilter) {
            this.interruptionFilter = interruptionFilter;
        }

        public void onPeekCardPositionUpdate(Rect rect) {
        }

        /** Tells the face whether the screen is round. */
        public void onApplyWindowInsets(WindowInsets insets) {
        }

        /** A tap of this type at x, y. */
        public void onTapCommand(int tapType, int x, int y) {
        }
    }
}
