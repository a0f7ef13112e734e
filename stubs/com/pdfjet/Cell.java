/*
 * Stand-in for com.pdfjet.Cell from the PDFjet library (com.pdfjet:pdfjet), which no registry here
 * serves. Only the members the app calls are present.
 */
package com.pdfjet;

import java.util.ArrayList;
import java.util.List;

/**
 * One table cell: text or a composite line, colors, paddings, borders and a column span.
 */
public class Cell {
    static final int BORDER_TOP = 0x00010000;
    static final int BORDER_BOTTOM = 0x00020000;
    static final int BORDER_LEFT = 0x00040000;
    static final int BORDER_RIGHT = 0x00080000;
    static final int ALIGN_CENTER = 0x00100000;
    static final int ALIGN_RIGHT = 0x00200000;

    final Font font;
    private String text = "";
    private CompositeTextLine compositeTextLine;
    private float width = 70.0f;
    private float topPadding = 2.0f;
    private float bottomPadding = 2.0f;
    private float leftPadding = 2.0f;
    private float rightPadding = 2.0f;
    private int textAlignment = 0;
    private int penColor = 0x000000;
    private int brushColor = 0x000000;
    private int bgColor = 0xFFFFFF;
    private int colSpan = 1;
    private int borders = BORDER_TOP | BORDER_BOTTOM | BORDER_LEFT | BORDER_RIGHT;
    private float lineWidth = 0.2f;

    public Cell(Font font) {
        this.font = font;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public String getText() {
        return text;
    }

    public void setCompositeTextLine(CompositeTextLine line) {
        this.compositeTextLine = line;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getWidth() {
        return width;
    }

    public void setTopPadding(float padding) {
        this.topPadding = padding;
    }

    public void setBottomPadding(float padding) {
        this.bottomPadding = padding;
    }

    public void setLeftPadding(float padding) {
        this.leftPadding = padding;
    }

    public void setRightPadding(float padding) {
        this.rightPadding = padding;
    }

    public void setTextAlignment(int alignment) {
        this.textAlignment = alignment;
    }

    /** Sets both the border and the text color. */
    public void setFgColor(int color) {
        this.penColor = color;
        this.brushColor = color;
    }

    public void setPenColor(int color) {
        this.penColor = color;
    }

    public void setBrushColor(int color) {
        this.brushColor = color;
    }

    public void setBgColor(int color) {
        this.bgColor = color;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setColSpan(int colSpan) {
        this.colSpan = colSpan;
    }

    public int getColSpan() {
        return colSpan;
    }

    public void setBorder(int border, boolean visible) {
        borders = visible ? (borders | border) : (borders & ~border);
    }

    public boolean getBorder(int border) {
        return (borders & border) != 0;
    }

    void setNoBorders() {
        borders = 0;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    /** Number of lines the text needs at the cell's width. */
    public int getNumVerCells() {
        return Math.max(1, lines(width, true).size());
    }

    /** Splits the text into lines that fit the given width, by words; one line unless wrap. */
    List<String> lines(float cellWidth, boolean wrap) {
        List<String> result = new ArrayList<>();
        if (compositeTextLine != null || !wrap) {
            result.add(text);
            return result;
        }
        float room = cellWidth - leftPadding - rightPadding;
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && font.stringWidth(candidate) > room) {
                    result.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(candidate);
                }
            }
            result.add(line.toString());
        }
        return result;
    }

    float height(float cellWidth, boolean wrap) {
        float textHeight = compositeTextLine != null
                ? compositeTextLine.getHeight()
                : lines(cellWidth, wrap).size() * font.getHeight();
        return textHeight + topPadding + bottomPadding;
    }

    /** Paints the cell into the given box, whose top left corner is (x, y). */
    void paint(Page page, float x, float y, float w, float h, boolean wrap) {
        page.fillRect(x, y, w, h, bgColor);
        float baseline = y + topPadding + font.getAscent();
        if (compositeTextLine != null) {
            compositeTextLine.setLocation(x + leftPadding, baseline);
            compositeTextLine.drawOn(page);
        } else {
            for (String line : lines(w, wrap)) {
                float lineWidth = font.stringWidth(line);
                float tx = x + leftPadding;
                if (textAlignment == ALIGN_CENTER) {
                    tx = x + (w - lineWidth) / 2;
                } else if (textAlignment == ALIGN_RIGHT) {
                    tx = x + w - rightPadding - lineWidth;
                }
                page.drawText(font, font.getSize(), tx, baseline, line, brushColor);
                baseline += font.getHeight();
            }
        }
        if (getBorder(BORDER_TOP)) {
            page.strokeLine(x, y, x + w, y, penColor, lineWidth);
        }
        if (getBorder(BORDER_BOTTOM)) {
            page.strokeLine(x, y + h, x + w, y + h, penColor, lineWidth);
        }
        if (getBorder(BORDER_LEFT)) {
            page.strokeLine(x, y, x, y + h, penColor, lineWidth);
        }
        if (getBorder(BORDER_RIGHT)) {
            page.strokeLine(x + w, y, x + w, y + h, penColor, lineWidth);
        }
    }
}
