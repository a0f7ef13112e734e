/*
 * Handles clicks on the wizard's login page, with the action code fixed at construction. Code 0
 * finishes the host activity and opens the login screen flagged as a new registration that returns
 * to the wizard. Any other code activates the login button and shows a privacy policy dialog. On
 * OK, that dialog's callback opens profile editing with the same two flags.
 */
package app.setup.listeners;

import android.content.Intent;
import android.view.View;

import app.ui.PrivacyPolicyDialog;

import com.garrotix.activities.LoginActivity;

import com.garrotix.activities.setup.WizardLoginFragment;

public final class LoginRedirectClickListener implements View.OnClickListener {
    public final WizardLoginFragment fragment;
    public final int action;

    public LoginRedirectClickListener(WizardLoginFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                // The hosting activity is finished first, and the intent is built from the
                // fragment afterwards.
                fragment.requireActivity().finish();
                Intent intent = new Intent(
                        fragment.getActivity(),
                        LoginActivity.class
                );
                intent.putExtra("new_registry", true);
                intent.putExtra("return_to_wizard", true);
                fragment.startActivity(intent);
                break;

            default:
                WizardLoginFragment fragment = this.fragment;
                fragment.loginButton.setActivated(true);
                // Callback code 3 falls into SetupCallbackListener's default branch, which casts
                // this listener back to reach the fragment.
                PrivacyPolicyDialog.create(
                        fragment.getActivity(),
                        fragment.getString(2131887525),
                        new SetupCallbackListener(3, this)
                );
        }
    }
}
