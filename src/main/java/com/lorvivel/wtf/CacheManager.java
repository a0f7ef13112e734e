package com.lorvivel.wtf;

import android.content.Context;

/**
 * The SDK's cache of server answers: the disk cache of its request queue.
 */
public final class CacheManager {

    private final Context context;

    private CacheManager(Context context) {
        this.context = context;
    }

    public static CacheManager getInstance(Context context) {
        return new CacheManager(context);
    }

    /** Drops every cached answer, so the next requests go out with the new tokens. */
    public void clear() {
        ScheduledJobManager.getInstance(context).requestQueue.getCache().clear();
    }
}
