/*
 * Stand-in for com.pdfjet.Page from the PDFjet library (com.pdfjet:pdfjet), which no registry
 * here serves. Only the members the app calls are present.
 */
package com.pdfjet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One page. Drawing calls are recorded as PDF content operators, with y measured down from the
 * top edge; PDF.flush writes them out.
 */
public class Page {
    final float width;
    final float height;
    final StringBuilder content = new StringBuilder();
    final List<float[]> linkRects = new ArrayList<>();
    final List<String> linkUris = new ArrayList<>();
    private int penColor = 0x000000;
    private float penWidth = 0.3f;

    public Page(PDF pdf, float[] pageSize, boolean addPageToPdf) {
        this.width = pageSize[0];
        this.height = pageSize[1];
        if (addPageToPdf) {
            pdf.addPage(this);
        }
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public void setPenColor(int color) {
        this.penColor = color;
    }

    public void setPenWidth(float width) {
        this.penWidth = width;
    }

    public void drawLine(float x1, float y1, float x2, float y2) {
        strokeLine(x1, y1, x2, y2, penColor, penWidth);
    }

    static String num(float v) {
        return String.format(Locale.ROOT, "%.3f", v);
    }

    private static String rgb(int color) {
        return num(((color >> 16) & 0xFF) / 255.0f) + " " + num(((color >> 8) & 0xFF) / 255.0f) + " " + num((color & 0xFF) / 255.0f);
    }

    void strokeLine(float x1, float y1, float x2, float y2, int color, float lineWidth) {
        if (lineWidth <= 0.0f) {
            return;
        }
        content.append(rgb(color)).append(" RG ").append(num(lineWidth)).append(" w ")
                .append(num(x1)).append(' ').append(num(height - y1)).append(" m ")
                .append(num(x2)).append(' ').append(num(height - y2)).append(" l S\n");
    }

    void fillRect(float x, float y, float w, float h, int color) {
        content.append(rgb(color)).append(" rg ")
                .append(num(x)).append(' ').append(num(height - y - h)).append(' ')
                .append(num(w)).append(' ').append(num(h)).append(" re f\n");
    }

    /** Draws text with its baseline at y. */
    void drawText(Font font, float size, float x, float y, String text, int color) {
        if (text == null || text.isEmpty()) {
            return;
        }
        content.append(rgb(color)).append(" rg BT ").append(font.resourceName()).append(' ').append(num(size))
                .append(" Tf 1 0 0 1 ").append(num(x)).append(' ').append(num(height - y)).append(" Tm (")
                .append(PDF.encode(text)).append(") Tj ET\n");
    }

    /** Draws the image with its top left corner at (x, y). */
    void drawImage(Image image, float x, float y, float w, float h) {
        content.append("q ").append(num(w)).append(" 0 0 ").append(num(h)).append(' ')
                .append(num(x)).append(' ').append(num(height - y - h)).append(" cm /Im")
                .append(image.index).append(" Do Q\n");
    }

    void addLink(float x1, float y1, float x2, float y2, String uri) {
        linkRects.add(new float[]{x1, height - y2, x2, height - y1});
        linkUris.add(uri);
    }
}
