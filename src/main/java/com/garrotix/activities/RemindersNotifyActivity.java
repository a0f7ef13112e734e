package com.garrotix.activities;

public class RemindersNotifyActivity extends BaseActivity {
    @Override
    public final String getScreenName() {
        return "RemindersNotifyActivity";
    }
}
