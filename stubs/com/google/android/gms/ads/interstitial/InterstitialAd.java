/*
 * Stand-in for com.google.android.gms.ads.interstitial.InterstitialAd from play-services-ads,
 * which no registry here serves. No ad service backs it, so no instance is ever loaded: load keeps
 * the ad unit it was asked for in requests and answers that no ad is available. Only the members
 * the app calls are present.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayList;
import java.util.List;

/**
 * A full-screen ad that has been loaded and can be shown once.
 */
public abstract class InterstitialAd {

    /** The ad units an interstitial was asked for, in order. */
    public static final List<String> requests = new ArrayList<>();

    private FullScreenContentCallback fullScreenContentCallback;

    /** Asks for an interstitial of the ad unit; with no ad service, none is available. */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        requests.add(adUnitId);
        callback.onAdFailedToLoad(new LoadAdError(3, "No ad available"));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    /** Shows the ad over the given activity. */
    public abstract void show(Activity activity);
}
