/*
 * Second listener with the same start and end playback notifications.
 */
package app.ui2;

public interface PlaybackListener2 {
    void end();

    void start();
}
