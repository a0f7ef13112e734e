package camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import com.google.android.gms.common.images.Size;

import java.io.IOException;
import java.util.List;

/**
 * The back camera feeding the barcode scanner. Callers set the requested preview size, frame
 * rate, focus and flash modes and the frame processor, then open the camera with createCamera
 * under lock. Frames go to frameProcessor through the preview callback.
 */
public final class CameraManager {
    public final Object lock = new Object();
    public Context context;
    public Camera camera;
    public Thread processingThread;
    public FrameProcessor frameProcessor;
    public Size previewSize;
    /** Frame rotation in the vision Frame constants, 0 to 3 quarter turns. */
    public int rotation;

    public int requestedPreviewWidth = 1024;
    public int requestedPreviewHeight = 768;
    public float requestedFps = 30.0f;
    public String focusMode;
    public String flashMode;

    /**
     * Opens the first back-facing camera and applies the requested settings. Settings the camera
     * does not support are skipped. Throws when no back camera exists.
     */
    public final Camera createCamera() throws IOException {
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        if (cameraId == -1) {
            throw new IOException("Could not find requested camera.");
        }
        Camera newCamera = Camera.open(cameraId);
        Camera.Parameters parameters = newCamera.getParameters();

        // The supported size closest in area and shape to the requested one
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            int diff = Math.abs(size.width - requestedPreviewWidth) + Math.abs(size.height - requestedPreviewHeight);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
            previewSize = new Size(best.width, best.height);
        } else {
            Camera.Size current = parameters.getPreviewSize();
            previewSize = new Size(current.width, current.height);
        }

        // The fps range whose bounds are nearest the requested rate, in the camera's 1000x units
        int target = (int) (requestedFps * 1000.0f);
        int[] bestRange = null;
        int bestRangeDiff = Integer.MAX_VALUE;
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        if (ranges != null) {
            for (int[] range : ranges) {
                int diff = Math.abs(target - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX]) + Math.abs(target - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                if (diff < bestRangeDiff) {
                    bestRange = range;
                    bestRangeDiff = diff;
                }
            }
        }
        if (bestRange != null) {
            parameters.setPreviewFpsRange(bestRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], bestRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
        parameters.setPreviewFormat(android.graphics.ImageFormat.NV21);

        int degrees = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: break;
        }
        int angle = (info.orientation - degrees + 360) % 360;
        rotation = angle / 90;
        newCamera.setDisplayOrientation(angle);
        parameters.setRotation(angle);

        if (focusMode != null && parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        } else {
            focusMode = null;
        }
        if (flashMode != null && parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(flashMode)) {
            parameters.setFlashMode(flashMode);
        } else {
            flashMode = null;
        }
        newCamera.setParameters(parameters);

        FrameProcessor processor = frameProcessor;
        newCamera.setPreviewCallback((data, cam) -> processor.setNextFrame(data, cam));
        return newCamera;
    }

    /**
     * Stops the processing thread and closes the camera. The settings and the frame processor are
     * kept, so the camera can be opened again.
     */
    public final void stop() {
        synchronized (lock) {
            if (frameProcessor != null) {
                frameProcessor.setActive(false);
            }
            if (processingThread != null) {
                try {
                    processingThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                processingThread = null;
            }
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                try {
                    camera.setPreviewDisplay(null);
                } catch (Exception e) {
                    // The preview display is dropped with the camera anyway.
                }
                camera.release();
                camera = null;
            }
        }
    }

    /**
     * Stops the camera and releases the detector; the manager cannot be started again.
     */
    public final void release() {
        synchronized (lock) {
            stop();
            if (frameProcessor != null) {
                frameProcessor.release();
            }
        }
    }
}
