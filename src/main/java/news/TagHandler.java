package news;

import java.util.ArrayList;

/**
 * Told how a news feed check ended: the loaded item titles, or that the feed could not be read.
 */
public interface TagHandler {
    void onCheckComplete();

    void onNewsLoaded(ArrayList items);
}
