/*
 * Handles the result of the authentication request that the activity starts on the
 * authentication-complete broadcast, driving the referenced activity. On success with auth data,
 * an empty SDK token leads to permission approval. A present token is stored instead, the cache
 * cleared, the authorized app saved and the command service started before authentication
 * completes. On error, the host app goes on to permission approval, while a foreign app has its
 * SDK token cleared and finishes with an error code mapped from the error string.
 */
package com.lorvivel.dashboard.activity;

import android.text.TextUtils;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.util.LorvivelUtil;
import com.lorvivel.wtf.ResultListener;
import com.lorvivel.wtf.AuthResponseData;
import com.lorvivel.wtf.CacheManager;
import com.lorvivel.wtf.PreferenceStore;
import app.util.StringUtils;

public final class ActivityAuthCallback implements ResultListener {

    /**
     * Set once in the constructor; every step reads or changes state on this activity, so its
     * authorizedApp must already be set when a result arrives.
     */
    public final AppAuthenticationActivity authActivity;

    public ActivityAuthCallback(AppAuthenticationActivity activity) {
        super();
        authActivity = activity;
    }

    @Override
    public void onResultSuccess(BaseResponseData response, Object obj) {
        Logger.log(authActivity.getApplicationContext(),
                 Logger.Level.INFO,
                 Logger.Category.AUTHENTICATION,
                 Logger.Type.CALLBACK,
                 "AppAuthenticationActivity",
                 "onUserLoggedIn()",
                 "SUCCESS");

        // A response of another type, or one with null authData, is ignored, and the activity
        // stays on its current screen.
        if (response instanceof AuthResponseData) {
            AuthResponseData authResponse = (AuthResponseData) response;
            if (authResponse.authData != null) {
                // With a null or empty SDK token nothing is stored here; approval runs instead,
                // and its own callback stores the tokens on success.
                if (TextUtils.isEmpty(authResponse.authData.sdkToken)) {
                    authActivity.approvePermissions(authActivity.authorizedApp.mPermissions);
                }
                else {
                    // The SDK token is kept in preferences only when the authorized package is
                    // this app's own.
                    if (!authActivity.isForeignApp()) {
                        PreferenceStore.getInstance(authActivity.getApplicationContext())
                                       .setSdkToken(authResponse.authData.sdkToken);
                    }
                    PreferenceStore.getInstance(authActivity.getApplicationContext())
                                   .setAccessToken(authResponse.authData.token);

                    // Clear the cache
                    CacheManager.getInstance(authActivity.getApplicationContext()).clear();

                    // This copies permissions into authorizedApp and persists it, so it must run
                    // before completeAuthentication reads authorizedApp.
                    AppAuthenticationActivity.saveAndStartCommandService(authActivity);
                    AppAuthenticationActivity.completeAuthentication(authActivity,
                                                                     authResponse.authData.token,
                                                                     authResponse.authData.sdkToken);
                }
            }
        }
    }


    @Override
    public void onResultError(String error, Object obj) {
        Logger.log(authActivity.getApplicationContext(),
                 Logger.Level.ERROR,
                 Logger.Category.AUTHENTICATION,
                 Logger.Type.CALLBACK,
                 "AppAuthenticationActivity",
                 "onUserLoggedIn()",
                 StringUtils.concat("FAILED: ", error));

        // If it is Foreign App then just finish:
        if (!authActivity.isForeignApp()) {
            // For the host app an error still leads on to approval, which makes its own request.
            authActivity.approvePermissions(authActivity.authorizedApp.mPermissions);
        }
        else {
            // clear the SDK token
            PreferenceStore.getInstance(authActivity.getApplicationContext()).setSdkToken((String) null);

            // The error string is mapped to a numeric code, which finishWithError broadcasts and
            // also sets as the activity result.
            authActivity.finishWithError(LorvivelUtil.StringCodeToErrorCode(error));
        }
    }
}
