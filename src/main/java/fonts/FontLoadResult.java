package fonts;

import android.graphics.Typeface;

/**
 * The outcome of loading a font: the typeface when status is 0, otherwise the failure status.
 */
public final class FontLoadResult {
    public final Typeface typeface;
    public final int status;

    public FontLoadResult(Typeface typeface, int status) {
        this.typeface = typeface;
        this.status = status;
    }
}
