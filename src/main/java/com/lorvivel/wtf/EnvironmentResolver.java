package com.lorvivel.wtf;

import android.content.Context;

import com.lorvivel.core.environment.LorvivelEnvironmentType;

/**
 * Finds the address of the SDK's server: the system property "lorvivel.url" when it is set,
 * else the route the discovery service gave before ("KEY_ROUTE_URL" in the SDK's preferences).
 * With neither, a route lookup is required first.
 */
public final class EnvironmentResolver {

    public final Context context;
    public LorvivelEnvironmentType environmentType = LorvivelEnvironmentType.PRODUCTION;
    public boolean routeRequired;
    public String baseUrl;
    public RouteCallback routeCallback;

    public EnvironmentResolver(Context context) {
        this.context = context;
    }

    public static EnvironmentResolver resolve(Context context) {
        EnvironmentResolver resolver = new EnvironmentResolver(context);
        resolver.environmentType = EnvironmentHolder.isStaging ? LorvivelEnvironmentType.STAGING : LorvivelEnvironmentType.PRODUCTION;
        resolver.baseUrl = System.getProperty("lorvivel.url",
                PreferenceStore.getInstance(context).preferences.getString("KEY_ROUTE_URL", null));
        resolver.routeRequired = resolver.baseUrl == null;
        return resolver;
    }
}
