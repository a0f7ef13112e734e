/*
 * Pairs the user's subscription with its plan and any available trial plan.
 */
package com.garrotix.comm.dto;

public class ServerSubscription {

    public SubscriptionPlan availableTrialPlan;

    public SubscriptionPlan plan;

    public Subscription subscription;
}
