/*
 * When playback completes, resets and then releases the MediaPlayer held as the BackgroundTask's
 * target, freeing it; that player cannot be reused afterwards.
 */
package app.ui2;

import android.media.MediaPlayer;

public final class SoundCompletionListener implements MediaPlayer.OnCompletionListener {
    public final BackgroundTask player;

    public SoundCompletionListener(BackgroundTask pl) {
        super();
        this.player = pl;
    }

    @Override
    public final void onCompletion(MediaPlayer p) {
        BackgroundTask pl = this.player;
        ((MediaPlayer) pl.target).reset();
        ((MediaPlayer) pl.target).release();
    }
}
