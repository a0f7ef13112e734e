package com.lorvivel.networkproxy.sync;

/**
 * The kinds of the SDK's data a sync sends, and the silent push that asks for one.
 */
public enum SyncType {
    CHANNELS,
    DEBUG_LOGS,
    ENGAGEMENTS,
    LORVIVEL_USER_ATTRS,
    POST_EVENT,
    GENERAL_COMMANDS,
    SILENT_PUSH,
    SILENT_PUSH_LOCATION
}
