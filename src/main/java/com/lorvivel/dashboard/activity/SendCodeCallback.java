/*
 * Handles the answer to the code verification. An error re-enables the dialog and shows the
 * message on the field so the user can retry. A success stores any refresh token and passes the
 * credentials to completeAuthentication.
 */
package com.lorvivel.dashboard.activity;

import android.text.TextUtils;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.object.BaseResponseData;
import app.util.StringUtils;
import com.lorvivel.wtf.AuthenticateResponse;
import com.lorvivel.wtf.ResultListener;
import com.lorvivel.wtf.PreferenceStore;

public final class SendCodeCallback implements ResultListener
{
    /** The activity. */
    private final AppAuthenticationLightActivity activity;

    /**
     * Instantiates a new send code callback.
     *
     * @param activity the activity
     */
    public SendCodeCallback(final AppAuthenticationLightActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onResultError(final String errorMessage, final Object tag)
    {
        Logger.log(activity.getApplicationContext(),
                 Logger.Level.ERROR, Logger.Category.AUTHENTICATION,
                 Logger.Type.CALLBACK, "AppAuthenticationLightActivity",
                 "sendCodeConfirmation()", StringUtils.concat("FAILED: ", errorMessage));
        // resetPendingState only calls trace.
        AppAuthenticationLightActivity.resetPendingState();
        activity.setLoading(false);
        // The code stays in the field, so the user can correct it and submit again.
        activity.phoneInputLayout.setError(errorMessage);
    }

    @Override
    public void onResultSuccess(final BaseResponseData data, final Object tag)
    {
        Logger.log(activity.getApplicationContext(),
                 Logger.Level.INFO, Logger.Category.AUTHENTICATION,
                 Logger.Type.CALLBACK, "AppAuthenticationLightActivity",
                 "sendCodeConfirmation()", "SUCCESS");
        AppAuthenticationLightActivity.resetPendingState();
        activity.setLoading(false);
        final AuthenticateResponse response = (AuthenticateResponse) data;
        // The refresh token is stored only when the response has one.
        if (!TextUtils.isEmpty(response.refreshToken))
        {
            PreferenceStore.getInstance(activity).setRefreshToken(response.refreshToken);
        }
        // The user id and access token are passed on as the response gives them;
        // authResultReceiver later reads them back from PreferenceStore.
        AppAuthenticationLightActivity.completeAuthentication(activity, response.lorvivelUserId, response.accessToken);
    }
}
