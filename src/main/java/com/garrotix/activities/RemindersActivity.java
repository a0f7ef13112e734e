package com.garrotix.activities;

public class RemindersActivity extends BaseActivity {
    @Override
    public final String getScreenName() {
        return "RemindersActivity";
    }
}
