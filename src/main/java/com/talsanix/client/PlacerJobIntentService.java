/*
 * Moves intents onto a background work queue: enqueueIntent submits each under one fixed job id,
 * and onHandleWork sets up logging, then hands the intent to PlacerReceiver.preProcessIntent,
 * catching any exception so it is logged and handling still reaches the final line.
 */
package com.talsanix.client;

import android.content.Context;
import text.StringBuilders;
import android.content.Intent;

import app.util.StringUtils;
import com.talsanix.utils.JobIntentService;

public class PlacerJobIntentService extends JobIntentService
{
    private static final int JOB_ID = 91453799;

    public static void enqueueIntent(Context context, Intent intent) {
        enqueueWork(context.getApplicationContext(), PlacerJobIntentService.class, JOB_ID, intent);
    }

    @Override
    public void onHandleWork(Intent intent)
    {
        try
        {
            // Set up before the first log call below.
            PlacerLogger.init(getApplicationContext());
            PlacerLogger.d("PlacerJobIntentService: onHandleWork: action - " + intent.getAction());
            PlacerReceiver.preProcessIntent(getApplicationContext(), intent);
        }
        catch (Exception e)
        {
            StringUtils.logException(e, StringBuilders.of("PlacerJobIntentService: onHandleWork: exception - "));
        }
        PlacerLogger.d("PlacerJobIntentService: onHandleWork: done");
    }


}
