/*
 * Stores a Lorvivel access token received by broadcast under user-scoped keys, together with the
 * time it arrived. It then hands the change to TokenSyncRunnable on a new thread.
 */
package com.garrotix.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.insulin.PreferenceHelper;
import app.prefs.PrefsHelper;
import app.prefs.TaggedHolder;

public class LorvivelTokenReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // A null intent or one without the extra is ignored. If the extra is present, its value is
        // stored even if it is null.
        if (intent != null && intent.hasExtra("LORVIVEL_ACCESS_TOKEN")) {
            String token = intent.getStringExtra("LORVIVEL_ACCESS_TOKEN");
            // Store the new token and the time it was received
            TaggedHolder editor = PrefsHelper.edit(context);

            editor.putStringIfEnabled(PreferenceHelper.getUserScopedKey("LORVIVEL_ACCESS_TOKEN"), token, true);
            editor.putLongPref(System.currentTimeMillis(), PreferenceHelper.getUserScopedKey("LORVIVEL_ACCESS_TOKEN_TIMESTAMP"));
            // The commit runs before the sync thread is started.
            editor.commitEdits();

            // Handle the token change in the background
            new Thread(new TokenSyncRunnable(context)).start();
        }
    }
}
