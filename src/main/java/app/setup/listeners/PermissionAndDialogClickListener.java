/*
 * Handles clicks on the wizard's personal info step by action code. Code 0 opens the camera
 * through the wizard activity when camera permission is granted. Without permission, it asks
 * directly, or shows an indefinite snackbar first when a rationale is due. Code 1 asks to confirm
 * deleting an existing profile photo, code 2 shows a choice list anchored to the clicked view, and
 * any other code opens a date picker set from the stored birthday.
 */
package app.setup.listeners;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import app.insulin.PreferenceHelper;

import app.ui.ClickDispatcher;
import app.ui.DateDialog;
import app.ui.DateSetListener;
import app.ui.ItemSelectionListener;

import app.ui2.UiHelper;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import com.garrotix.activities.setup.PersonalInfoFragment;
import com.garrotix.activities.setup.SetupWizardActivity;

import java.util.Calendar;

public final class PermissionAndDialogClickListener implements View.OnClickListener {
    public final PersonalInfoFragment fragment;
    public final int action;

    public PermissionAndDialogClickListener(PersonalInfoFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                // The granted path returns at once, so no request or snackbar follows; the cast
                // requires the host to be a SetupWizardActivity.
                if (ContextCompat.checkSelfPermission(fragment.requireActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    if (fragment.getActivity() != null) {
                        ((SetupWizardActivity) fragment.getActivity()).launchCamera();
                    }
                    return;
                }

                String[] permissions = new String[] {Manifest.permission.CAMERA};
                // With no rationale due, the system prompt is shown directly, and its result
                // reaches the activity's permission callback under request code 1111.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        fragment.getActivity(),
                        Manifest.permission.CAMERA
                )) {
                    ActivityCompat.requestPermissions(
                            fragment.getActivity(),
                            permissions,
                            1111
                    );
                } else {
                    // Duration -2 keeps the snackbar up until it is dismissed; its OK action hands
                    // the same permission array to ClickDispatcher with code 21.
                    Snackbar.make(fragment.getView(), 2131887520, -2).setAction(
                            android.R.string.ok,
                            new ClickDispatcher(21, fragment, permissions)
                    ).show();
                }
                break;

            case 1:
                // If the current user has no saved photo, the click does nothing. On OK,
                // SetupResultListener code 1 deletes the photo, clears the wizard's cached photo
                // and updates the avatar.
                if (UiHelper.hasProfilePhoto(fragment.getActivity(), PreferenceHelper.getCurrentUserId()))
                    UiHelper.showAlertDialog(
                            fragment.getActivity(),
                            new SetupResultListener(this, 1),
                            fragment.getString(2131888119),
                            fragment.getString(2131886631),
                            fragment.getString(2131886461),
                            fragment.getString(2131886459),
                            false
                    );
                break;

            case 2:
                // The picked item is reported through ItemSelectionListener code 28, which holds
                // this listener.
                UiHelper.showChoiceDialog(
                        fragment.getContext(),
                        fragment.getString(2131887529),
                        view,
                        fragment.getResources().getStringArray(2130903102),
                        new ItemSelectionListener(this, 28)
                );
                break;

            default:
                PersonalInfoFragment fragment = this.fragment;
                // Year, month and day are read from birthdayCalendar, where Calendar.MONTH is
                // zero-based; the chosen date comes back through DateSetListener code 11.
                DateDialog.show(
                        fragment.getActivity(),
                        fragment.getString(2131887543),
                        new DateSetListener(this, 11),
                        fragment.birthdayCalendar.get(Calendar.YEAR),
                        fragment.birthdayCalendar.get(Calendar.MONTH),
                        fragment.birthdayCalendar.get(Calendar.DAY_OF_MONTH)
                );
        }
    }
}
