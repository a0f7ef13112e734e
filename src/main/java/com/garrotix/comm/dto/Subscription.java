package com.garrotix.comm.dto;

/**
 * An object representing a subscription
 */
public class Subscription {

    /**
     * Subscription instance unique ID
     */
    public long subscription_id;

    /**
     * User which belongs to the subscription
     */
    public long user_id;

    /**
     * Subscription status
     */
    public String status = "";
    public static final String STATUS_ACTIVE = "ACTIVE";
    public static final String STATUS_PENDING_PAYMENT = "PENDING_PAYMENT";
    public static final String STATUS_CANCELED = "CANCELED";
    public static final String STATUS_EXPIRED = "EXPIRED";
    public static final String STATUS_PAST_DUE = "PAST_DUE";
    public static final String STATUS_INACTIVE = "INACTIVE";

    /**
     * Requested subscription plan ID
     */
    public long plan_id;

    /**
     * Subscription type
     */
    public String plan_type = "";

    /**
     * Payment provider ID (default: 0)
     */
    public Long payment_provider = 0L;

    /**
     * External subscription ID assigned by the payment provider
     */
    public String external_id = "";

    /**
     * Date of subscription expiration
     */
    public Long expiration_time;

    /**
     * Date when subscription was created
     */
    public Long date_created;

    /**
     * Date when subscription was last modified (for instance, extended or cancelled)
     */
    public Long date_modified;

    /**
     * External subscription status assigned by payment provider
     */
    public String externalSubscriptionStatus = "";

    /**
     * External subscription info
     */
    public String external_info = "";

    /**
     * Subscription price
     */
    public String price = "";

    /**
     * Device info
     */
    public String device_model = "";

    /**
     * Trial and start times are boxed and may be null.
     */
    public Long trial_start;
    public Long trial_end;
    public Long start_time;
}
