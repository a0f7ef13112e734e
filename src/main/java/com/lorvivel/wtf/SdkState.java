package com.lorvivel.wtf;

/**
 * The SDK's process-wide state object. Callers obtain it before an SDK call, so the SDK's static
 * state is set up first.
 */
public final class SdkState {

    private static final SdkState INSTANCE = new SdkState();

    private SdkState() {
    }

    /** The one state object of the process. */
    public static SdkState getInstance() {
        return INSTANCE;
    }
}
