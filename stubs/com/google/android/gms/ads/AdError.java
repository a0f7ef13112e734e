/*
 * Stand-in for com.google.android.gms.ads.AdError from play-services-ads, which no registry here
 * serves. Only the members the app calls are present.
 */
package com.google.android.gms.ads;

/**
 * Why an ad request or an ad display failed.
 */
public class AdError {

    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
