package com.lorvivel.wtf;

import android.content.Context;

/**
 * One request to the SDK's server: where it goes, its HTTP method (0 GET, 1 POST, 3 DELETE), a tag
 * handed back with the result, and who receives the result.
 */
public final class RequestConfig {

    public final Context context;
    public final String appUid;
    public final EnvironmentResolver environment;
    public final int method;
    public final Object tag;
    public final ResultListener listener;

    public RequestConfig(Context context, EnvironmentResolver environment, int method, Object tag, ResultListener listener) {
        this(context, null, environment, method, tag, listener);
    }

    public RequestConfig(Context context, String appUid, EnvironmentResolver environment, int method, ResultListener listener) {
        this(context, appUid, environment, method, null, listener);
    }

    private RequestConfig(Context context, String appUid, EnvironmentResolver environment, int method, Object tag, ResultListener listener) {
        this.context = context;
        this.appUid = appUid;
        this.environment = environment;
        this.method = method;
        this.tag = tag;
        this.listener = listener;
    }
}
