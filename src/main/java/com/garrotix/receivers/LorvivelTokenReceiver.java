package com.garrotix.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvivel.wtf.AppHelper;
import com.lorvivel.wtf.Prefs;

public class LorvivelTokenReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Intents without the token extra are ignored, leaving the stored token and its timestamp
        // unchanged.
        if (intent != null && intent.hasExtra("LORVIVEL_ACCESS_TOKEN")) {
            String token = intent.getStringExtra("LORVIVEL_ACCESS_TOKEN");
            // Store the new token and the time it was received
            Prefs.Editor editor = Prefs.editDefaultPrefs(context);

            editor.putString(AppHelper.prefKey("LORVIVEL_ACCESS_TOKEN"), token, true);
            editor.putLong(AppHelper.prefKey("LORVIVEL_ACCESS_TOKEN_TIMESTAMP"), System.currentTimeMillis());
            // Token and timestamp are put before the sync thread below is started.
            editor.apply();

            // Handle the token change in the background
            new Thread(new TokenSyncRunnable(context)).start();
        }
    }
}
