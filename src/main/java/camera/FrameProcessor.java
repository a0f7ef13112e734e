package camera;

import android.hardware.Camera;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.nio.ByteBuffer;

/**
 * Hands camera preview frames to a detector on its own thread. Only the newest frame is kept, so
 * a slow detector skips frames instead of queueing them.
 */
public final class FrameProcessor implements Runnable {
    public final CameraManager source;
    public Detector<?> detector;
    public final Object frameLock = new Object();
    public boolean active = true;
    public byte[] pendingData;
    public long startMillis = android.os.SystemClock.elapsedRealtime();
    public int frameId = 0;

    public FrameProcessor(CameraManager source, Detector<?> detector) {
        this.source = source;
        this.detector = detector;
    }

    /**
     * Stopping wakes the processing thread so it can end.
     */
    public final void setActive(boolean active) {
        synchronized (frameLock) {
            this.active = active;
            frameLock.notifyAll();
        }
    }

    /**
     * Called from the camera's preview callback. The previous unprocessed frame is dropped.
     */
    public final void setNextFrame(byte[] data, Camera camera) {
        synchronized (frameLock) {
            pendingData = data;
            frameLock.notifyAll();
        }
    }

    /**
     * Must only be called after the processing thread has ended.
     */
    public final void release() {
        if (detector != null) {
            detector.release();
            detector = null;
        }
    }

    @Override
    public final void run() {
        while (true) {
            Frame frame;
            synchronized (frameLock) {
                while (active && pendingData == null) {
                    try {
                        frameLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!active) {
                    return;
                }
                com.google.android.gms.common.images.Size size = source.previewSize;
                frame = new Frame.Builder()
                        .setImageData(ByteBuffer.wrap(pendingData), size.getWidth(), size.getHeight(), android.graphics.ImageFormat.NV21)
                        .setId(frameId++)
                        .setTimestampMillis(android.os.SystemClock.elapsedRealtime() - startMillis)
                        .setRotation(source.rotation)
                        .build();
                pendingData = null;
            }
            try {
                if (detector != null) {
                    detector.receiveFrame(frame);
                }
            } catch (Throwable t) {
                // A failing frame is skipped; the next one is tried.
            }
        }
    }
}
