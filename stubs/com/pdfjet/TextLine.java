/*
 * Stand-in for com.pdfjet.TextLine from the PDFjet library (com.pdfjet:pdfjet), which no registry
 * here serves. Only the members the app calls are present.
 */
package com.pdfjet;

/**
 * One line of text in one font, placed by its baseline.
 */
public class TextLine {
    /** Text effect that raises the text and sets it smaller. */
    static final int SUPERSCRIPT = 2;

    final Font font;
    final String text;
    private float x;
    private float y;
    private int color = 0x000000;
    private int textEffect = 0;
    private boolean underline = false;
    private String uri;

    public TextLine(Font font, String text) {
        this.font = font;
        this.text = text == null ? "" : text;
    }

    /** Sets the size of the line's font, which every user of that font shares. */
    public void setFontSize(float size) {
        font.setSize(size);
    }

    public void setLocation(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setTextEffect(int textEffect) {
        this.textEffect = textEffect;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public void setURIAction(String uri) {
        this.uri = uri;
    }

    private float drawSize() {
        return textEffect == SUPERSCRIPT ? font.getSize() * 0.7f : font.getSize();
    }

    public float getWidth() {
        return font.stringWidth(text, drawSize());
    }

    public float getHeight() {
        return font.getHeight();
    }

    public float[] drawOn(Page page) {
        float baseline = textEffect == SUPERSCRIPT ? y - font.getSize() * 0.35f : y;
        float width = getWidth();
        page.drawText(font, drawSize(), x, baseline, text, color);
        if (underline) {
            page.strokeLine(x, y + font.getDescent() / 2, x + width, y + font.getDescent() / 2, color, font.getSize() / 20);
        }
        if (uri != null) {
            page.addLink(x, y - font.getAscent(), x + width, y + font.getDescent(), uri);
        }
        return new float[]{x + width, y + font.getDescent()};
    }
}
