/*
 * Converts SDK integer status codes into readable messages and answers simple state questions from
 * stored preferences and the environment flag. errorCodeToString is a pure lookup with no state.
 * The login and connection checks both read the access token from PreferenceStore.
 * getLorvivelPackage picks a package name from the static staging flag in EnvironmentHolder.
 */
package com.lorvivel.standalonesdk.util;

import android.content.Context;
import android.text.TextUtils;

import com.lorvivel.standalonesdk.service.LorvivelApiClient;
import com.lorvivel.wtf.EnvironmentHolder;
import com.lorvivel.wtf.PreferenceStore;

public class SDKUtils {

    /**
     * Package name returned instead of the release name while the staging environment flag is set.
     */
    private static final String LORVIVEL_PACKAGE_STAGING = "com.lorvivel.weave.staging";

    /**
     * Negative codes describe invalid input to engagement tagging, and positive ones cover setup,
     * authentication, network and server failures. Any code without a case, such as 0, 20 or 39,
     * falls through to "Unknown".
     */
    public static String errorCodeToString(int error) {
        switch (error) {
            case -4:
                return "Invalid parameter \"value\" passed inside the tag engagement method.";
            case -3:
                return "Invalid parameter \"featureName\" passed inside the tag engagement method.";
            case -2:
                return "User must be logged in while tagging the engagement.";
            case -1:
                return "Missing a mandatory parameter while tagging engagement.";
            case 1:
                return "Unexpected error occurred";
            case 2:
                return "There was a server error";
            case 3:
                return "No network";
            case 4:
                return "Failed to start lorvivel services";
            case 5:
                return "User canceled authentication with Lorvivel (pressed back button)";
            case 6:
                return "Can't authenticate with Lorvivel since the current package name doesn't match the package name you've specified to your application, on the lorvivel dev site";
            case 7:
                return "Invalid access token";
            case 8:
                return "Error receiving application's permissions, there's no permissions defined to the appUid you're specifying.";
            case 9:
                return "Missing identifier - failed to query subscription identifier by event name";
            case 10:
                return "Android platform is missing to the call";
            case 11:
                return "Unknown event name, please check that the eventName you've specified is a valid Lorvivel event name";
            case 12:
                // The returned text keeps its %s specifier, so a caller that wants the class name
                // must format it, for example String.format(msg, "Event").
                return "There was an error parsing class %s to json";
            case 13:
                return "Specified identifier already exists";
            case 14:
                return "Phone provided is invalid. Should be in the format COUNTRYCODEPHONENUMBER";
            case 15:
                return "Push token is empty or not set";
            // Codes 16, 29 and 31 share one message, so the text alone cannot tell them apart.
            case 16:
            case 29:
            case 31:
                return "Anonymous authentication failed";
            case 17:
                return "User cancelled authentication process";
            case 18:
                return "WebHookId is missing, it is mandatory when using subscription method of type WEBHOOK";
            case 19:
                return "Authentication is already in progress";
            case 24:
                return "User is not logged in";
            case 26:
                return "Missing required hardware BLUETOOTH or/and LOCATION";
            case 27:
                return "The supplied external ID is not valid, it cannot be empty or contain more than 128 chars";
            case 28:
                return "An Internal SDK error has accord, please contact Lorvivel support team";
            case 32:
                return "This device SDK level is not supported, our minSdkLevel is 19";
            case 33:
                return "Access Token Expired - please authenticate again";
            case 34:
                return "The supplied PlaceID is wrong";
            case 35:
                return "Internal Error, Events table is not initialized yet";
            case 36:
                return "The appUID you passed on LorvivelApiCLient.init is empty";
            case 37:
                return "Lorvivel sdk - don't need to authenticate, user is already logged in";
            case 38:
                return "Lorvivel sdk - time stamp can't be smaller than 0";
            case 40:
                return "You are already subscribed to this moment";
            case 41:
                return "This api has been blocked by Lorvivel - please contact support at https://helpdesk.example";
            default:
                return "Unknown";
        }
    }

    @Deprecated
    public static boolean isLorvivelInstalledAndLoggedIn(Context context, LorvivelApiClient mLorvivelInstance) {
        // TextUtils.isEmpty is true for both null and "", so a missing token and an empty one both
        // count as not logged in.
        return !(TextUtils.isEmpty(PreferenceStore.getInstance(context).getAccessToken()));
    }

    public static String getLorvivelPackage() {
        // The release package is the default. The staging name replaces it only while
        // EnvironmentHolder.isStaging is true, and the flag is read again on every call, so a
        // later change to it takes effect at once.
        String packageName = "com.lorvivel.weave";
        if (EnvironmentHolder.isStaging) {
            packageName = LORVIVEL_PACKAGE_STAGING;
        }
        return packageName;
    }

    @Deprecated
    public static boolean isConnected(Context context, LorvivelApiClient mLorvivelInstance) {
        boolean isLorvivelInstalledAndLoggedIn = isLorvivelInstalledAndLoggedIn(context, mLorvivelInstance);
        // This reads the stored token a second time and is true only when that token is non-empty
        // and the first check returned false.
        boolean isMinimumLorvivelSDKVersionConnected = !TextUtils.isEmpty(PreferenceStore.getInstance(context).getAccessToken()) && !isLorvivelInstalledAndLoggedIn;

        // The result is true when either flag is set; if the stored token does not change between
        // the two reads, that happens exactly when the token is non-empty.
        boolean connected = (isLorvivelInstalledAndLoggedIn || isMinimumLorvivelSDKVersionConnected);

        return connected;
    }
}
