package com.lorvivel.wtf;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.lorvivel.android.database.SubscriptionDatabase;
import com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks;
import com.lorvivel.sdk.object.SubscriptionRequest;

/**
 * Sends a subscription request to the SDK's server on the calling thread and, once the server took
 * it, keeps or drops the subscription on the device. Failures report code 4 with the reason under
 * "result".
 */
public final class SubscriptionRequester {

    private final Context context;

    public SubscriptionRequester(Context context) {
        this.context = context;
    }

    public void execute(SubscriptionRequest request, SubscriptionRequestCallbacks callbacks) throws RemoteException {
        Bundle resultData = new Bundle();
        try {
            String accessToken = PreferenceStore.getInstance(context).getAccessToken();
            EnvironmentResolver environment = EnvironmentHolder.getEnvironment(context);
            String answer;
            if (request.isSubscribe()) {
                answer = HttpExecutor.send(context, environment, 1, accessToken, "/api/v1/subscriptions/add",
                        "eventName", request.eventName, "identifier", request.identifier,
                        "method", request.method.name().toLowerCase(), "webhookId", request.webhookId);
            } else {
                answer = HttpExecutor.send(context, environment, 1, accessToken, "/api/v1/subscriptions/remove",
                        "identifier", request.identifier);
            }
            resultData.putString("result", answer);
        } catch (RuntimeException e) {
            resultData.putString("result", String.valueOf(e.getMessage()));
            callbacks.onFailure(request.eventName, resultData, 4);
            return;
        }
        if (request.isSubscribe()) {
            SubscriptionDatabase.getInstance().add(context, request.identifier, request.eventName, request.appUid);
        } else {
            SubscriptionDatabase.getInstance().remove(context, request.identifier, request.appUid);
        }
        callbacks.onSuccess(request.eventName, resultData, request.identifier);
    }
}
