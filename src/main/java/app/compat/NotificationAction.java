/*
 * Holds the data of one notification action: its icon, title, intent, extras, remote inputs and
 * flags. The constructor records a resource id when the icon is resource-based, so getIcon can
 * rebuild the icon from that id if the icon field is later null. After construction the extras
 * bundle is never null.
 */
package app.compat;

import android.app.PendingIntent;
import android.os.Bundle;

import androidx.core.graphics.drawable.IconCompat;

import androidx.core.app.RemoteInput;

public final class NotificationAction {
    public boolean enabled;
    public final boolean contextual;
    public final boolean authenticationRequired;
    public final CharSequence title;
    public final PendingIntent actionIntent;
    public final Bundle extras;
    public final RemoteInput[] remoteInputs;
    public final boolean allowGeneratedReplies;
    public final int semanticAction;

    public IconCompat icon;
    public int iconResId;

    public NotificationAction(IconCompat icon, CharSequence title, PendingIntent actionIntent,
                          Bundle extras, RemoteInput[] remoteInput, RemoteInput[] dataOnlyRemoteInputs,
                          boolean allowGeneratedReplies, int semanticAction, boolean enabled,
                          boolean contextual, boolean authenticationRequired) {
        this.enabled = true;
        this.icon = icon;
        if (icon != null) {
            int type = icon.mType;
            // an unknown type (-1) is resolved from the wrapped icon object
            if ((type == -1 ? icon.getType() : type) == IconCompat.TYPE_RESOURCE) {
                // Only resource icons record an id; other icon types leave iconResId at 0, and
                // getIcon then has nothing to fall back on.
                this.iconResId = icon.getResId();
            }
        }
        // Titles are cut to the builder's 5120-character limit.
        this.title = (title != null && title.length() > 5120) ? title.subSequence(0, 5120) : title;
        this.actionIntent = actionIntent;
        // A missing bundle becomes an empty one, so callers can add keys without a null check.
        this.extras = (extras != null) ? extras : new Bundle();
        this.remoteInputs = remoteInput;
        this.allowGeneratedReplies = allowGeneratedReplies;
        this.semanticAction = semanticAction;
        this.enabled = enabled;
        this.contextual = contextual;
        this.authenticationRequired = authenticationRequired;
    }

    public final IconCompat getIcon() {
        // When icon has been cleared but a resource id was recorded, the icon is rebuilt from that
        // id on the first call and cached in the field.
        if (icon == null && iconResId != 0) {
            icon = IconCompat.createWithResource(null, "", iconResId);
        }
        return icon;
    }
};
