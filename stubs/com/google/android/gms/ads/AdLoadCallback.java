/*
 * Stand-in for com.google.android.gms.ads.AdLoadCallback from play-services-ads, which no registry
 * here serves. With no ad service behind the stand-ins, nothing ever calls it back.
 */
package com.google.android.gms.ads;

/**
 * Told when an ad of type T has loaded or failed to load.
 */
public abstract class AdLoadCallback<T> {

    public void onAdLoaded(T ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
