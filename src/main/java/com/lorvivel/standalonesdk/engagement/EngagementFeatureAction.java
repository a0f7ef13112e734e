package com.lorvivel.standalonesdk.engagement;

/**
 * What the user did with an engagement's feature. LorvivelEngagements sends the lower-case name.
 */
public enum EngagementFeatureAction {
    CLOSE,
    SNOOZE,
    OPT_OUT
}
