/*
 * Immutable holder for the three texts of one widget list row: a styled title, a summary and the
 * details.
 */
package app.widget;

import android.text.Spanned;

public final class ListRow {
    public final Spanned title;
    public final CharSequence summary;
    public final CharSequence details;

    public ListRow(Spanned title, CharSequence summary, CharSequence details) {
        this.title = title;
        this.summary = summary;
        this.details = details;
    }
}
