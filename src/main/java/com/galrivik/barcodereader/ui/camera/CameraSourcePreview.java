/*
 * ViewGroup that hosts a SurfaceView for the camera preview, centers it at the preview's aspect
 * ratio, and starts the CameraManager once both startRequested and surfaceAvailable are true.
 * startRequested is set by the owner when it supplies the manager; surfaceAvailable is set by
 * nothing in this class, while the SurfaceCallback registered on the holder receives this view.
 * Every layout pass retries the start, so whichever condition is met last triggers it.
 */
package com.galrivik.barcodereader.ui.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;

import camera.CameraManager;
import camera.SurfaceCallback;

import java.io.IOException;

public class CameraSourcePreview extends ViewGroup {
    public final SurfaceView surfaceView;
    public boolean startRequested;
    public boolean surfaceAvailable;

    public CameraManager cameraSource;
    public GraphicOverlay graphicOverlay;

    public final Context context;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        startRequested = false;
        surfaceAvailable = false;

        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback(this));
        addView(surfaceView);
    }

    /**
     * Requires cameraSource to be non-null whenever startRequested is true. The camera is opened
     * under the manager's lock and only when none is open, so repeated calls neither open a second
     * camera nor start a second processing thread.
     */
    public final void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            CameraManager source = this.cameraSource;
            SurfaceHolder holder = surfaceView.getHolder();
            synchronized (source.lock) {
                if (source.camera == null) {
                    source.camera = source.createCamera();
                    try {
                        source.camera.setPreviewDisplay(holder);
                        source.camera.startPreview();
                    } catch (IOException | RuntimeException e) {
                        source.camera.release();
                        source.camera = null;
                        throw e;
                    }
                    // The thread starts only after the preview runs, and the processor is marked
                    // active before the thread starts.
                    source.processingThread = new Thread(source.frameProcessor);
                    source.frameProcessor.setActive(true);
                    source.processingThread.start();
                }
            }

            if (graphicOverlay != null) {
                Size size = cameraSource.previewSize;
                int min = Math.min(size.getWidth(), size.getHeight());
                int max = Math.max(size.getWidth(), size.getHeight());

                int config = context.getResources().getConfiguration().orientation;
                // Any orientation other than portrait is treated as landscape, so the overlay gets
                // the long side as width; portrait gets it as height.
                if (config == Configuration.ORIENTATION_LANDSCAPE || config != Configuration.ORIENTATION_PORTRAIT) {
                    graphicOverlay.setCameraInfo(max, min);
                } else {
                    graphicOverlay.setCameraInfo(min, max);
                }
                graphicOverlay.clear();
            }
            // Cleared only on success, so a later layout pass does not restart a source that is
            // already running.
            startRequested = false;
        }
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        CameraManager source = this.cameraSource;
        Size size;
        int width;
        int height;
        if (source != null && (size = source.previewSize) != null) {
            width = size.getWidth();
            height = size.getHeight();
        } else {
            // Fallback when there is no manager or no preview size yet.
            width = 320;
            height = 240;
        }

        int orientation = context.getResources().getConfiguration().orientation;
        // The same non-portrait rule as in startIfReady; width and height are swapped.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE || orientation != Configuration.ORIENTATION_PORTRAIT) {
            int swap = width;
            width = height;
            height = swap;
        }

        // Fit the children into the view while keeping the preview aspect ratio
        int layoutWidth = right - left;
        int layoutHeight = bottom - top;
        float heightValue = height;
        float widthValue = width;
        // Full width is assumed first, childHeight = layoutWidth * width / height, and full height
        // is used if that is too tall. E.g. portrait 1080 by 1920 with a 1600 by 1024 preview
        // gives 1687, under 1920, so the child is 1080 by 1687 with a top offset of 116.
        int childHeight = (int) (layoutWidth / heightValue * widthValue);
        int childWidth;
        if (childHeight > layoutHeight) {
            childWidth = (int) (layoutHeight / widthValue * heightValue);
            childHeight = layoutHeight;
        } else {
            childWidth = layoutWidth;
        }

        // Every child gets the same centered box.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childLeft = (layoutWidth - childWidth) / 2;
            int childTop = (layoutHeight - childHeight) / 2;
            child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
        }

        try {
            // A SecurityException or IOException here is logged rather than thrown out of layout.
            startIfReady();
        } catch (SecurityException | IOException e) {
            Log.e("CameraSourcePreview", "Could not start camera source.", e);
        }
    }
}
