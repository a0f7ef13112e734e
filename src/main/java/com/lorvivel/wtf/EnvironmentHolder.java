package com.lorvivel.wtf;

import android.content.Context;

/**
 * Keeps the resolved server environment, so it is resolved once.
 */
public final class EnvironmentHolder {

    public static EnvironmentResolver resolver;
    /** Whether the SDK talks to the staging servers (and the staging companion app). */
    public static boolean isStaging;

    private EnvironmentHolder() {
    }

    public static synchronized EnvironmentResolver getEnvironment(Context context) {
        if (resolver == null) {
            resolver = EnvironmentResolver.resolve(context);
        }
        return resolver;
    }
}
