package com.lorvivel.wtf;

import android.content.Context;

import api.ApiClient;
import app.sync.ReportUtils;

/**
 * Follows up on the Lorvivel assistant's access token, which LorvivelTokenReceiver stores among
 * the user's settings.
 */
public final class LorvivelManager {

    public final Context context;

    public LorvivelManager(Context context) {
        this.context = context;
    }

    /**
     * Queues a settings sync, so the new token reaches the server, when a user is logged in.
     */
    public void onTokenChanged() {
        ApiClient apiClient = new ApiClient(context);
        if (ApiClient.loggedIn && !apiClient.needsLogin()) {
            ReportUtils.startSync(context, false, true, false, false, false, false);
        }
    }
}
