package com.garrotix.activities;

public class FatSecretAuthenticationActivity extends BaseActivity {
    @Override
    public final String getScreenName() {
        return "FatSecretAuthenticationActivity";
    }
}
