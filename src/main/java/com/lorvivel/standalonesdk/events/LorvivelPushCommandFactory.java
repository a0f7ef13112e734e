/*
 * Routes incoming push data maps by their "pushType" value. Event pushes are parsed into a
 * LorvivelEvent and passed to a callback. Token pushes are unpacked into access, refresh and sdk
 * tokens, which are stored and then handed to the authentication and background-collection
 * components. Data-collection pushes start collection and syncs, throttled by comparing a stored
 * "KEY_LAST_COLLECTION_REQUEST" time against a policy threshold. isLorvivelPush is the entry
 * point, while getEvent and allowSilentPush serve it. Pushes of any other type, and empty or null
 * maps, are reported as non-Lorvivel and return false.
 */
package com.lorvivel.standalonesdk.events;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.lorvivel.android.utils.AppInfoUtil;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.resources.authentication.AuthenticationState;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;
import com.lorvivel.wtf.AuthenticateManager;
import com.lorvivel.wtf.BackgroundCollector;
import com.lorvivel.wtf.CollectionPolicy;
import com.lorvivel.wtf.CollectionStarter;
import com.lorvivel.wtf.PreferenceStore;
import com.lorvivel.wtf.SdkChecks;
import app.util.StringUtils;
import com.lorvivel.wtf.SyncManager;
import com.lorvivel.wtf.TokenManagerHolder;
import com.lorvivel.wtf.TokenPair;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LorvivelPushCommandFactory {

    private final static long SILENT_PUSH_THRESHOLD = 300000L;

    private static LorvivelPushCommandFactory sInstance;

    /**
     * Gate for data-collection pushes: it returns true at most once per threshold window and
     * records the time it allowed, so a burst of pushes inside the window triggers a single
     * collection.
     */
    private boolean allowSilentPush(Context context) {

        // Logged-out users never pass, and the stored request time is left unchanged for them.
        if (!PreferenceStore.getInstance(context).isLoggedIn()) {
            return false;
        }

        PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
        // Uses the clock corrected by any saved server-time difference, so the window is measured
        // in the same corrected milliseconds that are stored below.
        long timestamp = LorvivelTimeStampUtil.getInstance().getTime(context);

        // Defaults to 0 when nothing has been recorded, so the first push passes whenever the
        // corrected time exceeds the threshold.
        long lastCollectionRequest = preferenceStore.preferences.getLong("KEY_LAST_COLLECTION_REQUEST", 0);
        CollectionPolicy collectionPolicy = new CollectionPolicy(PreferenceStore.getInstance(context).getAppUserId(), context);
        long threshold = collectionPolicy.getSyncThreshold(SyncType.SILENT_PUSH);
        Logger.getInstance(context)
                .write(Logger.Level.DEBUG,
                        Logger.Category.RECEIVER,
                        Logger.Type.LORVIVEL,
                        "LorvivelPushCommandFactory",
                        "allowSilentPush",
                        StringUtils.concat("silent push threshold: ", threshold));
        // Strictly greater: with a threshold of 300000, a push exactly 300000 ms after the last
        // allowed one is refused, while one at 300001 ms is allowed.
        if (timestamp - lastCollectionRequest > threshold) {
            // Storing the allowed time before returning starts the next window from this push;
            // refused pushes do not move the window.
            preferenceStore.preferences.edit().putLong("KEY_LAST_COLLECTION_REQUEST", timestamp).apply();
            return true;
        }
        return false;
    }

    /**
     * Singleton
     *
     * @return The LorvivelPushCommandFactory instance
     */
    public static LorvivelPushCommandFactory getInstance() {

        // Created on first use and reused afterwards; the factory has no instance fields, so the
        // shared instance carries no per-call state.
        if (sInstance == null) {
            sInstance = new LorvivelPushCommandFactory();
        }
        return sInstance;
    }


    /**
     * Handles the Event of the push
     *
     * @param map The Map representation of the data of the push notification
     *
     * @return The appropriate Lorvivel event according to the data of the push notification, or null of none exist
     */
    public LorvivelEvent getEvent(Map<String, String> map) {

        // check if this is a Lorvivel event
        if (map != null && !map.isEmpty()) {
            // The event JSON travels as a string under "pushData"; a missing or empty value yields
            // null rather than an empty event.
            String payload = map.get("pushData");
            if (TextUtils.isEmpty(payload)) {
                return null;
            }
            JSONObject json = null;
            try {
                // Malformed JSON is printed and turned into null, so callers must treat null as
                // meaning there is no event.
                json = new JSONObject(payload);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            // Any parseable JSON object produces an event, because LorvivelEvent reads every field
            // with optional lookups.
            return new LorvivelEvent(json);
        }
        return null;
    }

    @Deprecated
    /**
     * Deprecated, use isLorvivelPush instead
     * Checks if the push data is Lorvivel event or not
     * @param pushData The notification data
     * @return True if the data is related to lorvivel event, and false otherwise
     */
    public boolean isLorvivelEvent(Map<String, String> pushData) {

        // check if this is a Lorvivel event
        if (pushData != null && !pushData.isEmpty()) {
            // Only the type is compared, case-insensitively; the payload is never parsed, so this
            // can return true where getEvent would return null.
            String pushType = pushData.get("pushType");
            return "lorvivel_event".equalsIgnoreCase(pushType);
        } else
            return false;
    }

    /**
     * @param context
     * @param pushData The notification data
     * @param callBack Notified when a Lorvivel event is detected
     *
     * @return true if lorvivel push received otherwise false
     */
    public boolean isLorvivelPush(Context context, Map<String, String> pushData, LorvivelEventCallBack callBack) {

        // Taken before the map check, so the context must be non-null even when the map is empty.
        Context applicationContext = context.getApplicationContext();
        if (pushData != null && !pushData.isEmpty()) {
            String pushType = pushData.get("pushType");
            // Event pushes count as handled even without a callback or with unusable data; the
            // callback fires only when getEvent returns an event.
            if ("lorvivel_event".equalsIgnoreCase(pushType)) {
                if (callBack != null) {
                    LorvivelEvent event = LorvivelPushCommandFactory.getInstance().getEvent(pushData);
                    if (event != null) {
                        callBack.lorvivelEventDetected(event);
                    }
                }
                return true;
            } else if ("lorvivel_tk".equalsIgnoreCase(pushType)) {
                Logger.Level level = Logger.Level.DEBUG;
                Logger.Category category = Logger.Category.AUTHENTICATION;
                Logger.log(context, level, category, Logger.Type.LORVIVEL, "LorvivelPushCommandFactory",
                        "isLorvivelPush()",
                        "Authentication Push"
                );
                AuthenticateManager authMgr = AuthenticateManager.getInstance(applicationContext);
                String content = pushData.get("pushData");
                // Token pushes are acted on only while an access token has been requested; in any
                // other state the push is logged, ignored and still reported as handled.
                if (authMgr.state.equals(AuthenticationState.AccessTokenRequested)) {
                    Context authContext = applicationContext.getApplicationContext();
                    // Content that is empty or six characters or shorter is logged as invalid, and
                    // no token state changes.
                    if (!TextUtils.isEmpty(content) && content.length() > 6) {
                        try {
                            // The manager's context is replaced before parsing, so the replacement
                            // stays even if parsing then fails.
                            authMgr.context = authContext;
                            String encoded = new JSONObject(content).optString("content");
                            // The token data is reversed Base64, wrapped by three characters on each side
                            String trimmed = encoded.substring(3, encoded.length() - 3);
                            byte[] decoded = Base64.decode(new StringBuilder(trimmed).reverse().toString(), Base64.DEFAULT);
                            String decodedJson = new String(decoded, "UTF-8");
                            // getJSONObject throws JSONException when any of the three token
                            // objects is missing, so in that case nothing is stored.
                            JSONObject token = new JSONObject(decodedJson).getJSONObject("token");
                            JSONObject accessToken = token.getJSONObject("accessToken");
                            JSONObject refreshToken = token.getJSONObject("refreshToken");
                            JSONObject sdkToken = token.getJSONObject("sdkToken");
                            String accessTokenValue = accessToken.getString("token");
                            long accessTokenExpiration = accessToken.getLong("expirationTime");
                            String refreshTokenValue = refreshToken.getString("token");
                            long refreshTokenExpiration = refreshToken.getLong("expirationTime");
                            TokenPair tokenPair = new TokenPair(accessTokenValue, accessTokenExpiration, refreshTokenValue, refreshTokenExpiration);
                            // The access and refresh tokens are saved first, then the sdk token,
                            // and only then do onTokensReceived and onAuthenticated run, so both
                            // calls come after the writes.
                            TokenManagerHolder.get(applicationContext).saveTokens(applicationContext, tokenPair);
                            String sdkTokenValue = sdkToken.getString("token");
                            PreferenceStore.getInstance(authContext).setSdkToken(sdkTokenValue);
                            authMgr.onTokensReceived(authContext);
                            BackgroundCollector.getInstance().onAuthenticated(authContext, authMgr.listener);
                        } catch (JSONException e) {
                            Logger.log(authContext, Logger.Level.ERROR, Logger.Category.AUTHENTICATION,
                                    "AuthenticateManager", "parseAuthPush()", e);
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            Logger.log(authContext, Logger.Level.ERROR, Logger.Category.AUTHENTICATION,
                                    "AuthenticateManager", "parseAuthPush()", e);
                            e.printStackTrace();
                        }
                    } else {
                        Logger.log(authContext, Logger.Level.ERROR, category, Logger.Type.DEFAULT,
                                "AuthenticateManager", "parseAuthPush()", StringUtils.concat("Invalid content: ", content));
                    }
                } else {
                    Logger.log(applicationContext.getApplicationContext(), Logger.Level.INFO, category, Logger.Type.DEFAULT, "AuthenticateManager",
                            "parseAuthPush", "Not AccessTokenRequested state, wouldn't continue the auth"
                    );
                }
                return true;
            } else if ("lorvivel_data_collection".equalsIgnoreCase(pushType)) {
                // Pushes that arrive inside the threshold window are dropped without any sync but
                // still return true.
                if (allowSilentPush(context)) {
                    CollectionStarter.start(context);

                    SyncManager syncManager = SyncManager.getInstance();
                    SyncSource syncSource = SyncSource.SilentPush;
                    // Two syncs share the SilentPush source: the listed data types go with the
                    // flag set to true, and general commands go separately with it set to false.
                    syncManager.sync(applicationContext, true, syncSource, new SyncType[]{SyncType.CHANNELS, SyncType.DEBUG_LOGS,
                            SyncType.ENGAGEMENTS, SyncType.LORVIVEL_USER_ATTRS, SyncType.POST_EVENT});
                    SyncManager.getInstance().sync(applicationContext, false, syncSource, new SyncType[]{SyncType.GENERAL_COMMANDS});
                    BackgroundCollector.getInstance().collect(applicationContext);

                    Logger.getInstance(applicationContext)
                            .write(Logger.Level.INFO, Logger.Category.RECEIVER, Logger.Type.LORVIVEL, "LorvivelPushCommandFactory", "isLorvivelPush", "Silent Push Received");
                    // Reports the silent-push source after both syncs and the background
                    // collection have been requested.
                    AppInfoUtil.onSync(applicationContext, syncSource);
                }
                return true;
            } else {
                //Handle other pushes.
                SdkChecks.onNonLorvivelPush(applicationContext);
                // Unknown types are reported as non-Lorvivel and return false, leaving the push to
                // the host app.
                return false;
            }
        } else {

            // A null or empty map is handled the same way as an unknown push type.
            SdkChecks.onNonLorvivelPush(applicationContext);
            return false;
        }
    }
}
