/*
 * Stand-in for com.google.android.gms.ads.AdRequest from play-services-ads, which no registry here
 * serves. Only the members the app calls are present.
 */
package com.google.android.gms.ads;

/**
 * A request for one ad.
 */
public class AdRequest {

    /** Builds an ad request. */
    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
