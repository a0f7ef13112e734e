/*
 * Base activity that lets subclasses get a picture from the camera or the gallery. onCreate
 * registers two result launchers whose results go to CameraResultListener, code 0 for
 * pickImageLauncher and 1 for takePictureLauncher. launchCamera asks for camera permission when
 * needed, creates a temporary JPEG file and passes its content URI to the camera app. Subclasses
 * must implement onImageReceived.
 */
package app.listeners;

import com.garrotix.activities.BaseActivity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.garrotix.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class PhotoCaptureActivity extends BaseActivity {
    /**
     * Lets onRequestPermissionsResult recognise the camera permission request.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 817;
    public final Handler handler = new Handler();

    public ActivityResultLauncher<Intent> pickImageLauncher;
    public ActivityResultLauncher<Intent> takePictureLauncher;
    /**
     * Content URI of the latest capture file. The camera app writes the full image there, and it
     * is replaced on each launch.
     */
    public Uri photoUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AndroidX requires launchers to be registered while the activity is being created, before
        // it starts, which is why this happens in onCreate.
        pickImageLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new CameraResultListener(this, 0)
        );
        takePictureLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new CameraResultListener(this, 1)
        );
    }

    public abstract void onImageReceived(Bitmap bitmap);
    /**
     * No-op unless a subclass overrides it.
     */
    public void onImageCancelled() {}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request returns an empty grantResults array, which is ignored. A grant
        // calls launchCamera again, and this time its permission check passes.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0) {
            int grantResult = grantResults[0];
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            } else if (grantResult == PackageManager.PERMISSION_DENIED) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.permissions_title)
                        .setMessage(R.string.camera_permission_denied)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
    }

    public final void showImageSourceDialog() {
        // ImageSourceListener receives the index of the tapped option: 0 for camera, 1 for
        // gallery.
        String[] options = {getString(R.string.take_a_photo), getString(R.string.choose_from_gallery)};
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.add_photo))
                .setItems(options, new ImageSourceListener(this))
                .show();
    }

    public final void launchCamera() {
        // Without the permission, the method asks for it and returns. The camera is then started
        // from onRequestPermissionsResult.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Nothing happens if no app can handle the capture intent.
        if (intent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                // The file name is "JPEG_" plus the local time stamp plus "_", then the random
                // digits createTempFile adds, then ".jpg", in the app's external Pictures folder.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                photoFile = File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // If the file could not be created, the camera is not launched.
            if (photoFile != null) {
                // The authority string must match the FileProvider declared in the manifest, or
                // getUriForFile throws.
                photoUri = FileProvider.getUriForFile(this, "com.garrotix.provider", photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                takePictureLauncher.launch(intent);
            }
        }
    }
}
