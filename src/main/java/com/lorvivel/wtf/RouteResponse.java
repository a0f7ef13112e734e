package com.lorvivel.wtf;

/**
 * The discovery service's answer: the address of the server an app is to use.
 */
public final class RouteResponse {

    public final String url;

    public RouteResponse(String url) {
        this.url = url;
    }
}
