package camera;

import android.view.SurfaceHolder;

import com.galrivik.barcodereader.ui.camera.CameraSourcePreview;

import java.io.IOException;

/**
 * Tracks the preview surface of a CameraSourcePreview. A new surface may start a camera start that
 * was requested earlier; a destroyed one only clears the flag.
 */
public final class SurfaceCallback implements SurfaceHolder.Callback {
    public final CameraSourcePreview preview;

    public SurfaceCallback(CameraSourcePreview preview) {
        this.preview = preview;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        preview.surfaceAvailable = true;
        try {
            preview.startIfReady();
        } catch (SecurityException | IOException e) {
            // Without the camera permission or an openable camera the preview stays empty.
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        preview.surfaceAvailable = false;
    }
}
