package com.lorvivel.wtf;

import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONObject;

/**
 * An app as the SDK's server describes it: name, icon, Android package, description and web site.
 */
public final class AppMetadataResponse extends BaseResponseData {

    public final String appName;
    public final String appIcon;
    public final String appWebsite;
    private final String packageName;
    private final String appDescription;

    public AppMetadataResponse(JSONObject json) {
        super(json);
        appName = json.optString("name");
        appIcon = json.optString("icon");
        appWebsite = json.optString("website");
        packageName = json.optString("packageName", null);
        appDescription = json.optString("description");
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppDescription() {
        return appDescription;
    }
}
