package com.lorvivel.wtf;

/**
 * Asks for the user's summary of a day ("yyyy-MM-dd").
 */
public final class DailySummaryRequest extends UserDataRequest {

    public DailySummaryRequest(RequestConfig config, String day) {
        super(config, "/api/v1/insights/daily_summary", "day", day);
    }
}
