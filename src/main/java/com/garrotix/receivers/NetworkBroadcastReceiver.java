/*
 * Detects when the device comes online or goes offline by comparing the current network type with
 * the last one stored under AutoSyncTimerLastConnectionType, where -1 means no connection. Each
 * transition updates the stored value and calls onConnectivityChanged on the registered activity.
 * Coming online also starts a full sync when the feature flag is on.
 * AutoSyncBroadcastReceiver.cancelAutoSync removes the same key, so the next connected event reads
 * -1 and is handled as coming online.
 */
package com.garrotix.receivers;

import app.prefs.TaggedHolder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import app.prefs.PrefsHelper;

import app.insulin.PreferenceHelper;

import com.garrotix.activities.BaseActivity;

import app.sync.ReportUtils;

public class NetworkBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Told when the device goes from offline to online or back.
     */
    public interface Listener
    {
        void onNetworkStateChanged();
    }

    public BaseActivity backupConnectivityListener = null;
    public BaseActivity connectivityListener = null;

    public NetworkBroadcastReceiver()
    {
    }

    /**
     * The argument is ignored; this builds the same receiver as the no-argument constructor.
     */
    public NetworkBroadcastReceiver( int marker )
    {
    }

    @Override
    public final void onReceive( Context context, Intent intent )
    {
        // Initialize
        PreferenceHelper.initialize( context, true );

        String action = intent.getAction();
        if( action.equals( ConnectivityManager.CONNECTIVITY_ACTION ) )
        {
            int currentConnectionType = PreferenceHelper.getNetworkType( context );
            int lastConnectionType = PreferenceManager.getDefaultSharedPreferences( context ).getInt( "AutoSyncTimerLastConnectionType", -1 );

            // Read once into a local so the null check and the call use the same listener even if
            // the field is reassigned meanwhile.
            BaseActivity connectivityListenerLocal = connectivityListener;
            // A change between two connected types matches neither branch, so nothing is stored,
            // reported or synced.
            if( currentConnectionType != -1 && lastConnectionType == -1 )
            {
                // Reset timer last connection type
                TaggedHolder editor = PrefsHelper.edit( context );
                editor.putIntPref( currentConnectionType, "AutoSyncTimerLastConnectionType" );
                editor.commitEdits();

                if( connectivityListenerLocal != null )
                {
                    connectivityListenerLocal.onConnectivityChanged();
                }

                // Check if sync is enabled
                if( !PreferenceHelper.isFeatureFlagEnabled() )
                {
                    // The listener has already been told at this point, so a disabled feature flag
                    // skips only the sync.
                    return;
                }

                // Start sync
                ReportUtils.startSync(context, true, true, true, true, true, true);
            }
            else if( currentConnectionType == -1 && lastConnectionType != -1 )
            {
                // Reset timer last connection type
                TaggedHolder editor = PrefsHelper.edit( context );
                editor.putIntPref( -1, "AutoSyncTimerLastConnectionType" );
                editor.commitEdits();
                if( connectivityListenerLocal != null )
                {
                    connectivityListenerLocal.onConnectivityChanged();
                }
            }
        }
    }
}
