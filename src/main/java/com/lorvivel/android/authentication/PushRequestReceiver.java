/*
 * Retries a push request when the retry alarm broadcast arrives with a non-empty REQUEST_CODE. The
 * manager is prepared for the retry before the request is sent. The result is only logged, and
 * nothing here schedules a further retry.
 */
package com.lorvivel.android.authentication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.wtf.AuthenticateManager;
import com.lorvivel.wtf.ResultListener;
import app.util.StringUtils;

public class PushRequestReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public void onReceive(final Context context, Intent intent) {
        // Any other action, or a missing REQUEST_CODE extra, is ignored.
        if ("action.alarm.retry_push_request".equals(intent.getAction()) && intent.hasExtra("REQUEST_CODE")) {
            String stringExtra = intent.getStringExtra("REQUEST_CODE");
            // TextUtils.isEmpty is true for both null and "", so neither value triggers a request.
            if (!TextUtils.isEmpty(stringExtra)) {
                AuthenticateManager manager = AuthenticateManager.getInstance(context.getApplicationContext());
                // prepareRetry runs before sendPushRequest on the same manager instance.
                manager.prepareRetry(context.getApplicationContext());
                // The receiver's own context is passed here, while the manager is obtained with
                // the application context.
                manager.sendPushRequest(context, stringExtra, new ResultListener() { // from class: com.lorvivel.android.authentication.PushRequestReceiver.1
                    @Override // com.lorvivel.wtf.ResultListener
                    public void onResultError(String error, Object arg) {
                        Logger.log(context, Logger.Level.ERROR, Logger.Category.AUTHENTICATION, Logger.Type.CALLBACK, "PushRequestReceiver", "sendPushRequest()", StringUtils.concat("Faield: ", error));
                    }

                    @Override // com.lorvivel.wtf.ResultListener
                    public void onResultSuccess(BaseResponseData data, Object arg) {
                        Logger.log(context, Logger.Level.INFO, Logger.Category.AUTHENTICATION, Logger.Type.CALLBACK, "PushRequestReceiver", "sendPushRequest()", "Success");
                    }
                });
            }
        }
    }
}
