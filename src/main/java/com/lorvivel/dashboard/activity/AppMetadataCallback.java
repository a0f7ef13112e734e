/*
 * Receives the app metadata result. An error is turned into an error code, which ends the activity
 * through failAuthentication; a success passes the metadata on to fetchPermissions, the next step
 * of the login chain.
 */
package com.lorvivel.dashboard.activity;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.util.LorvivelUtil;
import app.util.StringUtils;
import com.lorvivel.wtf.AppMetadataResponse;
import com.lorvivel.wtf.ResultListener;

public final class AppMetadataCallback implements ResultListener
{
    /** The activity. */
    private final AppAuthenticationLightActivity activity;

    /**
     * Instantiates a new app metadata callback.
     *
     * @param activity the activity
     */
    public AppMetadataCallback(final AppAuthenticationLightActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onResultError(final String errorMessage, final Object tag)
    {
        Logger.log(activity.getApplicationContext(), Logger.Level.ERROR,
                 Logger.Category.AUTHENTICATION, Logger.Type.CALLBACK,
                 "AppAuthenticationLightActivity", "getAppMetadata()",
                 StringUtils.concat("FAILED: ", errorMessage));
        // The server's error string is mapped to a numeric code by LorvivelUtil before failing.
        activity.failAuthentication(LorvivelUtil.StringCodeToErrorCode(errorMessage));
    }

    @Override
    public void onResultSuccess(final BaseResponseData data, final Object tag)
    {
        Logger.log(activity.getApplicationContext(),
                 Logger.Level.INFO, Logger.Category.AUTHENTICATION,
                 Logger.Type.CALLBACK, "AppAuthenticationLightActivity",
                 "getAppMetadata()", "SUCCESS");
        // The response is cast to AppMetadataResponse; the chain depends on AppMetadataTask
        // delivering that type.
        AppAuthenticationLightActivity.fetchPermissions(activity, (AppMetadataResponse) data);
    }
}
