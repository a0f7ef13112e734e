package com.lorvivel.wtf;

/**
 * Asks for the user's sleep profile between two days ("yyyy-MM-dd").
 */
public final class SleepProfileRequest extends UserDataRequest {

    public SleepProfileRequest(RequestConfig config, String startDay, String endDay) {
        super(config, "/api/v1/insights/sleep_profile", "start", startDay, "end", endDay);
    }
}
