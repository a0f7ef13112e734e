package com.garrotix.comm.dto;

public class PlanFeature {

    /**
     * ID of the subscription plan
     */
    public long plan_id;

    /**
     * Feature code
     */
    public String feature;

    /**
     * Whether the feature will be disabled
     */
    public boolean disabled;

    /**
     * Special flag for the disabled feature which defines whether the disable
     * status will be demonstrated to the user or not
     */
    public boolean display;

    public static final int ENABLED = 1;
    public static final int DISABLED = 2;
    public static final int DISABLED_VISIBLE = 3;

    /**
     * An enabled feature returns ENABLED whatever display holds; display only separates the two
     * disabled codes.
     */
    public int getAvailabilityCode() {
        if (!disabled) {
            return ENABLED;
        } else {
            if (!display) {
                return DISABLED;
            } else {
                return DISABLED_VISIBLE;
            }
        }
    }
}
