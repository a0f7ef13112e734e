package com.garrotix;

import com.google.android.gms.wearable.MessageEvent;

/** A message from the phone as Play services hands it to the watch app. */
final class WatchMessages {

    private WatchMessages() {
    }

    static MessageEvent fromPhone(final String path, final String data) {
        return new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return path; }
            public String getSourceNodeId() { return "phone"; }
            public byte[] getData() { return data.getBytes(); }
        };
    }
}
