/*
 * Stand-in for com.pdfjet.Font from the PDFjet library (com.pdfjet:pdfjet), which no registry
 * here serves. Only the members the app calls are present.
 *
 * Text is always set in the standard Helvetica or Helvetica-Bold font with WinAnsi encoding: a
 * font read from a stream is not embedded, only checked for "Bold" in its names to pick the
 * weight. Widths are approximate Helvetica widths, enough for layout.
 */
package com.pdfjet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A font at a size; the size is shared by everything drawn with this object.
 */
public class Font {
    static final float ASCENT = 0.718f;
    static final float DESCENT = 0.207f;

    final boolean bold;
    private float size = 12.0f;

    public Font(PDF pdf, CoreFont coreFont) {
        this.bold = coreFont == CoreFont.HELVETICA_BOLD;
    }

    /**
     * Reads a TrueType font from the stream. Its glyphs are not used; the weight is taken from
     * its name table.
     */
    public Font(PDF pdf, InputStream inputStream, int flags, boolean embed) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = inputStream.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        inputStream.close();
        String raw = new String(out.toByteArray(), "ISO-8859-1");
        this.bold = raw.contains("Bold") || raw.contains("\0B\0o\0l\0d");
    }

    public void setSize(float size) {
        this.size = size;
    }

    public float getSize() {
        return size;
    }

    /** Line height: ascent plus descent at the current size. */
    public float getHeight() {
        return size * (ASCENT + DESCENT);
    }

    float getAscent() {
        return size * ASCENT;
    }

    float getDescent() {
        return size * DESCENT;
    }

    String resourceName() {
        return bold ? "/F2" : "/F1";
    }

    /** Width of the text at the current size. */
    public float stringWidth(String text) {
        return stringWidth(text, size);
    }

    float stringWidth(String text, float atSize) {
        if (text == null) {
            return 0.0f;
        }
        int units = 0;
        for (int i = 0; i < text.length(); i++) {
            units += charWidth(text.charAt(i));
        }
        return units * atSize / 1000.0f;
    }

    /** Approximate Helvetica advance widths, in 1/1000 of the font size. */
    private int charWidth(char c) {
        int w;
        if (c == ' ' || c == '.' || c == ',' || c == ':' || c == ';' || c == '!' || c == '\'' || c == '|'
                || c == 'f' || c == 't' || c == 'I' || c == '/' || c == '[' || c == ']' || c == '(' || c == ')') {
            w = 278;
        } else if (c == 'i' || c == 'j' || c == 'l') {
            w = 222;
        } else if (c == 'm') {
            w = 833;
        } else if (c == 'w') {
            w = 722;
        } else if (c == 'M') {
            w = 833;
        } else if (c == 'W') {
            w = 944;
        } else if (c == 'r') {
            w = 333;
        } else if (c == '-') {
            w = 333;
        } else if (c == '%') {
            w = 889;
        } else if (c >= 'A' && c <= 'Z') {
            w = 667;
        } else if (c >= '0' && c <= '9') {
            w = 556;
        } else if (c == 'c' || c == 'k' || c == 's' || c == 'v' || c == 'x' || c == 'y' || c == 'z') {
            w = 500;
        } else {
            w = 556;
        }
        return bold ? w + w / 20 : w;
    }
}
