package com.lorvivel.wtf;

import com.garrotix.activities.LorvivelSetupActivity;

import api.ApiClient;
import app.ui2.PlaybackListener;

/**
 * Sends the setup screen's notification settings to the server.
 */
public final class NotificationSettingsTask implements PlaybackListener {

    private final LorvivelSetupActivity activity;

    public NotificationSettingsTask(LorvivelSetupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void start() {
        try {
            ApiClient api = new ApiClient(activity);
            api.postJson("/user/set_lorvivel_notification_settings", api.gson.toJson(activity.settings));
        } catch (Exception e) {
            ApiClient.handleError(e, activity);
        }
    }

    @Override
    public void end() {
    }
}
