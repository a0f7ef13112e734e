/*
 * Barcode scanning screen. onCreate builds the action bar with a checkbox and a cancel button,
 * then either builds the camera source at once or asks for the camera permission and builds it in
 * onRequestPermissionsResult once granted. createCameraSource wires a Play Services barcode
 * detector to a CameraManager through a FrameProcessor; onResume hands that manager to the
 * CameraSourcePreview to start, onPause stops it and onDestroy releases it. Touch events feed a
 * scale detector and a gesture detector.
 */
package com.galrivik.barcodereader;

import com.garrotix.R;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import app.fendaria.ActionClickListener;

import app.ui.ClickDispatcher;
import app.ui.CompositeGestureListener;
import app.ui.ToggleListener;
import app.ui.ClickHandler;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import capture.CaptureListener;
import capture.BarcodeProcessorFactory;
import capture.ScaleListener;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.snackbar.Snackbar;
import com.galrivik.barcodereader.ui.camera.CameraSourcePreview;
import com.galrivik.barcodereader.ui.camera.GraphicOverlay;

import camera.FrameProcessor;
import camera.CameraManager;


import com.garrotix.activities.BaseActivity;

import java.io.IOException;

public final class BarcodeCaptureActivity extends BaseActivity {
    // Request codes for the Play Services error dialog and the camera permission
    private static final int RC_HANDLE_GMS = 9001;
    /**
     * Passed to requestPermissions and checked in onRequestPermissionsResult; results with any
     * other code go to the superclass.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    public CameraSourcePreview cameraPreview;
    public GraphicOverlay graphicOverlay;

    /**
     * Stays null until createCameraSource completes, so onResume skips starting while permission
     * is still pending; it is set back to null if starting fails.
     */
    public CameraManager cameraSource;

    public boolean autoFocusEnabled = true;
    public boolean tapFocusPending = false;
    public boolean flashEnabled = false;

    public GestureDetector gestureDetector;
    public ScaleGestureDetector scaleDetector;

    public final CaptureListener listener = new CaptureListener(this);

    public boolean permissionRequested = false;

    @Override
    public final void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.barcodemain);

        // Show a logo and a custom view in the action bar
        ActionBar supportActionBar = getSupportActionBar();
        // ActionBar display flags: clear home-as-up (4), then turn on show-home (2), use-logo (1)
        // and show-custom (16); each call changes only the bits in its mask.
        supportActionBar.setDisplayOptions(0, 4);
        supportActionBar.setDisplayOptions(2, 2);
        supportActionBar.setDisplayOptions(1, 1);
        supportActionBar.setDisplayOptions(16, 16);
        supportActionBar.setLogo(R.drawable.back);

        // With no parent and attachToRoot false the view is not added; setCustomView attaches it.
        View customActionBarView = LayoutInflater.from(supportActionBar.getThemedContext())
                .inflate(R.layout.barcodeactionbar, null,
                        false);
        supportActionBar.setCustomView(customActionBarView);

        CheckBox cb = supportActionBar.getCustomView().findViewById(R.id.flash);
        cb.setOnCheckedChangeListener(new ToggleListener(this, 1));

        supportActionBar.getCustomView().findViewById(R.id.cancel_button)
                .setOnClickListener(new ClickHandler(this, 11));

        cameraPreview = findViewById(R.id.preview);
        graphicOverlay = findViewById(R.id.graphicOverlay);

        // Missing extras read as false, giving no continuous focus mode and no torch.
        boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", false);
        boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);

        int rc = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            createCameraSource(autoFocus, useFlash);
        } else {
            final String[] permissions = new String[]{android.Manifest.permission.CAMERA};

            // When no rationale is needed the system dialog opens directly; otherwise an
            // indefinite Snackbar explains why and its OK action goes to ClickDispatcher with the
            // same permission array.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            } else {
                View.OnClickListener clickListener = new ClickDispatcher(this, permissions, 10);
                Snackbar.make(graphicOverlay, R.string.permission_camera_rationale,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(android.R.string.ok, clickListener)
                        .show();
            }
        }

        // Created whatever the permission outcome, so onTouchEvent can use them without null
        // checks.
        gestureDetector = new GestureDetector(this, new CompositeGestureListener(this, 1));
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener(this));
    }

    /**
     * Called only after onCreate has looked up graphicOverlay, since the processor factory stores
     * that reference here. Builds everything without opening the camera; that happens later in
     * CameraSourcePreview.startIfReady.
     */
    public final void createCameraSource(boolean autoFocus, boolean useFlash) {
        Context context = getApplicationContext();

        // Bit mask of the barcode formats to detect
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context)
                .setBarcodeFormats(1888).build();
        BarcodeProcessorFactory processorFactory = new BarcodeProcessorFactory();
        processorFactory.graphicOverlay = graphicOverlay;
        processorFactory.activity = this;
        // MultiProcessor creates a tracker per detected item through the factory, which is why the
        // overlay and activity are stored on it first.
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(processorFactory).build());

        if (!barcodeDetector.isOperational()) {
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // registerReceiver with a null receiver only returns the sticky low-storage intent, if
            // any, so a non-null result means storage is low and a toast is shown; setup continues
            // either way.
            boolean hasLowStorage = registerReceiver(null, lowStorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
                getString(R.string.low_storage_error);
            }
        }

        Context appContext = getApplicationContext();
        CameraManager cameraManager = new CameraManager();
        // Checked before any field is set, so a null context fails with IllegalArgumentException.
        if (appContext == null) {
            throw new IllegalArgumentException("No context supplied.");
        }
        cameraManager.context = appContext;
        // Requested preview size and frame rate, 1600 by 1024 at 15 frames per second; the preview
        // later reads the manager's previewSize for its layout.
        cameraManager.requestedPreviewWidth = 1600;
        cameraManager.requestedPreviewHeight = 1024;
        cameraManager.requestedFps = 15.0f;

        // Each mode is a Camera.Parameters constant when its extra is true and null otherwise.
        cameraManager.focusMode = autoFocus ? (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) : null;
        cameraManager.flashMode = useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null;
        // startIfReady later runs this FrameProcessor on its own thread.
        cameraManager.frameProcessor = new FrameProcessor(cameraManager, barcodeDetector);

        // Assigned only after full setup, so onResume never sees a half-configured manager.
        cameraSource = cameraManager;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        // Both detectors run before the results are combined, so neither is skipped when the other
        // consumes the event; the superclass runs only if neither did.
        boolean b = scaleDetector.onTouchEvent(e);
        boolean c = gestureDetector.onTouchEvent(e);
        return b || c || super.onTouchEvent(e);
    }

    @Override
    public final void onResume() {
        super.onResume();

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int code = apiAvailability.isGooglePlayServicesAvailable(getApplicationContext());
        // Missing or outdated Play Services shows its error dialog, but the camera start below is
        // still tried.
        if (code != ConnectionResult.SUCCESS) {
            Dialog errorDialog = apiAvailability.getErrorDialog(this, code, RC_HANDLE_GMS);
            errorDialog.show();
        }

        CameraManager source = cameraSource;
        if (source != null) {
            try {
                CameraSourcePreview preview = cameraPreview;
                // The preview gets the overlay and manager on each resume; startIfReady opens the
                // camera now if the surface is available, or a later layout pass retries it.
                preview.graphicOverlay = graphicOverlay;
                preview.cameraSource = source;
                preview.startRequested = true;
                preview.startIfReady();
            } catch (IOException e) {
                // A failed start releases the manager and drops it, so later resumes do nothing
                // until createCameraSource runs again.
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        CameraSourcePreview preview = cameraPreview;
        if (preview != null) {
            // Stops through the preview's reference, which onResume set.
            CameraManager source = preview.cameraSource;
            if (source != null) {
                source.stop();
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        CameraSourcePreview preview = cameraPreview;
        if (preview != null) {
            CameraManager source = preview.cameraSource;
            if (source != null) {
                source.release();
                // Clearing the preview's reference after release means a later lifecycle call will
                // not stop a released manager.
                preview.cameraSource = null;
            }
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array counts as a denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", false);
            boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);
            // Reads the same extras as onCreate so the source matches one built with permission
            // already granted.
            createCameraSource(autoFocus, useFlash);
            return;
        }

        Object o = grantResults.length > 0 ? grantResults[0] : "(empty)";
        String.valueOf(o);

        // On denial a dialog says the camera permission is needed; its OK button goes to
        // ActionClickListener with 3.
        DialogInterface.OnClickListener dialogListener = new ActionClickListener(this, 3);

        new AlertDialog.Builder(this)
                .setTitle("Barcode reader")
                .setMessage(R.string.no_camera_permission)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .show();
    }
}
