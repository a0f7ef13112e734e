/*
 * Stand-in for com.google.android.gms.ads.LoadAdError from play-services-ads, which no registry
 * here serves. Only the members the app calls are present.
 */
package com.google.android.gms.ads;

/**
 * Why an ad failed to load.
 */
public class LoadAdError extends AdError {

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
