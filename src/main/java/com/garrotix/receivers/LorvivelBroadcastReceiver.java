/*
 * Marks that a Lorvivel event broadcast arrived, then acts only when the extras carry both an
 * event code and a notification id. A DISMISS action only dismisses the event through
 * LorvivelNotificationHandler and tags a CLOSE engagement. Any other action also dismisses the
 * event, then writes one preference in LORVIVEL_PREFS for the event's group, tags SNOOZE or
 * OPT_OUT, and cancels the system notification by its id. That preference is either a disabled
 * flag or an eight-hour suspension end time.
 */
package com.garrotix.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.lorvivel.standalonesdk.engagement.EngagementFeatureAction;
import com.lorvivel.standalonesdk.engagement.LorvivelEngagements;
import app.insulin.PreferenceHelper;
import com.lorvivel.wtf.LorvivelNotificationHandler;
import app.prefs.PrefsHelper;
import app.prefs.TaggedHolder;
import com.facebook.LoggingBehavior;
import com.facebook.internal.Validate;

import java.util.Set;

/**
 * Handles the user's action on a Lorvivel event notification and reports it as a Lorvivel engagement.
 */

public class LorvivelBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // This flag is set before any extras are checked, so even a broadcast that is ignored
        // below still counts as received.
        PreferenceHelper.setLorvivelEventReceived(context, true);

        Bundle extras = intent.getExtras();
        if (extras == null) return;

        // Lorvivel passes different codes to indicate which event is handled
        int eventCode = extras.getInt("LORVIVEL_EVENT_CODE", -1);
        // -1 is the missing-value default, so an event code that is really -1 is treated the same
        // as an absent one.
        if (eventCode == -1) return;

        // ID of the notification, used to cancel it
        int notificationId = extras.getInt("NOTIFICATION_ID", -1);
        if (notificationId == -1) return;

        // "DISABLE, SUSPEND or DISMISS"?
        String action = extras.getString("ACTION", "DISABLE");

        // The match ignores case, so "dismiss" also takes this branch; a missing ACTION defaults
        // to DISABLE and never gets here.
        if (action.equalsIgnoreCase("DISMISS")) {
            Context applicationContext = context.getApplicationContext();
            new LorvivelNotificationHandler(applicationContext).dismiss(eventCode);
            // Tag the dismissal
            LorvivelEngagements.tagEngagementFeature(context, "log_entry", null, EngagementFeatureAction.CLOSE, null);
        } else {
            // Only SUSPEND snoozes; DISABLE or any unrecognised action string falls through to the
            // opt-out writes.
            boolean isSuspended = action.equalsIgnoreCase("SUSPEND");

            Context applicationContext = context.getApplicationContext();
            LorvivelNotificationHandler notificationsHandler = new LorvivelNotificationHandler(applicationContext);
            // The time is read once, so every suspension written in this call ends at the same
            // instant.
            long now = System.currentTimeMillis();

            // Both branches dismiss the event before anything else is done with it.
            notificationsHandler.dismiss(eventCode);

            // Disable or suspend the preference for this event
            TaggedHolder editor = PrefsHelper.edit(notificationsHandler.context, "LORVIVEL_PREFS");
            // Codes 1–4, 12–19, 21–23 and 26–28 always disable their flag, even for SUSPEND. Codes
            // with no case, such as 20, 24 or 25, write nothing, but the edit is still committed
            // and the engagement tagged.
            switch (eventCode) {
                case 1:
                case 2:
                case 3:
                    editor.putBooleanPref("PREF_BEFORE_BED_ENABLED", false);
                    break;
                case 4:
                    editor.putBooleanPref("PREF_WOKE_UP_ENABLED", false);
                    break;
                case 5:
                case 6:
                    // The suspension ends 8 h later: 8*60*60*1000 = 28,800,000 ms, so now =
                    // 1,000,000 stores 28,801,000. The int product fits, and adding the long now
                    // makes a long.
                    if (isSuspended)
                        editor.putLongPref(now + 8 * 60 * 60 * 1000, "PREF_LEAVING_HOME_SUSPENDED_TIME");
                    else
                        editor.putBooleanPref("PREF_LEAVING_HOME_ENABLED", false);
                    break;
                case 7:
                case 8:
                case 9:
                    if (isSuspended)
                        editor.putLongPref(now + 8 * 60 * 60 * 1000, "PREF_DRIVING_SUSPENDED_TIME");
                    else
                        editor.putBooleanPref("PREF_DRIVING_ENABLED", false);
                    break;
                case 10:
                case 11:
                    if (isSuspended)
                        editor.putLongPref(now + 8 * 60 * 60 * 1000, "PREF_WALKING_RUNNING_SUSPENDED_TIME");
                    else
                        editor.putBooleanPref("PREF_WALKING_RUNNING_ENABLED", false);
                    break;
                case 12:
                    editor.putBooleanPref("PREF_DAILY_SUMMARY_ENABLED", false);
                    break;
                case 13:
                    editor.putBooleanPref("PREF_NOTIFY_AIRPORT_ENABLED", false);
                    break;
                case 14:
                case 15:
                case 16:
                    editor.putBooleanPref("PREF_NOTIFY_RESTAURANT_ENABLED", false);
                    break;
                case 17:
                case 18:
                case 19:
                    editor.putBooleanPref("PREF_NOTIFY_WORKOUT_ENABLED", false);
                    break;
                case 21:
                case 22:
                case 23:
                    editor.putBooleanPref("PREF_NOTIFY_ACTIVE_ZONE_ENABLED", false);
                    break;
                case 26:
                case 27:
                case 28:
                    editor.putBooleanPref("PREF_NOTIFY_GYM_ENABLED", false);
                    break;
            }

            // The puts above are only staged on the editor until this call.
            editor.commitEdits();

            // Tag user's snooze/opt out feature
            LorvivelEngagements.tagEngagementFeature(context, "log_entry", null, isSuspended ? EngagementFeatureAction.SNOOZE : EngagementFeatureAction.OPT_OUT, null);

            Set<LoggingBehavior> pendingSet = FacebookSdk.getLoggingBehaviors();
            // The NotificationManager below is taken from the Facebook SDK's application context,
            // which needs the SDK initialized first.
            Validate.sdkInitialized();

            ((NotificationManager) FacebookSdk.getApplicationContext().getSystemService("notification")).cancel(notificationId);
        }
    }
}
