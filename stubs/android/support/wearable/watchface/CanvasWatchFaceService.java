// Stand-in for the Wear support library's CanvasWatchFaceService (com.google.android.support:
// wearable), which is not served: a watch face whose engine draws onto its surface's canvas.
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends WatchFaceService {

    /** Makes the face's engine. */
    public abstract Engine a();

    public class Engine extends WatchFaceService.Engine {

        /** Draws the face onto the surface now, when it has one. */
        public void invalidate() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = holder == null ? null : holder.lockCanvas();
            if (canvas == null) {
                return;
            }
            try {
                onDraw(canvas, holder.getSurfaceFrame());
            } finally {
                holder.unlockCanvasAndPost(canvas);
            }
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }
    }
}
