package app.rss;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One news feed entry as the news list shows it.
 */
public final class Article {
    public String title;
    public Date date;
    /** Address of the entry's picture, or null for none. */
    public String path;
    /** Address the entry opens. */
    public String url;
    /** The two short texts shown after the date. */
    public String meta;
    public String extra;
    /** Feed categories; "important" marks the entry with an icon. */
    public List<String> tags = new ArrayList<>();
    /** Not read yet. */
    public boolean highlighted;
}
