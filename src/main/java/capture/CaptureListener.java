package capture;

import android.hardware.Camera;

import com.galrivik.barcodereader.BarcodeCaptureActivity;

/**
 * Finishes a tap-to-focus on the barcode scanner. After the tapped area is focused, continuous
 * focus is restored when the camera supports it.
 */
public final class CaptureListener implements Camera.AutoFocusCallback {
    public final BarcodeCaptureActivity activity;

    public CaptureListener(BarcodeCaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (!activity.tapFocusPending) {
            return;
        }
        activity.tapFocusPending = false;
        if (activity.autoFocusEnabled) {
            try {
                Camera.Parameters params = camera.getParameters();
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(params);
            } catch (RuntimeException e) {
                // The camera keeps the focus of the tap.
            }
        }
    }
}
