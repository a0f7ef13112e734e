/*
 * Stand-in for com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback from
 * play-services-ads, which no registry here serves.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

/**
 * Told when an interstitial ad has loaded or failed to load.
 */
public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
