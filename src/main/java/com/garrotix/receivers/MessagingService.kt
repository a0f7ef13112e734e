/*
 * Handles Firebase Cloud Messaging traffic. Incoming data messages are first offered to the
 * assistant SDK; if it does not claim them, an "action" field chooses between starting a server
 * sync and showing a notification. The companion methods build and post that notification, and
 * later open the target screen or link. Tapping the notification goes through
 * RemindersBroadcastReceiver. When the messaging token changes, the new token is stored and a sync
 * is requested with every flag off.
 */
package com.garrotix.receivers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import api.ApiClient
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.garrotix.R
import com.garrotix.activities.LogEntryActivity
import com.garrotix.activities.ProfileActivity
import com.garrotix.activities.SubscriptionsActivity
import com.lorvivel.standalonesdk.events.LorvivelEventCallBack
import com.lorvivel.standalonesdk.events.LorvivelPushCommandFactory
import com.lorvivel.wtf.LorvivelManager
import app.fendaria.ActionRunnable
import app.insulin.PreferenceHelper
import app.sync.ReportUtils
import app.prefs.PrefsHelper

class MessagingService: FirebaseMessagingService() {
    companion object {
        const val DEFAULT_FLAGS = 0

        /**
         * A missing key gives false, and so does any value other than "true" in any letter case:
         * "TRUE" gives true, while "1" or "yes" give false.
         */
        fun parseBooleanParam(params: Map<String, String>, key: String): Boolean {
            val paramValue = params[key]
            return if ( paramValue == null )
                false
            else
                paramValue.equals("true", ignoreCase = true)
        }

        @JvmStatic
        fun openNotificationTarget(context: Context, notificationUrl: String?, notificationScreen: String?) {
            // The ActionRunnable is queued on the main thread before any target is checked, so it
            // runs even when nothing is opened.
            Handler(Looper.getMainLooper()).post(ActionRunnable(context, 9))

            // A non-empty screen name wins over the URL. If the screen name is unknown, nothing
            // opens and the URL is not tried.
            if ( notificationScreen != null && notificationScreen.isNotEmpty()) {
                // Open listed screen
                var classNameOpen: Class<*>? = null
                if (notificationScreen.equals("Home", ignoreCase = true)) {
                    classNameOpen = LogEntryActivity::class.java
                } else if (notificationScreen.equals("Subscription", ignoreCase = true)) {
                    // A current user id above 0 opens the subscriptions screen; otherwise the user
                    // is sent to the profile screen.
                    classNameOpen = if (PreferenceHelper.getCurrentUserId() > 0) {
                        SubscriptionsActivity::class.java
                    } else {
                        ProfileActivity::class.java
                    }
                } else if (notificationScreen.equals("UserProfile", ignoreCase = true)) {
                    classNameOpen = ProfileActivity::class.java
                }

                if (classNameOpen != null) {
                    val intentNotification = Intent(context, classNameOpen)
                    // NEW_TASK is needed because the context may be a receiver's or service's
                    // rather than an Activity.
                    intentNotification.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    context.startActivity(intentNotification)
                }
            } else if (notificationUrl != null && notificationUrl.trim { it <= ' ' }.isNotEmpty()) {
                // Open link
                val url = Intent(Intent.ACTION_VIEW).setData(Uri.parse(notificationUrl))
                url.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                context.startActivity(url)
            }
        }

        @JvmStatic
        fun showPushNotification(context: Context, notificationTitle: String?, notificationMessage: String?, notificationUrl: String?, notificationScreen: String?, showSound: Boolean) {
            // The tap is sent as a broadcast to RemindersBroadcastReceiver, tagged as
            // "push_url_notification" and carrying whichever targets are present.
            val intentOnClick = Intent(context, RemindersBroadcastReceiver::class.java)
            intentOnClick.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intentOnClick.putExtra("type", "push_url_notification")
            if (notificationUrl != null) {
                intentOnClick.putExtra("notificationUrl", notificationUrl)
            }
            if (notificationScreen != null) {
                intentOnClick.putExtra("notificationScreen", notificationScreen)
            }
            // Every notification uses request code 444 with FLAG_UPDATE_CURRENT, so a new one
            // replaces the extras of the earlier pending intent. FLAG_IMMUTABLE is required when
            // targeting API 31 and above.
            val pendingIntent = PendingIntent.getBroadcast(context, 444, intentOnClick, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

            val summary = NotificationCompat.BigTextStyle()
            summary.bigText(notificationMessage)

            val builder = NotificationCompat.Builder(context, "news_channel")
            builder.setSmallIcon(R.drawable.ic_noti_tray)
            builder.setColor(ContextCompat.getColor(context, R.color.ColorPrimary))
            // Low priority matches the IMPORTANCE_LOW channel below. The channel decides how the
            // notification behaves on API 26 and above, and this priority does so on older
            // versions.
            builder.setPriority(NotificationCompat.PRIORITY_LOW)
            builder.setContentIntent(pendingIntent) // The intent to fire when notification is clicked
            builder.setContentTitle(notificationTitle)
            builder.setContentText(notificationMessage)
            builder.setStyle(summary)

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            // The channel is made on first use; making it again changes nothing.
            if (Build.VERSION.SDK_INT >= 26) {
                notificationManager!!.createNotificationChannel(NotificationChannel("news_channel", context.getString(R.string.news_channel_name), NotificationManager.IMPORTANCE_LOW))
            }
            // With sound, any notification with id 3131 is cancelled, the bundled sound is played
            // through MediaPlayer, and the new notification is posted as 3131. Without sound it
            // goes to id 444, so each kind replaces the previous notification of the same kind.
            if (showSound) {
                notificationManager!!.cancel(3131)

                val m = MediaPlayer.create(context, R.raw.notification)
                m.setVolume(1.0f, 1.0f)
                // The player frees itself when playback ends, since no reference to it is kept.
                m.setOnCompletionListener { it.release() }
                m.start()

                val notification = builder.build()
                notificationManager.notify(3131, notification)
            } else {
                val notification = builder.build()
                notificationManager!!.notify(444, notification)
            }
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // From means who sent this message
        val from = remoteMessage.getFrom()

        // Preferences are set up before anything else because the SDK check and the sync path read
        // them.
        PreferenceHelper.initialize(baseContext, true)

        // Check if message contains a data payload.
        val params = remoteMessage.getData()
        for ((key, value) in params.entries) {
        }

        // The assistant SDK's pushes (its tokens, events, collection requests) go to the SDK; events
        // are shown by LorvivelManager.
        val events = LorvivelEventCallBack { LorvivelManager.getInstance(applicationContext).lorvivelEventDetected(it) }
        // If the SDK recognises the push, it takes it over entirely and none of the app's own
        // actions run.
        if (LorvivelPushCommandFactory.getInstance().isLorvivelPush(applicationContext, params, events)) {
            return
        }

        try {
            // A message without an "action" entry is ignored. Unknown actions fall through both
            // branches and do nothing.
            val action = params["action"] ?: return
            if (action.equals("SYNC", ignoreCase = true)) {
                // Parse request params to determine what needs to be synced
                val syncProfile = parseBooleanParam(params, "user_profile")
                val syncSettings = parseBooleanParam(params, "settings")
                val syncConfiguration = parseBooleanParam(params, "configuration")
                val syncEntries = parseBooleanParam(params, "entries")
                val syncEntryPhotos = parseBooleanParam(params, "entry_photos")
                val syncFood = parseBooleanParam(params, "food")

                // Request a sync of the parts named in the message
                ReportUtils.startSync(applicationContext, syncProfile, syncSettings, syncConfiguration, syncEntries, syncEntryPhotos, syncFood)
            } else if (action.equals("NOTIFICATION", ignoreCase = true)) {
                var notificationUrl = params["notification_url"]
                if (notificationUrl == null) {
                    notificationUrl = null
                }

                var notificationScreen = params["notification_screen"]
                if (notificationScreen == null) {
                    notificationScreen = null
                }

                // A notification is shown only when the message gives a URL or a screen to open,
                // and it is always posted silently.
                if (notificationUrl != null || notificationScreen != null) {
                    val notification = remoteMessage.notification
                    // A message without a notification block is shown with no title and no text.
                    showPushNotification(baseContext, notification?.title, notification?.body, notificationUrl, notificationScreen, false)
                }
            }
        } catch (ex: Exception) {
            // Any failure is wrapped in RuntimeException and rethrown, so it leaves
            // onMessageReceived.
            throw RuntimeException(ex)
        }
    }

    /**
     * Called when a new token for the application is generated.
     *
     * @param token The new token.
     */
    override fun onNewToken(token: String) {
        // A missing stored token reads as an empty string, so the first token ever received always
        // counts as changed.
        val oldToken = baseContext.getSharedPreferences("CLOUD_MESSAGING_PREFS", MODE_PRIVATE).getString("TOKEN", "")

        val prefs = PrefsHelper.edit(baseContext, "CLOUD_MESSAGING_PREFS")
        prefs.putStringIfEnabled("TOKEN", token, true)
        prefs.commitEdits()

        if (oldToken !=  token) {
            val apiClient = ApiClient(baseContext)

            // Token changed. Update it on the server now.
            val updateToken = ApiClient.loggedIn && !apiClient.needsLogin()
            // The token is pushed only for a logged-in client that does not need to log in again.
            if (updateToken) {
                // Every flag is false; SyncWorker.runSync treats that case as a token-only update
                // to the server.
                ReportUtils.startSync(applicationContext, false, false, false, false, false, false)
            }
        }
    }
}
