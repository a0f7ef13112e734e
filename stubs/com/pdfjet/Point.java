/*
 * Stand-in for com.pdfjet.Point from the PDFjet library (com.pdfjet:pdfjet), which no registry
 * here serves. Only the members the app calls are present.
 */
package com.pdfjet;

/**
 * A position on a page, in points from the top left corner.
 */
public class Point {
    private float x;
    private float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setLocation(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
