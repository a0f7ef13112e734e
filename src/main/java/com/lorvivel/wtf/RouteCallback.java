package com.lorvivel.wtf;

/**
 * Receives the outcome of asking the discovery service for an app's server.
 */
public interface RouteCallback {

    void onRouteFailed(int reason, String url);

    void onRouteReceived(RouteResponse route);
}
