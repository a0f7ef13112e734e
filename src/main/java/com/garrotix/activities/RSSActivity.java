package com.garrotix.activities;

public class RSSActivity extends BaseActivity {
    @Override
    public final String getScreenName() {
        return "RSSActivity";
    }
}
