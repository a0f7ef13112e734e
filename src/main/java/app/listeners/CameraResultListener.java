package app.listeners;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.dispatch.TaskRunnable;

/**
 * Result of PhotoCaptureActivity's launchers. Kind 0 is the gallery pick, whose image comes back
 * as the result's data URI; kind 1 is the camera capture, which wrote the image to photoUri. The
 * image is loaded off the main thread and handed to onImageReceived; anything else cancels.
 */
public final class CameraResultListener implements ActivityResultCallback<ActivityResult> {
    public final PhotoCaptureActivity activity;
    public final int kind;

    public CameraResultListener(PhotoCaptureActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        Uri uri = null;
        if (result != null && result.getResultCode() == Activity.RESULT_OK) {
            if (kind == 0) {
                Intent data = result.getData();
                uri = data != null ? data.getData() : null;
            } else {
                uri = activity.photoUri;
            }
        }
        if (uri == null) {
            activity.onImageCancelled();
            return;
        }
        new Thread(new TaskRunnable(14, activity, uri)).start();
    }
}
