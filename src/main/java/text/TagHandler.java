package text;

import java.util.ArrayList;

/**
 * Receives the items of a loaded feed.
 */
public interface TagHandler {
    void setFeedItems(ArrayList feedItems);
}
