package com.garrotix.activities;

public class ReportsActivity extends BaseActivity {
    @Override
    public final String getScreenName() {
        return "ReportsActivity";
    }
}
