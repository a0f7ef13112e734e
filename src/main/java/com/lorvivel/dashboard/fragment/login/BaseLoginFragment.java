/*
 * Base for the login screens. Subclasses supply canProceed and progress visibility, while the
 * shared helpers build or start CommandService intents that carry a phone number and a command
 * code. Other helpers load the authorized app's icon and pick a screen name from the current mode.
 * loginState must be set before loadAppIcon or getScreenName is called.
 */
package com.lorvivel.dashboard.fragment.login;

import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.lorvivel.android.service.CommandService;
import com.lorvivel.dashboard.view.CircleImageView;
import com.garrotix.R;
import com.lorvivel.wtf.AuthScreen;

public abstract class BaseLoginFragment extends Fragment {

    public enum Mode {
        Init, 
        Welcome, 
        LoginPhone, 
        CreateAccount, 
        ConfirmPhone,
        SDKPermissionsScreen,
        SDKSuccess,
        SDKChangePhone
    }

    public AuthScreen loginState;

    public abstract boolean canProceed();

    public abstract void setProgressVisible(boolean visible);

    /**
     * By default this only hides progress; subclasses can override it to read the intent.
     */
    public void handleIntent(Intent intent) {
        setProgressVisible(false);
    }

    /**
     * For an empty carrier, progress is hidden and null is returned, so callers must check for
     * null. Otherwise an intent with command code 2 is built but not started here.
     */
    public final Intent createPhoneIntent(String carrier) {

        if (TextUtils.isEmpty(carrier)) {
            setProgressVisible(false);
            return null;
        }

        Intent intent = new Intent(this.getActivity(), CommandService.class);

        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 2);
        intent.putExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER", carrier);

        return intent;
    }

    public void loadAppIcon() {
        CircleImageView appIcon = (CircleImageView)getView().findViewById(R.id.app_icon);

        String appIconUrl = loginState.getAuthorizedApp().mImageUrl;

        if(!TextUtils.isEmpty(appIconUrl))
            appIcon.setImageUrl(appIconUrl);

    }

    /**
     * Unlike createPhoneIntent, this uses command code 1, has no empty check, and starts the
     * service itself.
     */
    public final void sendPhoneNumber(String phoneNumber) {

        Intent intent = new Intent(this.getActivity(), CommandService.class);

        intent.putExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER", phoneNumber);
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 1);

        getActivity().startService(intent);
    }

    public final String getScreenName()
    {
        // Only LoginPhone gives the sign-in name; every other mode gives the sign-up name.
        return loginState.getMode() == Mode.LoginPhone ? "Sign in Screen" : "Sign up Screen";
    }
}
