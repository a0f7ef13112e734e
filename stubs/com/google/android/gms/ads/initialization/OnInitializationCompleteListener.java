/*
 * Stand-in for com.google.android.gms.ads.initialization.OnInitializationCompleteListener from
 * play-services-ads, which no registry here serves.
 */
package com.google.android.gms.ads.initialization;

/**
 * Told when the ad SDK has finished initializing.
 */
public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
