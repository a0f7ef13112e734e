/*
 * Immutable row model for the options list: state 1 shows a titled row with an optional icon,
 * while any other state shows a checkbox or radio that is checked when state is 2.
 */
package app.ui2;

public final class ListEntry {

    public final int key;
    public final String title;
    public final int iconRes;
    public final int state;
    public final boolean enabled;
    public final boolean tinted;
    /**
     * Only mutable field; when set, non-title rows use a radio button instead of a checkbox.
     */
    public boolean useRadio = false;

    public ListEntry(String title, int key, int iconRes, boolean enabled) {
        this(key, title, iconRes, 1, enabled, false);
    }

    public ListEntry(int key, String title, int iconRes) {
        this(key, title, iconRes, 1, true, true);
    }

    /**
     * Builds an iconless, enabled, tinted entry with the given state.
     */
    public ListEntry(int key, String title, int state, kotlin.jvm.internal.DefaultConstructorMarker defaultState) {
        this(key, title, 0, state, true, true);
    }

    public ListEntry(int key, String title, int iconRes, int state, boolean enabled, boolean tinted) {
        this.key = key;
        this.title = title;
        this.iconRes = iconRes;
        this.state = state;
        this.enabled = enabled;
        this.tinted = tinted;
    }
}
