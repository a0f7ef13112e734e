/*
 * Per-area flags reporting which kinds of data changed. hasUpdate() is true when any one of the
 * seven flags is set.
 */
package com.garrotix.comm.dto;

public class LastUpdateIndicators {

    public boolean user_profile_last_change;

    public boolean settings_last_change;

    public boolean entries_last_change;

    public boolean photos_last_change;

    public boolean configuration_last_change;

    public boolean food_last_change;

    public boolean food_photos_last_change;

    public boolean hasUpdate() {
        // The non-short-circuit | evaluates every flag, and the result matches what || would give.
        return (
            configuration_last_change | settings_last_change |
            entries_last_change | photos_last_change |
            user_profile_last_change | food_last_change |
            food_photos_last_change);
    }
}
