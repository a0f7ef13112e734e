package com.garrotix.comm.dto;

/**
 * A subscription plan offered by the server
 */
public class SubscriptionPlan {

    public static final String TYPE_FREE = "free";
    public static final String TYPE_PAID = "paid";
    public static final String TYPE_PREMIUM_FREE = "premium_free";

    public static final String GROUP_TRIAL = "TRIAL";
    public static final String GROUP_CONTRIBUTOR = "CONTRIBUTOR";

    /**
     * Plan ID
     */
    public long plan_id;

    /**
     * Plan type: free, paid or premium_free (premium features without payment)
     */
    public String type = "";

    /**
     * Plan group, for instance TRIAL or CONTRIBUTOR
     */
    public String plan_group;

    /**
     * Whether the plan is shown to the user
     */
    public boolean display;

    /**
     * Product ID of the plan in Google Play
     */
    public String google_external_id;

    /**
     * Product ID of the plan's full-price offer in Google Play, when this one is a discount
     */
    public String original_external_id;

    public int duration_days;
    public int duration_months;

    public String getPlanGroup() {
        return plan_group != null ? plan_group : "";
    }

    public boolean isPremiumFree() {
        return TYPE_PREMIUM_FREE.equalsIgnoreCase(type);
    }

    public boolean isContributor() {
        return GROUP_CONTRIBUTOR.equalsIgnoreCase(getPlanGroup());
    }
}
