package com.lorvivel.wtf;

/**
 * A request for data of the user: its path on the SDK's server and its query's names and values.
 */
public abstract class UserDataRequest {

    public final RequestConfig config;
    public final String path;
    public final String[] query;

    protected UserDataRequest(RequestConfig config, String path, String... query) {
        this.config = config;
        this.path = path;
        this.query = query;
    }
}
