package com.lorvivel.wtf;

import android.os.Bundle;
import android.util.Log;

import com.lorvivel.sdk.service.SubscriptionRequestCallbacks;

/**
 * Logs the outcome of subscribing to an event, or of unsubscribing from one, under its tag.
 */
public final class SubscriptionLogger implements SubscriptionRequestCallbacks {

    private final String tag;
    /** "Subscribed to" or "Unsubscribed from". */
    private final String done;
    /** "Subscribing to" or "Unsubscribing from". */
    private final String doing;

    public SubscriptionLogger(String tag, String done, String doing) {
        this.tag = tag;
        this.done = done;
        this.doing = doing;
    }

    @Override
    public void onSuccess(String eventName, Bundle resultData, String identifier) {
        Log.d(tag, done + " " + eventName);
    }

    @Override
    public void onFailure(String eventName, Bundle resultData, int errorCode) {
        Log.d(tag, doing + " " + eventName + " failed: " + errorCode);
    }
}
