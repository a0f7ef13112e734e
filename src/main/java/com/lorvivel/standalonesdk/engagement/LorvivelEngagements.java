package com.lorvivel.standalonesdk.engagement;

import android.content.Context;
import android.text.TextUtils;

import com.lorvivel.android.utils.AppInfoUtil;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.wtf.CollectionPolicy;
import com.lorvivel.wtf.EngagementFeaturePayload;
import com.lorvivel.wtf.EngagementPayload;
import com.lorvivel.wtf.EngagementSender;
import com.lorvivel.wtf.PreferenceStore;
import com.lorvivel.wtf.SdkChecks;

public class LorvivelEngagements {

    /**
     * The success code to return
     */
    public static final int SUCCESS = 0;

    /**
     * Tag an engagement was made.
     *
     * @param context
     * @param engagement The engagement that was done - nodeId
     * @param state      The engagement state
     * @param metadata   Additional data to collect about the engagement
     * @return Indicates the status of the tagEngagementAttempt request - SUCCESS or a negative failure code
     */
    public static int tagEngagementAttempt(Context context,
                                           String engagement,
                                           String state,
                                           String metadata) {
        int result = SUCCESS;
        String source;
        String appUserId = PreferenceStore.getInstance(context).getAppUserId();
        CollectionPolicy collectionPolicy = new CollectionPolicy(appUserId, context);
        if (collectionPolicy.isCollectionAllowed("customerEngagement")) {
            if (!PreferenceStore.getInstance(context).isLoggedIn()) {
                result = -2;
            } else if (!SdkChecks.isValidEngagement(engagement)) {
                result = -3;
            } else if (!SdkChecks.isValidMetadata(metadata)) {
                result = -4;
            } else if (!SdkChecks.isInitialized(context)) {
                SdkChecks.reportNotInitialized(context, "tagEngagementAttempt");
            } else {
                source = AppInfoUtil.getSource(context);
                EngagementPayload payload = new EngagementPayload(context);
                payload.engagement = engagement;
                payload.state = state;
                payload.source = source;
                payload.sdkVersion = "5.6.27";
                if (!TextUtils.isEmpty(metadata)) {
                    payload.metadata = metadata;
                }
                new EngagementSender().send(context, payload);
            }
        } else {
            Logger.log(context.getApplicationContext(),
                    Logger.Level.DEBUG,
                    Logger.Category.DATA,
                    Logger.Type.DEFAULT,
                    "LorvivelEngagementHelper",
                    "tagEngagementFeature()",
                    "Doesn't collect costumer engagements according to collector black list"
            );
        }


        return result;
    }

    /**
     * Tag engagement feature was made to a certain node Id
     *
     * @param context
     * @param engagement The engagement that was done - nodeId
     * @param state      The engagement state
     * @param feature    The feature to tagEngagementAttempt
     * @param metadata   Additional data to collect about the engagement
     * @return Indicates the status of the tagEngagementAttempt request - SUCCESS or a negative failure code
     */
    public static int tagEngagementFeature(Context context,
                                           String engagement,
                                           String state,
                                           EngagementFeatureAction feature,
                                           String metadata) {
        int result = SUCCESS;
        String source;
        String featureValue = feature.name().toLowerCase();
        String appUserId = PreferenceStore.getInstance(context).getAppUserId();
        CollectionPolicy collectionPolicy = new CollectionPolicy(appUserId, context);
        if (collectionPolicy.isCollectionAllowed("customerEngagement")) {
            if (!PreferenceStore.getInstance(context).isLoggedIn()) {
                result = -2;
            } else if (!SdkChecks.isValidEngagement(engagement)) {
                result = -3;
            } else if (!SdkChecks.isValidMetadata(metadata)) {
                result = -4;
            } else if (!SdkChecks.isInitialized(context)) {
                SdkChecks.reportNotInitialized(context, "tagEngagementFeature");
            } else {
                source = AppInfoUtil.getSource(context);
                EngagementFeaturePayload payload = new EngagementFeaturePayload(context);
                payload.engagement = engagement;
                payload.state = state;
                payload.feature = featureValue;
                payload.source = source;
                payload.sdkVersion = "5.6.27";
                if (!TextUtils.isEmpty(metadata)) {
                    payload.metadata = metadata;
                }
                new EngagementSender().send(context, payload);
            }
        } else {
            Logger.log(context.getApplicationContext(),
                    Logger.Level.DEBUG,
                    Logger.Category.DATA,
                    Logger.Type.DEFAULT,
                    "LorvivelEngagementHelper",
                    "tagEngagementFeature()",
                    "Doesn't collect costumer engagements according to collector black list"
            );
        }

        return result;
    }
}
