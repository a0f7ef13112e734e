package com.garrotix.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Listens for "AUTO_SYNC_UPDATE"; receiving it only cancels the timer and resets the stored
 * connection state.
 */
public class AutoSyncBroadcastReceiver extends BroadcastReceiver
{
    public static final int defaultValue = 0;

    /**
     * The PendingIntent built here must match the scheduled one in request code 2222 and action
     * "AUTO_SYNC_UPDATE". If either differs, the cancel matches nothing.
     */
    public static void cancelAutoSync(Context context)
    {
        AlarmManager alarmManager = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );
        Intent intent = new Intent( context, AutoSyncBroadcastReceiver.class );
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        intent.setAction( "AUTO_SYNC_UPDATE" );

        // Remove the old timer if the pending intent exists
        // With the flag PendingIntent.FLAG_UPDATE_CURRENT, same intent pending from earlier call will have extra data updated.
        PendingIntent alarmIntent = PendingIntent.getBroadcast( context, 2222, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
        alarmManager.cancel( alarmIntent );
        alarmIntent.cancel();

        // Reset last connection
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
        SharedPreferences.Editor editor = prefs.edit();
        // NetworkBroadcastReceiver reads a missing key as -1, so the next connection counts as new
        // and starts a sync.
        editor.remove( "AutoSyncTimerLastConnectionType" );
        editor.apply();
    }

    @Override
    public final void onReceive( final Context context, final Intent intent )
    {
        // Cancel existing alarm
        cancelAutoSync( context );
    }
}
