package camera;

import android.graphics.Canvas;

/**
 * One item drawn by GraphicOverlay above the camera preview. The overlay calls draw under its
 * lock, with the canvas already sized to the overlay.
 */
public abstract class Graphic {

    public abstract void draw(Canvas canvas);
}
