package com.lorvivel.wtf;

import com.lorvivel.core.environment.LorvivelEnvironmentType;

/**
 * An HTTP request of the SDK: its full URL, method (0 GET, 1 POST, 3 DELETE) and the bearer token
 * it carries, if any.
 */
public final class HttpRequest {

    public String url;
    public int method = -1;
    public String accessToken;
    public LorvivelEnvironmentType environmentType;
    public boolean routeRequired;
}
