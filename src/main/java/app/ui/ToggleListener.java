/*
 * Reacts to a check change, with kind choosing the action. Kind 0 enables an InputRow's field and
 * focuses it when checked. Kind 1 switches the barcode camera's torch. Any other kind saves the
 * calculator warning-sound preference and sets both warning-sound check boxes in the calculator
 * activity. target is cast to the class that fits the kind, so the kind passed in must match the
 * callback object.
 */
package app.ui;

import android.hardware.Camera;
import android.view.KeyEvent;
import android.widget.CompoundButton;

import camera.CameraManager;
import app.prefs.PrefsHelper;
import app.prefs.TaggedHolder;

import com.garrotix.activities.CalculatorActivity;
import com.galrivik.barcodereader.BarcodeCaptureActivity;

public final class ToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final int kind;
    public final KeyEvent.Callback target;

    public ToggleListener(KeyEvent.Callback callback, int kind) {
        this.kind = kind;
        this.target = callback;
    }

    @Override
    public final void onCheckedChanged(CompoundButton checkButton, boolean isChecked) {
        switch (this.kind) {
            case 0:
                ((InputRow)this.target).inputView.setEnabled(isChecked);
                if (isChecked) {
                    ((InputRow)this.target).inputView.requestFocus();
                }
                break;
            case 1:
                CameraManager cameraSource = ((BarcodeCaptureActivity)this.target).cameraSource;
                if (cameraSource != null) {
                    // "torch" and "off" are Camera.Parameters flash mode values.
                    String flashMode = isChecked ? "torch" : "off";
                    // The camera field is checked and used under cameraSource.lock, so for other
                    // code taking that lock the check and the parameter change happen as one step.
                    synchronized (cameraSource.lock) {
                        if (cameraSource.camera != null) {
                            Camera.Parameters parameters = cameraSource.camera.getParameters();
                            java.util.List<String> supportedModes = parameters.getSupportedFlashModes();
                            // The mode is applied and recorded only if the device lists it. A null
                            // list (no flash) or a missing mode leaves the camera and flashMode as
                            // they were.
                            if (supportedModes != null && supportedModes.contains(flashMode)) {
                                parameters.setFlashMode(flashMode);
                                cameraSource.camera.setParameters(parameters);
                                cameraSource.flashMode = flashMode;
                            }
                        }
                    }
                }
                break;
            default:
                CalculatorActivity activity = (CalculatorActivity)this.target;
                TaggedHolder prefsEditor = PrefsHelper.edit(activity);
                prefsEditor.putBooleanPref("PREF_CALCULATOR_WARNING_SOUND_ENABLED", isChecked);
                prefsEditor.commitEdits();
                // setChecked notifies a listener only when the state actually changes, so the box
                // that triggered this call is not notified again.
                activity.warningSoundCheck.setChecked(isChecked);
                activity.foodWarningSoundCheck.setChecked(isChecked);
        }
    }
}
