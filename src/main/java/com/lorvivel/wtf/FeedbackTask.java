package com.lorvivel.wtf;

import com.lorvivel.sdk.object.BaseResponseData;

/**
 * Sends the app's feedback on an event (that it was used, or added) to the SDK's server, on a
 * thread of its own.
 */
public final class FeedbackTask {

    private final RequestConfig config;
    private final String eventName;
    private final Boolean isAddEvent;

    public FeedbackTask(RequestConfig config, String eventName) {
        this.config = config;
        this.eventName = eventName;
        this.isAddEvent = null;
    }

    public FeedbackTask(RequestConfig config, String eventName, boolean isAddEvent) {
        this.config = config;
        this.eventName = eventName;
        this.isAddEvent = isAddEvent;
    }

    public void execute() {
        TaskRunner.getInstance().execute(config.context, "FeedbackTask", new Runnable() {
            @Override
            public void run() {
                String body;
                try {
                    body = HttpExecutor.send(config.context, config.environment, config.method,
                            PreferenceStore.getInstance(config.context).getAccessToken(), "/api/v1/feedback",
                            "event_name", eventName, "add_event", isAddEvent != null ? String.valueOf(isAddEvent) : null);
                } catch (Exception e) {
                    config.listener.onResultError(String.valueOf(e.getMessage()), config.tag);
                    return;
                }
                config.listener.onResultSuccess(new BaseResponseData(body), config.tag);
            }
        });
    }
}
