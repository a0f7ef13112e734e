/*
 * Returns the icon of a platform Notification.Action through one static call.
 */
package app.compat;

import android.app.Notification;
import android.graphics.drawable.Icon;

public abstract class ActionIconHelper {

    public static Icon getIcon(Notification.Action action) {
        return action.getIcon();
    }
}
