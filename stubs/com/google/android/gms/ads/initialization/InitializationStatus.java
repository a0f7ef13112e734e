/*
 * Stand-in for com.google.android.gms.ads.initialization.InitializationStatus from
 * play-services-ads, which no registry here serves. It has none of the members of the real type:
 * the app does not read any.
 */
package com.google.android.gms.ads.initialization;

/**
 * The state of the ad SDK and its adapters after initialization.
 */
public interface InitializationStatus {
}
