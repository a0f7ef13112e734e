package com.lorvivel.sdk.service;

import android.content.Context;

import com.lorvivel.standalonesdk.util.Builder;

/**
 * What every Lorvivel client holds: the application context and the app's uid and secret.
 */
public class LorvivelApiClient {

    protected Context mContext;
    private String appUid;
    private String appSecret;

    protected LorvivelApiClient() {
    }

    protected LorvivelApiClient(Builder builder) {
        mContext = builder.context.getApplicationContext();
        appUid = builder.appUid;
        appSecret = builder.appSecret;
    }

    public Context getContext() {
        return mContext;
    }

    public String getAppUid() {
        return appUid;
    }

    public void setAppUid(String appUid) {
        this.appUid = appUid;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }
}
