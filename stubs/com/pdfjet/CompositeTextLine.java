/*
 * Stand-in for com.pdfjet.CompositeTextLine from the PDFjet library (com.pdfjet:pdfjet), which no
 * registry here serves. Only the members the app calls are present.
 */
package com.pdfjet;

import java.util.ArrayList;
import java.util.List;

/**
 * Text lines set one after another on one baseline, all at the composite's font size.
 */
public class CompositeTextLine {
    private final List<TextLine> components = new ArrayList<>();
    private float x;
    private float y;
    private float fontSize = 12.0f;

    public CompositeTextLine(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public void addComponent(TextLine line) {
        components.add(line);
    }

    public void setLocation(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** Sum of the component widths at this line's font size; the fonts keep their own sizes. */
    public float getWidth() {
        float width = 0.0f;
        for (TextLine line : components) {
            float old = line.font.getSize();
            line.font.setSize(fontSize);
            width += line.getWidth();
            line.font.setSize(old);
        }
        return width;
    }

    public float getHeight() {
        float height = 0.0f;
        for (TextLine line : components) {
            float old = line.font.getSize();
            line.font.setSize(fontSize);
            height = Math.max(height, line.getHeight());
            line.font.setSize(old);
        }
        return height;
    }

    public float[] drawOn(Page page) {
        float pos = x;
        for (TextLine line : components) {
            float old = line.font.getSize();
            line.font.setSize(fontSize);
            line.setLocation(pos, y);
            line.drawOn(page);
            pos += line.getWidth();
            line.font.setSize(old);
        }
        return new float[]{pos, y};
    }
}
