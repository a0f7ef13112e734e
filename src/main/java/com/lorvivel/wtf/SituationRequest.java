package com.lorvivel.wtf;

/**
 * Asks for the user's situation at the time range's time.
 */
public final class SituationRequest extends UserDataRequest {

    public SituationRequest(RequestConfig config, TimeRange timeRange) {
        super(config, "/api/v1/situation", "timestamp", String.valueOf(timeRange.timestamp),
                "around", String.valueOf(timeRange.around));
    }
}
