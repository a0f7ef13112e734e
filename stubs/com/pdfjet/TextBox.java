/*
 * Stand-in for com.pdfjet.TextBox from the PDFjet library (com.pdfjet:pdfjet), which no registry
 * here serves. Only the members the app calls are present.
 */
package com.pdfjet;

/**
 * A filled box with one line of text, optionally bordered.
 */
public class TextBox {
    /** Vertical alignment value that centers the text in the box. */
    static final int CENTER = 0x00100000;
    private static final float PADDING = 2.0f;

    private Font font;
    private String text = "";
    private float x;
    private float y;
    private float width = 300.0f;
    private float height;
    private int bgColor = 0xFFFFFF;
    private int fgColor = 0x000000;
    private int verticalAlignment = 0;
    private boolean borders = true;

    public TextBox(Font font) {
        this.font = font;
        this.height = font.getHeight() + 2 * PADDING;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getHeight() {
        return height;
    }

    public void setVerticalAlignment(int alignment) {
        this.verticalAlignment = alignment;
    }

    public void setBgColor(int color) {
        this.bgColor = color;
    }

    public void setFgColor(int color) {
        this.fgColor = color;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public void setNoBorders() {
        this.borders = false;
    }

    public void setLocation(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float[] drawOn(Page page) {
        page.fillRect(x, y, width, height, bgColor);
        float baseline = verticalAlignment == CENTER
                ? y + (height - font.getHeight()) / 2 + font.getAscent()
                : y + PADDING + font.getAscent();
        page.drawText(font, font.getSize(), x + PADDING, baseline, text, fgColor);
        if (borders) {
            page.strokeLine(x, y, x + width, y, fgColor, 0.3f);
            page.strokeLine(x, y + height, x + width, y + height, fgColor, 0.3f);
            page.strokeLine(x, y, x, y + height, fgColor, 0.3f);
            page.strokeLine(x + width, y, x + width, y + height, fgColor, 0.3f);
        }
        return new float[]{x + width, y + height};
    }
}
