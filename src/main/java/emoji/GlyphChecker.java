package emoji;

import android.text.TextPaint;

/**
 * Tells whether the system font can draw an emoji, by asking a small text paint for the glyph.
 * Each thread reuses its own builder for the emoji's characters.
 */
public final class GlyphChecker {
    public static final ThreadLocal<StringBuilder> stringBuilder = new ThreadLocal<>();
    public final TextPaint textPaint;

    public GlyphChecker() {
        textPaint = new TextPaint();
        textPaint.setTextSize(10.0f);
    }
}
