package com.lorvivel.networkproxy.sync;

/**
 * What asked the SDK to send its data to the server.
 */
public enum SyncSource {
    ApiServices,
    Authentication,
    SilentPush,
    DataSyncJobService,
    NightSyncJob,
    NotDefined
}
