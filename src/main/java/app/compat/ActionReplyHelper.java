/*
 * Reports whether a platform notification action allows system-generated replies.
 */
package app.compat;

import android.app.Notification;

public abstract class ActionReplyHelper {

    public static boolean allowsGeneratedReplies(Notification.Action action) {
        return action.getAllowGeneratedReplies();
    }
}
