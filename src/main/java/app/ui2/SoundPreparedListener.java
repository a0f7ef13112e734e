/*
 * Starts the MediaPlayer stored as the BackgroundTask's target as soon as it finishes preparing,
 * so playback begins without a separate call.
 */
package app.ui2;

import android.media.MediaPlayer;

public final class SoundPreparedListener implements MediaPlayer.OnPreparedListener {
    public final BackgroundTask player;

    public SoundPreparedListener(BackgroundTask pl) {
        super();
        this.player = pl;
    }

    @Override
    public final void onPrepared(MediaPlayer p) {
        ((MediaPlayer) this.player.target).start();
    }
}
