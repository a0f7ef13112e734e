/*
 * Setup wizard page offering two choices, creating an account or logging in, and both are handled
 * by LoginRedirectClickListener, told apart by the integer 0 or 1. commit() always returns true
 * because the page writes no settings.
 */
package com.garrotix.activities.setup;

import app.setup.listeners.LoginRedirectClickListener;
import app.ui2.UiHelper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrotix.R;
import com.garrotix.fragments.ChoiceButton;

public class WizardLoginFragment extends SetupWizardActivity.WizardPage {
    public ChoiceButton loginButton;

    @Override
    public final String getPageName() {
        return "Wizard_Login";
    }

    @Override
    public final boolean commit() {
        return true;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.setup_wizard_login, container, false);

        View scroll = view.findViewById(R.id.login_scroll);
        UiHelper.setHorizontalPadding(getActivity(), scroll);
        ChoiceButton createAccountButton = view.findViewById(R.id.button_create_account);
        createAccountButton.setOnClickListener(new LoginRedirectClickListener(this, 0));

        loginButton = view.findViewById(R.id.button_login);
        // Only the login button starts activated; the create-account button is left as inflated.
        loginButton.setActivated(true);
        loginButton.setOnClickListener(new LoginRedirectClickListener(this, 1));

        // Called once the view and both listeners are ready; this class does not override
        // attach().
        super.attach((SetupWizardActivity) getActivity());

        return view;
    }
}
