package com.lorvivel.wtf;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * Holds the SDK's one request queue, which the jobs and the authentication send through and
 * cancel by tag.
 */
public final class ScheduledJobManager {

    private static ScheduledJobManager instance;

    public final RequestQueue requestQueue;

    private ScheduledJobManager(Context context) {
        requestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "lorvivel_volley")),
                new BasicNetwork(new HurlStack()));
        requestQueue.start();
    }

    public static synchronized ScheduledJobManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScheduledJobManager(context.getApplicationContext());
        }
        return instance;
    }
}
