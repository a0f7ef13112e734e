package ui;

/**
 * Told by a feed load that the feed should be loaded again, e.g. when nothing came back.
 */
public interface TaskCallback {
    void reloadFeed();
}
