/*
 * Runnable with two jobs chosen by mode: mode 0 shows the application id string as a toast, and
 * any other mode publishes a mobile-install event to the Graph API once per application id. The
 * install path reads the attribution identifiers and the anonymous device id and builds the event
 * JSON. It posts that JSON to "<applicationId>/activities" and records the send time in shared
 * preferences so that later runs skip the request. Every exception in the install path is
 * swallowed.
 */
package app.ui2;

import android.content.Context;
import com.facebook.internal.Validate;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.appevents.internal.AppEventsLoggerUtility;
import com.facebook.internal.AttributionIdentifiers;

import com.facebook.FacebookException;
import com.facebook.GraphRequest;

public final class InstallEventRunnable implements Runnable {
    public final int mode;
    public final Context context;
    public final String applicationId;

    public InstallEventRunnable(Context context, String applicationId, int mode) {
        this.mode = mode;
        this.context = context;
        this.applicationId = applicationId;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                UiHelper.showToast(this.context, this.applicationId);
                return;
        }
        try {
            // A null context or id throws here, but the outer catch absorbs it, so the run simply
            // ends.
            if ((this.context) == null || this.applicationId == null) {
                throw new IllegalArgumentException("Both context and applicationId must be non-null");
            }
            AttributionIdentifiers identifiers = AttributionIdentifiers.getAttributionIdentifiers(this.context);
            SharedPreferences prefs = this.context.getSharedPreferences("com.facebook.sdk.attributionTracking",
                    Context.MODE_PRIVATE);
            String pingKey = this.applicationId + "ping";
            // A stored 0, which is also the default when the key is absent, means no install ping
            // has been recorded for this application id. Any other value is the earlier send time
            // in milliseconds.
            long lastPing = prefs.getLong(pingKey, 0);
            JSONObject installEvent = null;
            try {
                AppEventsLoggerUtility.GraphAPIActivityType mobileInstallEvent = AppEventsLoggerUtility.GraphAPIActivityType.MOBILE_INSTALL_EVENT;
                String anonymousId = AppEventsLogger.Companion.getAnonymousAppDeviceGUID(this.context);
                // Throws if the SDK has not been initialized; the outer catch turns that into a
                // silent return.
                Validate.sdkInitialized();
                SharedPreferences appEventPrefs = this.context.getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE);

                installEvent = AppEventsLoggerUtility.getJSONObjectForGraphAPICall(mobileInstallEvent, identifiers, anonymousId, appEventPrefs.getBoolean("limitEventUsage", false), this.context);
            } catch (JSONException e) {
                throw new FacebookException("An error occurred while publishing install.", e);
            }
            // The request is built without an access token or callback; executeAndWait below
            // blocks the calling thread until it finishes.
            GraphRequest request = GraphRequest.newPostRequest(null, this.applicationId + "/activities", installEvent, null);
            // The timestamp is written only after request.executeAndWait() returns. If it throws, nothing is
            // stored and a later run tries again. The event is built even when it was already
            // sent.
            if (lastPing == 0) {
                request.executeAndWait();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(pingKey, System.currentTimeMillis());
                editor.apply();
            }
        } catch (Exception e) {
            return;
        }
    }
}
