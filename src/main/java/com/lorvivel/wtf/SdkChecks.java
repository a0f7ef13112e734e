package com.lorvivel.wtf;

import android.content.Context;
import android.text.TextUtils;

import com.lorvivel.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The checks the SDK's public calls make before they do their work.
 */
public final class SdkChecks {

    private SdkChecks() {
    }

    /** An engagement needs a name (its node id). */
    public static boolean isValidEngagement(String engagement) {
        return !TextUtils.isEmpty(engagement);
    }

    /** Metadata is optional; when given it must be a JSON object. */
    public static boolean isValidMetadata(String metadata) {
        if (TextUtils.isEmpty(metadata)) {
            return true;
        }
        try {
            new JSONObject(metadata);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /** The SDK is ready once this app holds an access token. */
    public static boolean isInitialized(Context context) {
        return PreferenceStore.getInstance(context).isAuthorized();
    }

    public static void reportNotInitialized(Context context, String method) {
        Logger.log(context, Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.DEFAULT, "SdkChecks", method,
                "The SDK is not initialized, the call is ignored");
    }

    /** A push that is not the SDK's is left to the app. */
    public static void onNonLorvivelPush(Context context) {
        Logger.log(context, Logger.Level.DEBUG, Logger.Category.RECEIVER, Logger.Type.DEFAULT, "SdkChecks", "onNonLorvivelPush()",
                "Not a Lorvivel push");
    }
}
