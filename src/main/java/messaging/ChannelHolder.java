package messaging;

import android.os.Bundle;

/**
 * Holds the callback told when a message channel to a browser session is ready. TaskRunner kind 6
 * delivers the channel's extras to it on the main thread.
 */
public final class ChannelHolder {
    /**
     * Receives the extras of a channel that is ready for messages.
     */
    public interface Callback {
        void onMessageChannelReady(Bundle extras);
    }

    public final Callback callback;

    public ChannelHolder(Callback callback) {
        this.callback = callback;
    }
}
