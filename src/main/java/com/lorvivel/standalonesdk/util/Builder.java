package com.lorvivel.standalonesdk.util;

import android.content.Context;

/**
 * What a Lorvivel client is built from: a context and the app's uid and secret.
 */
public class Builder {

    public final Context context;
    public final String appUid;
    public final String appSecret;

    public Builder(Context context, String appUid, String appSecret) {
        this.context = context;
        this.appUid = appUid;
        this.appSecret = appSecret;
    }
}
