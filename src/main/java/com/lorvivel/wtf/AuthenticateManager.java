package com.lorvivel.wtf;

import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lorvivel.resources.authentication.AnonymousAuthenticationStateListener;
import com.lorvivel.resources.authentication.AuthenticationState;
import com.lorvivel.sdk.object.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * The second step of the SDK's authentication: after the anonymous authentication it asks the
 * server (with the request code it issued) to send the user's tokens by push, and keeps the state
 * of that exchange.
 */
public final class AuthenticateManager {

    /** The id of the job that repeats the push request. */
    public static final int PUSH_REQUEST_JOB_ID = 802160651;

    private static AuthenticateManager instance;

    public Context context;
    public final PreferenceStore preferenceStore;
    public AuthenticationState state = AuthenticationState.NotAuthenticated;
    public AnonymousAuthenticationStateListener listener;
    public String appUid;
    public String pushToken;
    public String requestCode;
    public int pushRequestAttempts;
    public JobScheduler jobScheduler;
    private boolean pushRequestSent;

    /** Asks for the push again when a complete sync is called while the tokens are still awaited. */
    public final BroadcastReceiver completeSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (state != AuthenticationState.Authenticated && !TextUtils.isEmpty(requestCode)) {
                sendPushRequest(context.getApplicationContext(), requestCode, new PushAuthCallback(AuthenticateManager.this, context.getApplicationContext()));
            }
        }
    };

    private AuthenticateManager(Context context) {
        this.context = context;
        this.preferenceStore = PreferenceStore.getInstance(context);
        if (preferenceStore.isAuthenticated()) {
            state = AuthenticationState.Authenticated;
        }
    }

    public static synchronized AuthenticateManager getInstance(Context context) {
        if (instance == null) {
            instance = new AuthenticateManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Sets the state and tells the registered listener. */
    public void onStateChanged(AuthenticationState state) {
        this.state = state;
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    public boolean isAuthenticated(Context context) {
        return state == AuthenticationState.Authenticated || PreferenceStore.getInstance(context).isAuthenticated();
    }

    public boolean isPushRequestSent() {
        return pushRequestSent;
    }

    /** Drops the pending push request job and the requests still queued. */
    public void cancelPushRequest(Context context) {
        if (jobScheduler != null) {
            jobScheduler.cancel(PUSH_REQUEST_JOB_ID);
        }
        ScheduledJobManager.getInstance(context).requestQueue.cancelAll("pushRequestTag");
        pushRequestSent = false;
    }

    /** Drops the push requests still queued, before the retry alarm sends one again. */
    public void prepareRetry(Context context) {
        ScheduledJobManager.getInstance(context).requestQueue.cancelAll("pushRequestTag");
    }

    /**
     * Asks the server to push the tokens for the request code to this device's push token; the
     * answer goes to the listener on the main thread.
     */
    public void sendPushRequest(Context context, String requestCode, final ResultListener resultListener) {
        pushRequestAttempts++;
        final String accessToken = PreferenceStore.getInstance(context).getAccessToken();
        String url = HttpExecutor.url(EnvironmentHolder.getEnvironment(context), "/api/v1/push/request",
                "request_code", requestCode);
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String body) {
                pushRequestSent = true;
                onStateChanged(AuthenticationState.AccessTokenRequested);
                resultListener.onResultSuccess(new BaseResponseData(body), null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                resultListener.onResultError(String.valueOf(error.getMessage()), null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                if (accessToken != null) {
                    headers.put("Authorization", "Bearer " + accessToken);
                }
                return headers;
            }
        };
        request.setTag("pushRequestTag");
        request.setShouldCache(false);
        ScheduledJobManager.getInstance(context).requestQueue.add(request);
    }

    /**
     * The tokens arrived by push: the push request is done, the user is authenticated, and the
     * app's access token receiver (kept encrypted as "package@class" under "KATR") gets the token.
     */
    public void onTokensReceived(Context context) {
        cancelPushRequest(context);
        String receiver = preferenceStore.encryptor.decrypt(preferenceStore.preferences.getString("KATR", null));
        if (receiver != null) {
            String token = preferenceStore.getTokenForUid(preferenceStore.preferences.getString("KEY_APP_UID", null));
            Intent intent = new Intent().setClassName(receiver.substring(0, receiver.indexOf('@')),
                    receiver.substring(receiver.indexOf('@') + 1));
            context.sendBroadcast(intent.putExtra("LORVIVEL_ACCESS_TOKEN", token));
        }
        onStateChanged(AuthenticationState.Authenticated);
    }
}
