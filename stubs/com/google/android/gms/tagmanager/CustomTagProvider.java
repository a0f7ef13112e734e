/*
 * Stand-in for the interface of the same name in com.google.android.gms:play-services-tagmanager,
 * which is not served. Only the member the app implements.
 */
package com.google.android.gms.tagmanager;

import java.util.Map;

/**
 * A custom tag that a Tag Manager container runs with the tag's parameters.
 */
public interface CustomTagProvider {
    void execute(Map<String, Object> parameters);
}
