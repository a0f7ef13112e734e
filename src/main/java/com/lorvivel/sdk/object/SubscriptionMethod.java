package com.lorvivel.sdk.object;

/**
 * How the server delivers a subscribed event: a push to the device, a call of the app's webhook,
 * or both.
 */
public enum SubscriptionMethod {
    PUSH,
    WEBHOOK,
    ALL
}
