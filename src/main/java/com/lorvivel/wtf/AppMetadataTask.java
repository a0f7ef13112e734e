package com.lorvivel.wtf;

/**
 * Asks the SDK's server for the metadata of the app with that id (an AppMetadataResponse).
 */
public final class AppMetadataTask {

    private final RequestConfig config;
    private final String appId;

    public AppMetadataTask(RequestConfig config, String appId) {
        this.config = config;
        this.appId = appId;
    }

    public void execute() {
        ServerCall.send(config, "AppMetadataTask", "/api/v1/apps/metadata", AppMetadataResponse::new, "app_uid", appId);
    }
}
