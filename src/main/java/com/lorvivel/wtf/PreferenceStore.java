package com.lorvivel.wtf;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's stored state in the private preferences file "lorvivel_preferences": the tokens and
 * user ids of the authentication, and the switches of data collection. Tokens are also kept in
 * memory once read; clearing the file must reset the cached fields too.
 */
public class PreferenceStore {

    /** Held while the preferences file is cleared and rewritten. */
    public static final Object LOCK = new Object();

    private static PreferenceStore instance;

    public final Context context;
    public final SharedPreferences preferences;
    /** Encrypts the values kept here that name the app's parts, such as its token receiver ("KATR"). */
    public final Encryptor encryptor;

    public String cachedAccessToken;
    public String cachedUserToken;
    public String cachedAppUid;

    private PreferenceStore(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("lorvivel_preferences", Context.MODE_PRIVATE);
        this.encryptor = new Encryptor(preferences);
    }

    /** The one store of the process. */
    public static synchronized PreferenceStore getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new PreferenceStore(app != null ? app : context);
        }
        return instance;
    }

    private String getString(String key) {
        return preferences.getString(key, null);
    }

    private void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /** The access token of this app; null when not authorized. */
    public String getAccessToken() {
        if (cachedAccessToken == null) {
            cachedAccessToken = getString("ACCESS_TOKEN");
        }
        return cachedAccessToken;
    }

    /** The access token granted to the app with that id. */
    public String getAccessToken(String appId) {
        return getString("ACCESS_TOKEN_" + appId);
    }

    public void setAccessToken(String token) {
        cachedAccessToken = token;
        putString("ACCESS_TOKEN", token);
    }

    /** The token stored for the app uid; null when the app was never authenticated. */
    public String getTokenForUid(String uid) {
        if (uid != null && uid.equals(cachedAppUid) && cachedUserToken != null) {
            return cachedUserToken;
        }
        String token = getString("USER_TOKEN_" + uid);
        if (token != null) {
            cachedAppUid = uid;
            cachedUserToken = token;
        }
        return token;
    }

    /** The id of the user in this app: the SDK's user id, which authentication stores. */
    public String getAppUserId() {
        return getLorvivelUserId();
    }

    /** The id of the user in the app with that id. */
    public String getAppUserId(String appId) {
        return getString("APP_USER_ID_" + appId);
    }

    public String getLorvivelUserId() {
        return getString("LORVIVEL_USER_ID");
    }

    public void setLorvivelUserId(String userId) {
        putString("LORVIVEL_USER_ID", userId);
    }

    /** The token of this app's session with the server: its access token. */
    public String getSessionToken() {
        return getAccessToken();
    }

    public void setAuthToken(String token) {
        putString("AUTH_TOKEN", token);
    }

    public void setSdkToken(String token) {
        putString("SDK_TOKEN", token);
    }

    public void setRefreshToken(String token) {
        putString("REFRESH_TOKEN", token);
    }

    public void setLastAuthTime(long time) {
        preferences.edit().putLong("LAST_AUTH_TIME", time).apply();
    }

    /** Whether this app holds an access token. */
    public boolean isAuthorized() {
        return !TextUtils.isEmpty(getAccessToken());
    }

    /** Whether the companion app handed over an authentication token. */
    public boolean isAuthenticated() {
        return !TextUtils.isEmpty(getString("AUTH_TOKEN"));
    }

    /** Whether a user is known to the SDK. */
    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(getAppUserId());
    }

    /** Whether the SDK runs as a foreground service. */
    public boolean isForegroundEnabled() {
        return preferences.getBoolean("lorvivel_as_foreground", false);
    }

    /** Records that the SDK asked the user for its permissions; kept when the user is signed out. */
    public void setPermissionRequested(boolean requested) {
        preferences.edit().putBoolean("permission_handled", requested).apply();
    }

    /** The engagement user attributes stored so far; none when nothing was stored or it can't be read. */
    public UserAttributeState getAttributeState() {
        try {
            return new UserAttributeState(new JSONObject(preferences.getString("USER_ATTRIBUTES", "{}")));
        } catch (JSONException e) {
            return new UserAttributeState(new JSONObject());
        }
    }

    /** Stores the attributes in place of the stored ones; a null set stores nothing. */
    public void saveAttribute(BaseUserAttribute attribute) {
        if (attribute != null) {
            putString("USER_ATTRIBUTES", attribute.toJson().toString());
        }
    }

    public boolean isDataCollectionActive() {
        return preferences.getBoolean("DATA_COLLECTION_ACTIVE", false);
    }

    public boolean isStepTrackingEnabled() {
        return preferences.getBoolean("STEP_TRACKING_ENABLED", false);
    }

    public boolean isCustomStepsEnabled() {
        return preferences.getBoolean("CUSTOM_STEPS_ENABLED", false);
    }

    public boolean isCustomPedometerAllowed() {
        return preferences.getBoolean("CUSTOM_PEDOMETER_ALLOWED", false);
    }

    /** Whether the custom pedometer is in use. */
    public boolean getPedometerFlag() {
        return preferences.getBoolean("PEDOMETER_FLAG", false);
    }

    /** The remote configuration of data collection, as JSON; null when none was received. */
    public String getRemoteConfig() {
        return getString("REMOTE_CONFIG");
    }

    /** The collected device information, as JSON; null when none was stored. */
    public String getDeviceInfos() {
        return getString("DEVICE_INFOS");
    }
}
