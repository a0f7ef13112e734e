package com.garrotix;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

/**
 * One page of the watch app: while it is selected it asks the phone on its path and shows the
 * reply that comes back on the same path ("-" while the phone is not connected).
 */
public class PageFragment extends Fragment {

    private static final String ARG_TITLE = "TITLE";
    private static final String ARG_PATH = "PATH";

    private GoogleApiClient apiClient;
    private TextView valueText;
    private String reply;

    public static PageFragment newInstance(int titleResId, String path) {
        PageFragment fragment = new PageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleResId);
        args.putString(ARG_PATH, path);
        fragment.setArguments(args);
        return fragment;
    }

    public String getPath() {
        return getArguments().getString(ARG_PATH);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.watch_page, container, false);
        ((TextView) view.findViewById(R.id.watch_page_title)).setText(getArguments().getInt(ARG_TITLE));
        valueText = (TextView) view.findViewById(R.id.watch_page_value);
        showReply();
        return view;
    }

    /** The page is shown: it asks the phone for its values. */
    public void onPageSelected(GoogleApiClient client) {
        apiClient = client;
        requestValues();
    }

    public void onPageUnselected() {
        apiClient = null;
    }

    /** The phone's settings arrived: the units shown may have changed. */
    public void onInfoReceived() {
        showReply();
    }

    public void onSyncStarted(GoogleApiClient client) {
        if (apiClient != null) {
            onPageSelected(client);
        }
    }

    public void onSyncStopped() {
        reply = null;
        showReply();
    }

    /** A reply on this page's path is shown. */
    public void onMessage(MessageEvent messageEvent) {
        if (messageEvent.getPath().equals(getPath())) {
            reply = messageEvent.getData() == null ? "" : new String(messageEvent.getData());
            showReply();
        }
    }

    private void requestValues() {
        if (apiClient == null || !apiClient.isConnected()) {
            return;
        }
        final GoogleApiClient client = apiClient;
        Wearable.NodeApi.getConnectedNodes(client).setResultCallback(new ResultCallback() {
            @Override
            public void onResult(Result result) {
                for (Node node : ((NodeApi.GetConnectedNodesResult) result).getNodes()) {
                    Wearable.MessageApi.sendMessage(client, node.getId(), getPath(), null);
                }
            }
        });
    }

    private void showReply() {
        if (valueText == null) {
            return;
        }
        if (reply == null) {
            valueText.setText("-");
        } else if (getPath().equals("/message_stats")) {
            // Active insulin, then glucose, carbs and insulin of today, each with its time.
            String[] fields = reply.split("\\|", -1);
            valueText.setText(Html.fromHtml(fields[0]
                    + "<br/>" + fields[2] + " " + AppConstants.glucoseUnit + " (" + fields[1] + ")"
                    + "<br/>" + fields[4] + " (" + fields[3] + ")"
                    + "<br/>" + fields[6] + " (" + fields[5] + ")"));
        } else {
            // The log entry page: the phone proposes the meal-time category by its position.
            int position = reply.trim().isEmpty() ? -1 : Integer.parseInt(reply.trim());
            valueText.setText(position >= 0 && position < AppConstants.categoryNames.length ? AppConstants.categoryNames[position] : "-");
        }
    }
}
