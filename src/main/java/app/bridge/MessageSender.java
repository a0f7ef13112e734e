/*
 * Holds a context, a message path and a payload, and sends them to one wearable node per
 * sendMessage call through WearableReceiver.sendMessageAndWait. Both branches of the mode switch
 * make the same call, so mode does not change what is sent.
 */
package app.bridge;

import android.content.Context;

import com.garrotix.receivers.WearableReceiver;

public final class MessageSender {
    public final int mode;
    public final Context context;
    public final String path;
    public final String data;

    public MessageSender(Context context, String path, String data, int mode) {
        this.mode = mode;
        this.context = context;
        this.path = path;
        this.data = data;
    }

    public final void sendMessage(String nodeId) {
        switch (this.mode) {
            case 0: {
                WearableReceiver.sendMessageAndWait(this.context, nodeId, this.path, this.data);
                break;
            }
            default: {
                WearableReceiver.sendMessageAndWait(this.context, nodeId, this.path, this.data);
            }
        }
    }
}
