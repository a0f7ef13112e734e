/*
 * Runs as a background wearable listener service that keeps its own Play services client connected
 * for as long as the service lives. A message on the /open_log_entry path launches MainActivity
 * with a PAGE extra of 1, which MainActivity reads once its layout inflates and uses to jump to
 * that pager column. Peer and message events are logged, and data change events are ignored.
 */
package com.garrotix;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

public class DeviceReceiver extends WearableListenerService {

    GoogleApiClient apiClient;

    @Override
    public void onCreate() {
        super.onCreate();

        // The connection callbacks only log, so a failed or suspended connection changes nothing
        // else in the service.
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        Log.d("DeviceReceiverReceiver", "onConnected: " + bundle);
                    }
                    @Override
                    public void onConnectionSuspended(int i) {
                        Log.d("DeviceReceiverReceiver", "onConnectionSuspended: " + i);
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        Log.d("DeviceReceiverReceiver", "onConnectionFailed: " + connectionResult);
                    }
                })
                .addApi(Wearable.API)
                .build();
        // Connecting is asynchronous, and the outcome arrives only through the callbacks
        // registered above.
        apiClient.connect();
    }

    @Override
    public void onDestroy() {
        // Pairs with the connect call in onCreate so the client is released before the service is
        // torn down.
        apiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {

    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Log.d("DeviceReceiverReceiver", "onMessageReceived: " + messageEvent);

        // The path must match exactly; any other path is only logged.
        if (messageEvent.getPath().equals("/open_log_entry")) {
            Intent intent = new Intent(getBaseContext(), MainActivity.class);
            // NEW_TASK is required to start an activity from a service context; SINGLE_TOP reuses
            // an instance already at the top instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // MainActivity reads this value as the column index for setCurrentItem(0, 1, ...).
            intent.putExtra("PAGE", 1);
            startActivity(intent);
        }
    }

    @Override
    public void onPeerConnected(Node peer) {
        Log.d("DeviceReceiverReceiver", "onPeerConnected: " + peer.getId());
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        Log.d("DeviceReceiverReceiver", "onPeerDisconnected: " + peer.getId());
    }

}
