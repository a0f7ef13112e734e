package com.lorvivel.wtf;

import android.content.Context;
import android.os.Bundle;

import com.lorvivel.sdk.callbacks.GetSubscriptionsRequestCallbacks;
import com.lorvivel.sdk.object.AppSubscription;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the app's event subscriptions from the SDK's server on a thread of its own. A failure
 * reports code 4 with the reason under "result".
 */
public final class SubscriptionsTask {

    private final Context context;

    public SubscriptionsTask(Context context) {
        this.context = context;
    }

    public void execute(final GetSubscriptionsRequestCallbacks callbacks, final String appUid) {
        TaskRunner.getInstance().execute(context, "SubscriptionsTask", new Runnable() {
            @Override
            public void run() {
                List<AppSubscription> subscriptions = new ArrayList<>();
                try {
                    try {
                        JSONArray items = new JSONObject(HttpExecutor.send(context, EnvironmentHolder.getEnvironment(context), 0,
                                PreferenceStore.getInstance(context).getAccessToken(), "/api/v1/subscriptions",
                                "app_uid", appUid)).getJSONArray("items");
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            subscriptions.add(new AppSubscription(item.getString("eventName"), item.getString("identifier")));
                        }
                    } catch (Exception e) {
                        Bundle resultData = new Bundle();
                        resultData.putString("result", String.valueOf(e.getMessage()));
                        callbacks.onFailure(resultData, 4);
                        return;
                    }
                    callbacks.onSuccess(subscriptions);
                } catch (android.os.RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
