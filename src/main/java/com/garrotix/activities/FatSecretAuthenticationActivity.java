package com.garrotix.activities;

public class FatSecretAuthenticationActivity extends BaseActivity {
    /** The OAuth request token and its secret, exchanged for an access token once verified. */
    public String requestToken;
    public String requestTokenSecret;

    @Override
    public final String getScreenName() {
        return "FatSecretAuthenticationActivity";
    }
}
