/*
 * Holds the one static RequestQueue that requests in this package go through. Init builds and
 * starts it with a disk cache in the app's cache directory. Until then add and both cancel methods
 * do nothing, so a request added before Init is dropped without any error.
 */
package com.talsanix.client.comm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.talsanix.library.pvolley.Request;
import com.talsanix.library.pvolley.RequestQueue;
import com.talsanix.library.pvolley.toolbox.BasicNetwork;
import com.talsanix.library.pvolley.toolbox.DiskBasedCache;
import com.talsanix.library.pvolley.toolbox.HttpStack;
import com.talsanix.library.pvolley.toolbox.HurlStack;

import java.io.File;

public class NetworkRequestQueue {
    private static final String DEFAULT_CACHE_DIR = "volley";
    /**
     * Null until Init; each call to Init replaces it with a newly started queue.
     */
    private static RequestQueue mQ;

    public NetworkRequestQueue() {
    }

    public static void Init(Context context) {
        mQ = myNewRequestQueue(context, (HttpStack) null);
    }

    public static void add(Request request) {
        if (mQ != null) {
            mQ.add(request);
        }
    }

    public static void cancelAll() {
        if (mQ != null) {
            // Cancels every queued request whose tag is one of the COMM_TAG values.
            for (PlacerObjectRequest.COMM_TAG tag : PlacerObjectRequest.COMM_TAG.values()) {
                mQ.cancelAll(tag);
            }
        }
    }

    public static void cancelTag(PlacerObjectRequest.COMM_TAG tag) {
        if (mQ != null) {
            mQ.cancelAll(tag);
        }
    }

    public static boolean isInitialized() {
        return mQ != null;
    }

    public static RequestQueue myNewRequestQueue(Context context, HttpStack httpStack) {
        // Cache files go in a "volley" folder inside the app's cache directory.
        File file = new File(context.getCacheDir(), DEFAULT_CACHE_DIR);
        try {
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            // the package/version string is built but never used
            new StringBuilder().append(packageName).append("/").append(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // A null stack falls back to HurlStack, which is always what Init gets, since it passes
        // null.
        if (httpStack == null) {
            httpStack = new HurlStack();
        }
        // In Volley's three-argument constructor the last value is the network thread count, so
        // requests are sent one at a time; start is needed before any request is dispatched.
        RequestQueue requestQueue = new RequestQueue(new DiskBasedCache(file), new BasicNetwork(httpStack), 1);
        requestQueue.start();
        return requestQueue;
    }
}
