package com.lorvivel.sdk.object;

/**
 * A request to subscribe to an event, or to remove a subscription (the action tells which): the
 * identifier it is made under, how the event is to be delivered and for which app.
 */
public final class SubscriptionRequest {

    public final String identifier;
    public final String eventName;
    public final String action;
    public final String description;
    public final SubscriptionMethod method;
    public final String webhookId;
    public final String appUid;

    private SubscriptionRequest(Builder builder) {
        identifier = builder.identifier;
        eventName = builder.eventName;
        action = builder.action;
        description = builder.description;
        method = builder.method;
        webhookId = builder.webhookId;
        appUid = builder.appUid;
    }

    /** Whether this request subscribes (else it removes the subscription). */
    public boolean isSubscribe() {
        return "com.lorvivel.android.ACTION_REGISTER_EVENT".equals(action);
    }

    public static final class Builder {
        private final String identifier;
        private final String eventName;
        private final String action;
        private final String description;
        private final SubscriptionMethod method;
        private final String webhookId;
        private final String appUid;

        public Builder(String identifier, String eventName, String action, String description,
                       SubscriptionMethod method, String webhookId, String appUid) {
            this.identifier = identifier;
            this.eventName = eventName;
            this.action = action;
            this.description = description;
            this.method = method;
            this.webhookId = webhookId;
            this.appUid = appUid;
        }

        public SubscriptionRequest build() {
            return new SubscriptionRequest(this);
        }
    }
}
