// Stand-in for the Wear support library's WatchFaceStyle (com.google.android.support:wearable),
// which is not served: the style a watch face asks the system for. Builder members keep the short
// names its callers use; nothing reads the style here, as no Wear system UI runs.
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
        backgroundVisibility = builder.a;
        showSystemUiTime = builder.b;
        statusBarGravity = builder.c;
        hotwordIndicatorGravity = builder.d;
        acceptsTapEvents = builder.e;
    }

    public static class Builder {
        /** Background visibility of peeking cards. */
        public int a;
        /** Whether the system draws the time. */
        public boolean b;
        /** Gravity of the status icons. */
        public int c;
        /** Gravity of the hotword indicator. */
        public int d;
        /** Whether the face gets tap events. */
        public boolean e;
        private int cardPeekMode;

        public Builder(Service service) {
        }

        /** Sets the card peek mode. */
        public Builder a(int cardPeekMode) {
            this.cardPeekMode = cardPeekMode;
            return this;
        }

        /** Builds the style. */
        public WatchFaceStyle a() {
            return new WatchFaceStyle(this);
        }
    }
}
