/*
 * Stand-in for com.google.android.gms.ads.FullScreenContentCallback from play-services-ads, which
 * no registry here serves. Only the members the app overrides are present.
 */
package com.google.android.gms.ads;

/**
 * Told when a full-screen ad is shown, dismissed or fails to show.
 */
public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
