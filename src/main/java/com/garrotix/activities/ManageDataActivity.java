package com.garrotix.activities;

public class ManageDataActivity extends BaseActivity {
    @Override
    public final String getScreenName() {
        return "ManageDataActivity";
    }
}
