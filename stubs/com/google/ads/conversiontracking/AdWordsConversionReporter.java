/*
 * Stand-in for com.google.ads.conversiontracking.AdWordsConversionReporter from the Google Ads
 * conversion tracking SDK, which no registry here serves. No ad service backs it: a report is
 * not sent anywhere. Only the member the app calls is present.
 */
package com.google.ads.conversiontracking;

import android.content.Context;

/**
 * Reports app conversions to an ads account; here nothing is reported.
 */
public final class AdWordsConversionReporter {

    private AdWordsConversionReporter() {
    }

    /**
     * Would report one conversion with the given id, label and value.
     */
    public static void reportWithConversionId(Context context, String conversionId, String label, String value,
            boolean repeatable) {
    }
}
