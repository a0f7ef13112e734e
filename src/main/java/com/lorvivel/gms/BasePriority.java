/*
 * Declares an enum of four priority levels, from high accuracy down to no power.
 */
package com.lorvivel.gms;

public final class BasePriority {

    public enum PriorityLevel {
        PRIORITY_HIGH_ACCURACY,

        PRIORITY_BALANCED_POWER_ACCURACY,

        PRIORITY_LOW_POWER,

        PRIORITY_NO_POWER
    }
}
