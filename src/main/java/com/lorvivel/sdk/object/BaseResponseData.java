package com.lorvivel.sdk.object;

/**
 * A parsed answer of the SDK's server; it keeps the raw data it was parsed from.
 */
public class BaseResponseData {

    public final Object rawData;

    public BaseResponseData(Object rawData) {
        this.rawData = rawData;
    }
}
