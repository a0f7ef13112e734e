package app.listeners;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Item click of PhotoCaptureActivity's image source dialog: item 0 takes a photo with the camera,
 * item 1 picks an image from the gallery.
 */
public final class ImageSourceListener implements DialogInterface.OnClickListener {
    public final PhotoCaptureActivity activity;

    public ImageSourceListener(PhotoCaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            activity.launchCamera();
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            activity.pickImageLauncher.launch(intent);
        }
    }
}
