/*
 * Handles the alarm for a pending insulin injection. It reads the entry id, type, time and units
 * from the intent extras and turns pending-injection mode off. It then plays a tone and posts a
 * high-priority notification that opens the log entry when tapped. The notification and its
 * content PendingIntent both use id 444, so each posting replaces the previous one.
 */
package com.garrotix.receivers;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.ble.BaseBleManager;

import app.ui2.UiHelper;
import app.ui2.AppUtils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.garrotix.R;
import com.garrotix.activities.LogEntryActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.insulin.PreferenceHelper;

public class InjectionPendingTimerBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive( final Context context, Intent intent )
    {
        PreferenceHelper.initialize( context, true );

        // Retrieve pending injection info
        final Bundle bundle = intent.getExtras();
        // Without extras every value falls back to 0, which selects the bolus message and a time
        // of 0 ms since the epoch.
        long entryID = ( bundle == null ) ? 0 : bundle.getLong( "INJECTION_PENDING_ENTRY_ID", 0 );
        int injectionType = ( bundle == null ) ? 0 : bundle.getInt( "INJECTION_PENDING_TYPE", 0 );
        long injectionTime = ( bundle == null ) ? 0 : bundle.getLong( "INJECTION_PENDING_TIME", 0 );
        float injectionUnits = ( bundle == null ) ? 0 : bundle.getFloat( "INJECTION_PENDING_UNITS", 0 );

        // Disable "Pending Injection" mode if on
        boolean basalInjection = ( injectionType == 1 );
        BaseBleManager.setInjectionPending( context, basalInjection, false );

        // Show Notification
        Intent notificationIntent = new Intent( context, LogEntryActivity.class );
        // CLEAR_TOP with the ENTRY_ID extra brings the log entry screen forward for this entry,
        // removing activities above an existing instance.
        notificationIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
        notificationIntent.putExtra( "ENTRY_ID", entryID );

        // Get formatted time
        DateFormat timeFormat = new SimpleDateFormat( PreferenceHelper.getTimeFormatPattern( context ) );
        String unit = context.getString( R.string.label_units );
        // The time and units are wrapped in HTML bold tags, and a non-breaking space keeps number
        // and unit together; UiHelper.toSpanned turns the markup into styled text for both the
        // short and the expanded view.
        String message = context.getString( injectionType == 0 ? R.string.bluetooth_insulin_pending_bolus : R.string.bluetooth_insulin_pending_basal, "<b>" + timeFormat.format( new Date( injectionTime ) ) + "</b>", "<b>" + AppUtils.formatTrimmed( injectionUnits, 1 ) + "&nbsp;" + unit + "</b>" );

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request code
        // 444, so a tap opens the most recent entry.
        PendingIntent contentIntent = PendingIntent.getActivity( context, 444, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );

        // Create notification alert
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText( UiHelper.toSpanned( message ) );
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder( context, "reminders_channel" )
                .setSmallIcon( R.drawable.ic_notification )
                .setColor( ContextCompat.getColor( context, R.color.accent_yellow_material ) )
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(contentIntent)
                .setContentTitle( UiHelper.toSpanned(
                        "<font color=\"" + UiHelper.getHexColor( context, R.color.accent_orange ) + "\">" + context.getString( R.string.app_name )
                                + "</font>"
                ))
                .setContentText( UiHelper.toSpanned( message ) )
                .setStyle( bigTextStyle );

        NotificationManager notificationManager = ( NotificationManager ) context.getSystemService( Context.NOTIFICATION_SERVICE );

        // Cancel any old notification of same ID
        notificationManager.cancel( 444 );

        // Play tone
        MediaPlayer mMediaPlayer = MediaPlayer.create( context, R.raw.alert_low );
        // The player releases itself when the tone ends, since the receiver keeps no reference to
        // it.
        mMediaPlayer.setOnCompletionListener( mp -> mp.release() );
        mMediaPlayer.start();

        // Send the notification.
        Notification notification = notificationBuilder.build();
        // Posted under the same id that was cancelled just above, so only one pending-injection
        // notification is shown.
        notificationManager.notify( 444, notification );
    }
}
