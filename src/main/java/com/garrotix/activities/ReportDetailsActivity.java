package com.garrotix.activities;

public class ReportDetailsActivity extends BaseActivity {
    @Override
    public final String getScreenName() {
        return "ReportDetailsActivity";
    }
}
