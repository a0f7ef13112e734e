package com.lorvivel.android.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.DatabaseValues;
import com.lorvivel.android.utils.AppInfoUtil;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.utils.SdkAuthHelper;
import com.lorvivel.android.utils.ValueWriter;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.wtf.BackgroundCollector;
import com.lorvivel.wtf.NotificationCanceller;
import com.lorvivel.wtf.PreferenceStore;
import com.lorvivel.wtf.ServiceRestarter;
import com.lorvivel.wtf.SyncTrigger;

public class LorvivelReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            try {
                if (intent.getAction()
                        .equals("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE_BY_LORVIVEL_APP") &&
                        context.getPackageName()
                                .equals(intent.getStringExtra("com.lorvivel.android.AUTHORIZED_APP"))) {
                    PreferenceStore.getInstance(context).setAuthToken(intent.getStringExtra("com.lorvivel.android.EXTRA_TOKEN"));
                    PreferenceStore.getInstance(context).setSdkToken(intent.getStringExtra("com.lorvivel.android.EXTRA_SDK_TOKEN"));
                }

                if (PreferenceStore.getInstance(context).isAuthenticated()) {

                    final String action = intent.getAction();

                    //handle authentication broadcast
                    if (
                            action.equals("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE_BY_LORVIVEL_APP") ||

                                    (action.equalsIgnoreCase("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE") &&
                                            ("com.lorvivel.weave".equals(context.getPackageName()) || "com.lorvivel.weave.staging".equals(context.getPackageName())))

                    ) {
                        BackgroundCollector.getInstance().onAuthenticationComplete(context.getApplicationContext(), intent.getStringExtra("com.lorvivel.android.EXTRA_APP_ID"));


                        if (PreferenceStore.getInstance(context.getApplicationContext()).isCustomPedometerAllowed()) {
                            String pedometerValue = "" + PreferenceStore.getInstance(context).getPedometerFlag();
                            ContentValues contentValues = DatabaseValues.create(context, "canUseCustomPedometer", pedometerValue, Consts.Source.onChange.name());
                            ValueWriter.write(context.getApplicationContext(), contentValues);
                        }

                    }
                    //handle user logged out broadcast
                    else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_USER_LOGGED_OUT")) {
                        if (!context.getPackageName()
                                .equals(intent.getStringExtra("com.lorvivel.android.AUTHORIZED_APP"))) {
                            ServiceRestarter.restart(context);
                        }
                    }
                    //handle data collection activation broadcast
                    else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_DATA_COLLECTION_ACTIVATION_NEEDED")) {
                        ServiceRestarter.restart(context);
                    }
                    //handle broadcast that asks to sync data
                    else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_DATA_SYNC_REQUIRED")) {
                        SyncTrigger.sync(context, true, AppInfoUtil.getSyncSource(intent), null);
                    } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_CALL_PERSON_FROM_NOTIFICATION_ACTION")) {
                        int id = intent.getIntExtra("com.lorvivel.android.EXTRA_NOTIFICATION_ID", -1);
                        NotificationCanceller canceller = new NotificationCanceller(context);
                        canceller.cancel(id);
                        Intent callerIntent = new Intent(Intent.ACTION_DIAL);
                        callerIntent.setData(intent.getData());
                        callerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(callerIntent);
                    } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_MESSAGE_PERSON_FROM_NOTIFICATION_ACTION")) {
                        int id = intent.getIntExtra("com.lorvivel.android.EXTRA_NOTIFICATION_ID", -1);
                        NotificationCanceller canceller = new NotificationCanceller(context);
                        canceller.cancel(id);
                        Intent messageIntent = new Intent(Intent.ACTION_SENDTO);
                        messageIntent.setData(intent.getData());
                        messageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(messageIntent);

                    } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_NETWORK_IS_ACTIVE")) {
                        PreferenceStore.getInstance(context).isAuthenticated();
                    } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_CREATE_NODE_ON_NOTIFICATION_RECEIVED")) {
                        PackageManager manager = context.getPackageManager();
                        if (manager != null) {
                            Intent nodeCreationIntent = manager.getLaunchIntentForPackage(context.getPackageName());
                            nodeCreationIntent.putExtras(intent);
                            context.startActivity(nodeCreationIntent);
                        }
                    } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_REMOVE_NOTIFICATION_WAITING") ||
                            action.equalsIgnoreCase("com.lorvivel.android.ACTION_REMOVE_NOTIFICATION_REQUEST") ||
                            action.equalsIgnoreCase("com.lorvivel.android.ACTION_UPDATE_CARD_ON_NEW_NOTIFICATION")) {
                        if (context.getPackageManager() != null) {
                            Intent removeNotificationIntent = new Intent(action);
                            removeNotificationIntent.putExtras(intent);
                            context.sendBroadcast(removeNotificationIntent);
                        }
                    } else if (action.equalsIgnoreCase("com.lorvivel.android.SDK_AUTHENTICATE_SUCCESSFUL")) {
                        SdkAuthHelper.onAuthenticated(context);

                        if (PreferenceStore.getInstance(context).isDataCollectionActive()) {
                            AppInfoUtil.setDataCollectionActive(true, context);
                        }
                    } else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_SYNC_RAW_DATA_POST_AUTHENTICATION")) {
                        SyncTrigger.sync(context, true, SyncSource.Authentication, null);
                    }
                }

            } catch (Exception e) {
                Logger logger = Logger.getInstance(context);
                Logger.log(logger.context, Logger.Level.ERROR, Logger.Category.RECEIVER, "LorvivelReceiver",
                        "onReceive()", e);
            }




        }
    }

}
