package com.lorvivel.wtf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.core.app.NotificationCompat;

import com.garrotix.R;
import com.garrotix.activities.LogEntryActivity;
import com.garrotix.comm.dto.assistant.LorvivelHint;
import com.garrotix.comm.dto.assistant.LorvivelJournal;
import com.garrotix.receivers.LorvivelBroadcastReceiver;
import com.garrotix.receivers.LorvivelTokenReceiver;
import com.lorvivel.sdk.service.SubscriptionRequestCallbacks;
import com.lorvivel.standalonesdk.events.LorvivelEvent;
import com.lorvivel.standalonesdk.events.LorvivelEventCallBack;
import com.lorvivel.standalonesdk.service.LorvivelApiClient;

import api.ApiClient;
import app.sync.ReportUtils;

/**
 * The app's side of the Lorvivel assistant: holds the SDK client (its app uid and secret are the
 * system properties "lorvivel.app_uid" and "lorvivel.app_secret"), tells whether the assistant is
 * connected, subscribes to its events, and follows up on the access token, which
 * LorvivelTokenReceiver stores among the user's settings. Events pushed to the app are shown as
 * notifications whose actions go to LorvivelBroadcastReceiver.
 */
public final class LorvivelManager implements LorvivelEventCallBack {

    /**
     * The events the assistant notifies of, each with the switch in LORVIVEL_PREFS that enables it
     * and, for those that can be suspended, the time until which they are.
     */
    private static final String[][] EVENTS = {
            {"userIsAboutToGoToSleep", "PREF_BEFORE_BED_ENABLED", null},
            {"userWokeUp", "PREF_WOKE_UP_ENABLED", null},
            {"userLeftHome", "PREF_LEAVING_HOME_ENABLED", "PREF_LEAVING_HOME_SUSPENDED_TIME"},
            {"userStartedDriving", "PREF_DRIVING_ENABLED", "PREF_DRIVING_SUSPENDED_TIME"}
    };
    /** Each event's code in LorvivelBroadcastReceiver, which is also its notification's id. */
    private static final int[] EVENT_CODES = {1, 4, 5, 7};
    /** Each event's LorvivelHint, 0 for none. */
    private static final int[] EVENT_HINTS = {0, LorvivelHint.HINT_NOT_ENOUGH_SLEEP,
            LorvivelHint.HINT_LEFT_HOME_NO_CHECK, LorvivelHint.HINT_STARTED_DRIVING_NO_CHECK};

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
        SubscriptionRequestCallbacks callbacks = new SubscriptionLogger("LorvivelManager", "Subscribed to", "Subscribing to");
        for (String[] event : EVENTS) {
            if (prefs.getBoolean(event[1], true)) {
                client.subscribeToEvent(event[0], event[0], callbacks);
            }
        }
    }

    /**
     * Shows the event's notification, and reads it out when the voice is on, unless the assistant's
     * notifications or the event's switch are off or the event is suspended; its actions send
     * DISMISS, SUSPEND (where it can be suspended) or DISABLE to LorvivelBroadcastReceiver.
     */
    @Override
    public void lorvivelEventDetected(LorvivelEvent event) {
        SharedPreferences prefs = context.getSharedPreferences("LORVIVEL_PREFS", Context.MODE_PRIVATE);
        for (int i = 0; i < EVENTS.length; i++) {
            String[] known = EVENTS[i];
            if (!known[0].equals(event.getEventName()) || !prefs.getBoolean("PREF_NOTIFICATIONS_ENABLED", true)
                    || !prefs.getBoolean(known[1], true)
                    || (known[2] != null && prefs.getLong(known[2], 0L) > System.currentTimeMillis())) {
                continue;
            }
            int code = EVENT_CODES[i];
            String message = EVENT_HINTS[i] > 0 ? LorvivelHint.getMessage(context, EVENT_HINTS[i])
                    : context.getString(R.string.lorvivel_hint_check_before_bed);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel("lorvivel_channel",
                        context.getString(R.string.lorvivel_title), NotificationManager.IMPORTANCE_DEFAULT));
            }
            Intent open = new Intent(context, LogEntryActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "lorvivel_channel")
                    .setSmallIcon(R.drawable.ic_noti_tray)
                    .setContentTitle(context.getString(R.string.lorvivel_title))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, code, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                    .addAction(0, context.getString(R.string.alert_dismiss), action(code, "DISMISS"));
            if (known[2] != null) {
                builder.addAction(0, context.getString(R.string.notification_snooze), action(code, "SUSPEND"));
            }
            builder.addAction(0, context.getString(R.string.lorvivel_notification_disable), action(code, "DISABLE"));
            notificationManager.notify(code, builder.build());
            if (prefs.getBoolean("PREF_VOICE_ENABLED", true)) {
                say(message);
            }
        }
    }

    /**
     * Reads the message out, with a speech engine of its own, once the engine is ready; the engine
     * is shut down when it has spoken or can't.
     */
    private void say(final String message) {
        final TextToSpeech[] engine = new TextToSpeech[1];
        engine[0] = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.SUCCESS) {
                    engine[0].shutdown();
                    return;
                }
                engine[0].setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        engine[0].shutdown();
                    }

                    @Override
                    public void onError(String utteranceId) {
                        engine[0].shutdown();
                    }
                });
                if (engine[0].speak(message, TextToSpeech.QUEUE_ADD, null, message) == TextToSpeech.ERROR) {
                    engine[0].shutdown();
                }
            }
        });
    }

    /** The broadcast to LorvivelBroadcastReceiver of one action on the notification of an event. */
    private PendingIntent action(int code, String action) {
        Intent intent = new Intent(context, LorvivelBroadcastReceiver.class)
                .putExtra("LORVIVEL_EVENT_CODE", code).putExtra("NOTIFICATION_ID", code).putExtra("ACTION", action);
        return PendingIntent.getBroadcast(context, (action + code).hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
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
