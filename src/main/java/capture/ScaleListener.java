package capture;

import android.hardware.Camera;
import android.view.ScaleGestureDetector;

import com.galrivik.barcodereader.BarcodeCaptureActivity;

import camera.CameraManager;

/**
 * Pinch zoom for the barcode scanner. The zoom changes once the pinch ends, by the gesture's scale
 * factor, within the camera's zoom range.
 */
public final class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
    public final BarcodeCaptureActivity activity;

    public ScaleListener(BarcodeCaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        CameraManager source = activity.cameraSource;
        if (source == null) {
            return;
        }
        float scale = detector.getScaleFactor();
        synchronized (source.lock) {
            Camera camera = source.camera;
            if (camera == null) {
                return;
            }
            Camera.Parameters params = camera.getParameters();
            if (!params.isZoomSupported()) {
                return;
            }
            int maxZoom = params.getMaxZoom();
            int zoom = params.getZoom() + 1;
            // Zooming in multiplies the level, zooming out divides it; for example 1.5 from
            // level 10 of 30 gives 16.
            float newZoom = scale > 1 ? zoom + scale * (maxZoom / 10f) : zoom * scale;
            int level = Math.round(newZoom) - 1;
            params.setZoom(Math.max(0, Math.min(maxZoom, level)));
            camera.setParameters(params);
        }
    }
}
