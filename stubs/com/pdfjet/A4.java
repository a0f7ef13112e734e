/*
 * Stand-in for com.pdfjet.A4 from the PDFjet library (com.pdfjet:pdfjet), which no registry here
 * serves. Only the members the app uses are present.
 */
package com.pdfjet;

/**
 * A4 page sizes in points, as {width, height}.
 */
public final class A4 {
    public static final float[] PORTRAIT = {595.0f, 842.0f};
    public static final float[] LANDSCAPE = {842.0f, 595.0f};

    private A4() {
    }
}
