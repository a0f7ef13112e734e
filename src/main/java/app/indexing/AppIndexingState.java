package app.indexing;

import com.facebook.appevents.codeless.ViewIndexer;

/**
 * Process-wide state of the codeless app-indexing session: the device session id sent with each
 * request, whether the server enabled indexing, and whether a session check is running.
 */
public final class AppIndexingState {

    /** Created on the first request and reused until the server reports indexing disabled. */
    public static String deviceSessionId;

    public static volatile boolean enabled;

    /** TRUE while a session request is running. */
    public static Boolean pendingFlag = Boolean.FALSE;

    /** The indexer scheduled once the server enables indexing. */
    public static ViewIndexer manager;

    private AppIndexingState() {
    }
}
