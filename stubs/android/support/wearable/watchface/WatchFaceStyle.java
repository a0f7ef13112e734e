// Stand-in for the Wear support library's WatchFaceStyle (com.google.android.support:wearable),
// which is not served: the style a watch face asks the system for.
// Nothing reads the style here, as no Wear system UI runs.
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {
    public final int cardPeekMode;
    public final int backgroundVisibility;
    public final boolean showSystemUiTime;
    public final int statusBarGravity;
    public final int hotwordIndicatorGravity;
    public final boolean acceptsTapEvents;

    WatchFaceStyle(Builder builder) {
        cardPeekMode = builder.cardPeekMode;
        backgroundVisibility = builder.backgroundVisibility;
        showSystemUiTime = builder.showSystemUiTime;
        statusBarGravity = builder.statusBarGravity;
        hotwordIndicatorGravity = builder.hotwordIndicatorGravity;
        acceptsTapEvents = builder.acceptsTapEvents;
    }

    public static class Builder {
        /** Background visibility of peeking cards. */
        public int backgroundVisibility;
        /** Whether the system draws the time. */
        public boolean showSystemUiTime;
        /** Gravity of the status icons. */
        public int statusBarGravity;
        /** Gravity of the hotword indicator. */
        public int hotwordIndicatorGravity;
        /** Whether the face gets tap events. */
        public boolean acceptsTapEvents;
        private int cardPeekMode;

        public Builder(Service service) {
        }

        /** Sets the card peek mode. */
        public Builder setCardPeekMode(int cardPeekMode) {
            this.cardPeekMode = cardPeekMode;
            return this;
        }

        /** Builds the style. */
        public WatchFaceStyle build() {
            return new WatchFaceStyle(this);
        }
    }
}
