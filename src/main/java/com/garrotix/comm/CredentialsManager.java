/*
 * Keeps login state in static fields shared across the process and mirrors part of it in the
 * CONNECTION_PREFERENCES shared preferences. setLoggedIn() updates both but writes storage only
 * when isPersistedCredentials() allows it. clearCredentials() wipes the tokens, IDs and caches
 * along with the whole preference file.
 */
package com.garrotix.comm;

import app.prefs.TaggedHolder;

import android.content.Context;
import android.content.SharedPreferences;

import app.prefs.PrefsHelper;

import java.util.HashMap;
import java.util.Map;

public class CredentialsManager {

    public static String accessToken = null;
    public static String securityCookie = null;
    public static boolean loggedIn = false;

    public static int cachedUserId = 0;
    public static int cachedParentUserId = 0;

    public static Map sessionCache = new HashMap<String, Object>();
    public static Map requestCache = new HashMap<String, Object>();

    public static String communicationToken = null;

    public static void clearCredentials(Context context) {
        // The caches end up null, not empty, until something reassigns them, and loggedIn is left
        // as it was.
        sessionCache = null;
        requestCache = null;

        accessToken = null;
        securityCookie = null;
        cachedUserId = 0;
        cachedParentUserId = 0;
        communicationToken = null;

        TaggedHolder prefs = PrefsHelper.edit(context, "CONNECTION_PREFERENCES");
        ((SharedPreferences.Editor) prefs.value).clear();
        prefs.commitEdits();
    }

    public static int getCurrentParentUserId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("CONNECTION_PREFERENCES", Context.MODE_PRIVATE);
        // The in-memory cachedParentUserId is used only as the fallback when no value was stored.
        int parentUserId = prefs.getInt("PREF_CURRENT_PARENT_USER_ID", cachedParentUserId);
        return parentUserId;
    }

    public static boolean isPersistedCredentials(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("CONNECTION_PREFERENCES", Context.MODE_PRIVATE);
        // A missing flag counts as persisted.
        boolean isPersistedCredentials = prefs.getBoolean("PREF_IS_PERSISTED_CREDENTIALS", true);
        return isPersistedCredentials;
    }

    public static synchronized void setLoggedIn(Context context, boolean loggedIn) {
        CredentialsManager.loggedIn = loggedIn;
        // Example: setLoggedIn(ctx, false) drops the in-memory token and cookie even when
        // persistence is off. With persistence on, it also removes the stored token and cookie and
        // saves PREF_LOGGED_IN as false.
        if (!CredentialsManager.loggedIn) {
            CredentialsManager.accessToken = null;
            CredentialsManager.securityCookie = null;
        }

        if (!CredentialsManager.isPersistedCredentials(context)) {
            return;
        }

        TaggedHolder prefs = PrefsHelper.edit(context, "CONNECTION_PREFERENCES");
        if (!CredentialsManager.loggedIn) {
            prefs.removePref("PREF_ACCESS_TOKEN");
            prefs.removePref("PREF_SECURITY_COOKIE");
        }

        prefs.putBooleanPref("PREF_LOGGED_IN", CredentialsManager.loggedIn);
        prefs.commitEdits();
    }
}
