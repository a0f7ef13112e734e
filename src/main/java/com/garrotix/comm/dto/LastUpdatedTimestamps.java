/*
 * Holds last-change times as longs, using the same field names as the boolean flags in
 * LastUpdateIndicators.
 */
package com.garrotix.comm.dto;

public class LastUpdatedTimestamps {

    public long user_profile_last_change;

    public long settings_last_change;

    public long entries_last_change;

    public long photos_last_change;

    public long configuration_last_change;

    public long food_last_change;

    public long food_photos_last_change;

}
