package com.lorvivel.wtf;

import com.lorvivel.dashboard.fragment.login.BaseLoginFragment;
import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.sdk.object.Permission;

import java.util.ArrayList;

/**
 * The sign-in screen that hosts the login fragments: its mode, the app being authorized, and the
 * steps the fragments move it on by.
 */
public interface AuthScreen {

    BaseLoginFragment.Mode getMode();

    /** Sets the mode; true when it changed. */
    boolean changeMode(BaseLoginFragment.Mode newMode);

    void setAuthorizedApp(AuthorizedAppData authorizedApp);

    AuthorizedAppData getAuthorizedApp();

    /** Ends the sign-in with that error code. */
    void finishWithError(int errorCode);

    /** Sends the permissions the user approved to the server. */
    void approvePermissions(ArrayList<Permission> permissions);

    /** Moves on to the next screen of the sign-in. */
    void advanceLoginFlow();
}
