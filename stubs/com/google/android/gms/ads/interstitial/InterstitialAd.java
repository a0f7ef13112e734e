/*
 * Stand-in for com.google.android.gms.ads.interstitial.InterstitialAd from play-services-ads,
 * which no registry here serves. No ad service backs it, so no instance is ever loaded; only the
 * members the app calls are present.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;

import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * A full-screen ad that has been loaded and can be shown once.
 */
public abstract class InterstitialAd {

    private FullScreenContentCallback fullScreenContentCallback;

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    /** Shows the ad over the given activity. */
    public abstract void show(Activity activity);
}
