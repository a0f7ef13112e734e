/*
 * Shows a login form and a registration form, both vertically centred and scaled to the user's
 * font size in onResume. Intent extras set the new-registration and return-to-wizard flags, read
 * in onCreate and again on each new intent, and refreshViews uses them to show or hide the
 * registration hint. Four click targets are bound to LoginClickListener with codes 0 to 3.
 * attemptLogin checks the credentials and runs AccountTask behind a progress display, and
 * showLoginError presents a failed login in an input dialog built by ActionDialogHandler.
 */
package com.garrotix.activities;

import app.billing.tasks.ActionDialogHandler;

import app.ui2.UiHelper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garrotix.R;

import app.listeners.AccountTask;
import app.listeners.LoginClickListener;
import com.garrotix.activities.BaseActivity;

import app.insulin.PreferenceHelper;
import app.ui.TimeSpanController;

public class LoginActivity extends BaseActivity {

    public static final int NO_FLAGS = 0;

    public EditText usernameField;
    public EditText passwordField;
    public boolean newRegistry = false;
    public boolean returnToWizard = false;
    public TextView registerLink;
    public View facebookButton;
    public View loginForm;
    public View registerForm;
    public View rememberView;
    public View registerHint;
    public View forgotButton;
    /** The drawer controller, rebound once the login has finished. */
    public TimeSpanController loadingView;
    /** True when the signed-in user still has to go through the setup wizard. */
    public boolean needsSetup = false;

    @Override
    public final String getScreenName() {
        return "LoginActivity";
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.login));
        SharedPreferences preferences = PreferenceHelper.prefs;

        readIntentExtras();
        // The feature flag decides the content path: setContentView when it is off, BaseActivity's
        // setContentLayout when it is on.
        if (!PreferenceHelper.isFeatureFlagEnabled())
            setContentView(R.layout.activity_login);
        else
            setContentLayout(R.layout.activity_login);

        loginForm = findViewById(R.id.svLoginForm);
        registerForm = findViewById(R.id.svRegisterForm);
        fitContentInMiddle(loginForm);
        fitContentInMiddle(registerForm);
        facebookButton = findViewById(R.id.btnFacebookLogin);
        facebookButton.setOnClickListener(new LoginClickListener(this, 0));
        registerHint = findViewById(R.id.tvRegisterHint);
        registerLink = (TextView) findViewById(R.id.tvRegisterLink);
        registerLink.setOnClickListener(new LoginClickListener(this, 1));
        ((TextView) findViewById(R.id.btnSignIn)).setOnClickListener(new LoginClickListener(this, 2));
        rememberView = findViewById(R.id.cbRememberInLoginForm);

        final TextView termLink = (TextView) findViewById(R.id.tvViewTerms);
        forgotButton = findViewById(R.id.btnForgotPassword);
        forgotButton.setOnClickListener(new LoginClickListener(this, 3));

        usernameField = (EditText) findViewById(R.id.tfUsernameInLoginForm);
        passwordField = (EditText) findViewById(R.id.tfPasskeyInLoginForm);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readIntentExtras();
        refreshViews();
    }

    @Override
    public final void onResume() {
        setRootLayout(R.id.flLogin);
        super.onResume();

        refreshViews();
        UiHelper.applyTextScale(loginForm, PreferenceHelper.getFontScale());
        UiHelper.applyTextScale(registerForm, PreferenceHelper.getFontScale());
    }

    public final void readIntentExtras() {
        // With no extras the flags keep their previous values, so a new intent without extras
        // leaves the earlier settings in place.
        Bundle data = getIntent().getExtras();

        if (data != null) {
            newRegistry = data.getBoolean("new_registry", false);
            returnToWizard = data.getBoolean("return_to_wizard", false);
            boolean hasToLogin = data.getBoolean("forced_to_login", false);
        }
    }

    public final void refreshViews() {
        registerLink.setText(R.string.register_here);

        // The hint is hidden when the screen was opened for a new registration and shown
        // otherwise.
        registerHint.setVisibility(newRegistry ? View.GONE : View.VISIBLE);
    }

    public static void showLoginError(final LoginActivity activity, final String user, final String password, final String error) {

        final String termsMessage = activity.getString(R.string.use_app_account);

        final CharSequence textMessage;

        // With an error the message becomes HTML: the error wrapped in a colored font tag, two
        // line breaks, then the terms text, e.g. "Bad password" followed by the account note; with
        // a null error only the plain terms text is shown.
        if (error != null) {
            final String colorString = UiHelper.getHexColor(activity, R.color.holo_red);
            String errorMessage = "<font color=\"" + colorString + "\">" + error + "</font>";
            textMessage = UiHelper.toSpanned(errorMessage + "<br/><br/>" + termsMessage);
        } else
            textMessage = termsMessage;

        // ActionDialogHandler with code 7 receives the user, password and error so the dialog's
        // buttons can act on them.
        UiHelper.showInputDialog(
                activity,
                new ActionDialogHandler((BaseActivity) activity, (Object) user, password, (Object) error, 7),
                "",
                activity.getString(R.string.error),
                activity.getString(R.string.login),
                activity.getString(R.string.retry),
                activity.getString(R.string.contact_support),
                -1,
                textMessage);
    }

    public final void attemptLogin(final String username, final String password, final String sourceId, final String sourceName) {

        // Username is checked first, so when both fields are blank only the missing-username
        // message appears; whitespace-only input such as "   " counts as missing.
        if (username == null || username.trim().isEmpty()) {
            UiHelper.showTitledDialog(this, getString(R.string.error_unexpected), getString(R.string.login_missing_username));
            return;
        }
        if (password == null || password.trim().isEmpty()) {
            UiHelper.showTitledDialog(this, getString(R.string.error_unexpected), getString(R.string.login_missing_password));
            return;
        }

        // The sign-in runs through AccountTask with code 7 only after both checks pass, with the
        // signing-in title and progress message shown.
        UiHelper.showProgressTask(this, new AccountTask(this, username, password, sourceId, sourceName, 7),
                getString(R.string.signing_in),
                getString(R.string.login_in_progress));

    }

}
