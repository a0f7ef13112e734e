package com.garrotix.watchface;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.garrotix.AppConstants;
import com.garrotix.DiabetesData;
import com.garrotix.R;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.Calendar;
import java.util.List;

/**
 * Shows a view watch face: ticks it each second while shown and hands it the phone's values of
 * the day, asked for on each resume.
 */
public abstract class BaseWatchfaceActivity extends Activity implements MessageClient.OnMessageReceivedListener {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private WatchfaceView watchfaceView;

    /** Ticks on each full second. */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            watchfaceView.updateTime(Calendar.getInstance());
            handler.postDelayed(this, 1000 - System.currentTimeMillis() % 1000);
        }
    };

    protected abstract int getLayout();

    protected abstract WatchfaceView getWatchfaceView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConstants.setContext(this);
        DiabetesData.activeInsulinLabel = AppConstants.activeInsulinLabel;
        DiabetesData.info1Label = getString(R.string.glucose);
        setContentView(getLayout());
        watchfaceView = getWatchfaceView();
        watchfaceView.initialize();
        watchfaceView.applyState(WatchfaceView.DisplayState.AWAKE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(tick);
        Wearable.getMessageClient(this).addListener(this);
        Wearable.getNodeClient(this).getConnectedNodes().addOnSuccessListener(new OnSuccessListener<List<Node>>() {
            @Override
            public void onSuccess(List<Node> nodes) {
                for (Node node : nodes) {
                    Wearable.getMessageClient(BaseWatchfaceActivity.this).sendMessage(node.getId(), "/message_stats", null);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(tick);
        Wearable.getMessageClient(this).removeListener(this);
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if (messageEvent.getPath().equals("/message_stats") && watchfaceView instanceof BaseWatchfaceStats) {
            ((BaseWatchfaceStats) watchfaceView).showPhoneIcon();
            ((BaseWatchfaceStats) watchfaceView).setStats(new String(messageEvent.getData()));
        }
    }
}
