/*
 * Stand-in for com.pdfjet.CoreFont from the PDFjet library (com.pdfjet:pdfjet), which no registry
 * here serves. Only the members the app uses are present.
 */
package com.pdfjet;

/**
 * The standard PDF fonts the app asks for, by their PDF base font names.
 */
public enum CoreFont {
    HELVETICA("Helvetica"),
    HELVETICA_BOLD("Helvetica-Bold");

    final String baseName;

    CoreFont(String baseName) {
        this.baseName = baseName;
    }
}
