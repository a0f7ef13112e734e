package com.lorvivel.wtf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garrotix.comm.dto.assistant.LorvivelJournal;
import com.garrotix.receivers.LorvivelTokenReceiver;
import com.lorvivel.sdk.service.SubscriptionRequestCallbacks;
import com.lorvivel.standalonesdk.service.LorvivelApiClient;

import api.ApiClient;
import app.sync.ReportUtils;

/**
 * The app's side of the Lorvivel assistant: holds the SDK client (its app uid and secret are the
 * system properties "lorvivel.app_uid" and "lorvivel.app_secret"), tells whether the assistant is
 * connected, subscribes to its events, and follows up on the access token, which
 * LorvivelTokenReceiver stores among the user's settings.
 */
public final class LorvivelManager {

    /** The events the assistant notifies of, each with the switch in LORVIVEL_PREFS that enables it. */
    private static final String[][] EVENTS = {
            {"userIsAboutToGoToSleep", "PREF_BEFORE_BED_ENABLED"},
            {"userWokeUp", "PREF_WOKE_UP_ENABLED"},
            {"userLeftHome", "PREF_LEAVING_HOME_ENABLED"},
            {"userStartedDriving", "PREF_DRIVING_ENABLED"}
    };

    private static LorvivelManager instance;

    public final Context context;
    public LorvivelApiClient client;

    public LorvivelManager(Context context) {
        this.context = context;
    }

    /** The app's one manager, with the SDK client set up to hand the user's token to LorvivelTokenReceiver. */
    public static synchronized LorvivelManager getInstance(Context context) {
        if (instance == null) {
            instance = new LorvivelManager(context.getApplicationContext());
        }
        if (instance.client == null) {
            instance.client = LorvivelApiClient.getClient(context, System.getProperty("lorvivel.app_uid", ""),
                    System.getProperty("lorvivel.app_secret", ""));
            instance.client.setAccessTokenReceiver(context, LorvivelTokenReceiver.class);
        }
        return instance;
    }

    /** Whether the assistant is enabled and the SDK's user is logged in. */
    public static boolean isConnected(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_ENABLE_LORVIVEL", false)
                && getInstance(context).client.isLoggedIn();
    }

    /** Subscribes to each event whose switch is on (switches never saved count as on). */
    public void subscribe() {
        SharedPreferences prefs = context.getSharedPreferences("LORVIVEL_PREFS", Context.MODE_PRIVATE);
        SubscriptionRequestCallbacks callbacks = new SubscriptionRequestCallbacks() {
            @Override
            public void onSuccess(String eventName, Bundle resultData, String identifier) {
                Log.d("LorvivelManager", "Subscribed to " + eventName);
            }

            @Override
            public void onFailure(String eventName, Bundle resultData, int errorCode) {
                Log.d("LorvivelManager", "Subscribing to " + eventName + " failed: " + errorCode);
            }
        };
        for (String[] event : EVENTS) {
            if (prefs.getBoolean(event[1], true)) {
                client.subscribeToEvent(event[0], event[0], callbacks);
            }
        }
    }

    /**
     * Queues a settings sync, so the new token reaches the server, when a user is logged in.
     */
    public void onTokenChanged() {
        ApiClient apiClient = new ApiClient(context);
        if (ApiClient.loggedIn && !apiClient.needsLogin()) {
            ReportUtils.startSync(context, false, true, false, false, false, false);
        }
    }

    /** Gets the assistant's journal of a day, or null when it could not be read. */
    public interface JournalCallback {

        void onJournal(LorvivelJournal journal);
    }
}
