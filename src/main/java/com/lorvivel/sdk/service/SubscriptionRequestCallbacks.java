package com.lorvivel.sdk.service;

import android.os.Bundle;

/**
 * Receives the result of subscribing to an event or removing a subscription.
 */
public interface SubscriptionRequestCallbacks {

    void onSuccess(String eventName, Bundle resultData, String identifier);

    void onFailure(String eventName, Bundle resultData, int errorCode);
}
