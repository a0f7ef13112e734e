package com.lorvivel.wtf;

import android.os.Bundle;
import android.util.Log;

import com.lorvivel.sdk.object.AppSubscription;
import com.lorvivel.sdk.service.GetSubscriptionsCallbacks;
import com.lorvivel.sdk.service.SubscriptionRequestCallbacks;

import java.util.List;

/**
 * Removes each of the app's event subscriptions the server lists.
 */
public final class SubscriptionsRemover implements GetSubscriptionsCallbacks {

    private final LorvivelManager helper;

    public SubscriptionsRemover(LorvivelManager helper) {
        this.helper = helper;
    }

    @Override
    public void onSuccess(List<AppSubscription> subscriptions) {
        SubscriptionRequestCallbacks callbacks = new SubscriptionLogger("LorvivelSetup", "Unsubscribed from", "Unsubscribing from");
        for (AppSubscription subscription : subscriptions) {
            helper.client.removeSubscription(subscription.eventName, subscription.identifier, callbacks);
        }
    }

    @Override
    public void onFailure(Bundle resultData, int errorCode) {
        Log.d("LorvivelSetup", "Reading the subscriptions failed: " + errorCode);
    }
}
