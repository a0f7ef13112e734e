/*
 * View that draws a set of Graphic objects over the camera preview. Every field change and onDraw
 * happen under one lock, so graphics can change from other threads while the UI thread draws; each
 * mutator calls postInvalidate, which may be called from any thread, after leaving the lock.
 */
package com.galrivik.barcodereader.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import camera.Graphic;

import java.util.HashSet;
import java.util.Iterator;

public class GraphicOverlay<T extends Graphic> extends View {
    /**
     * Guards graphics, focusedGraphic, the preview size and the scale factors.
     */
    public final Object lock;
    public int previewWidth;
    public float widthScaleFactor;
    public int previewHeight;
    public float heightScaleFactor;
    public final HashSet graphics;
    public Graphic focusedGraphic;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        lock = new Object();
        widthScaleFactor = 1.0f;
        heightScaleFactor = 1.0f;
        graphics = new HashSet<>();
    }

    public final void clear() {
        synchronized(lock) {
            graphics.clear();
            focusedGraphic = null;
        }

        postInvalidate();
    }

    public final void remove(Graphic graphic) {
        synchronized(lock) {
            graphics.remove(graphic);
            // Removing the focused graphic, matched by equals, also clears focus.
            if (focusedGraphic != null && focusedGraphic.equals(graphic)) {
                focusedGraphic = null;
            }
        }

        postInvalidate();
    }

    /**
     * Sizes are in preview pixels; onDraw turns them into scale factors.
     */
    public final void setCameraInfo(int previewWidth, int previewHeight) {
        synchronized(lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
        }
        postInvalidate();
    }

    /**
     * Returns focusedGraphic, which is null after clear or after that graphic is removed.
     */
    public T getFirstGraphic() {
        synchronized(lock) {
            return (T) focusedGraphic;
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized(lock) {
            if (previewWidth != 0 && previewHeight != 0) {
                // Factors map preview pixels to canvas pixels, e.g. a 1080-wide canvas over a
                // 1024-wide preview gives about 1.055; they keep their last values, 1.0 at first,
                // until both preview sizes are non-zero.
                widthScaleFactor = ((float)canvas.getWidth()) / ((float)previewWidth);
                heightScaleFactor = ((float)canvas.getHeight()) / ((float)previewHeight);
            }

            // Draw order follows HashSet iteration, which is unspecified.
            Iterator iterator = graphics.iterator();
            while (iterator.hasNext()) {
                T graphic = (T)iterator.next();
                graphic.draw(canvas);
            }
        }
    }
}
