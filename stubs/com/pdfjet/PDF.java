/*
 * Stand-in for com.pdfjet.PDF from the PDFjet library (com.pdfjet:pdfjet), which no registry here
 * serves. It writes a plain PDF 1.4 file: standard Helvetica fonts, uncompressed page contents,
 * images as compressed RGB, link annotations, and the title, subject and author in the document
 * information. Only the members the app calls are present.
 */
package com.pdfjet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A document being written to an output stream; flush writes it and closes the stream.
 */
public class PDF {
    private final OutputStream out;
    private final List<Page> pages = new ArrayList<>();
    final List<Image> images = new ArrayList<>();
    private String title = "";
    private String subject = "";
    private String author = "";

    public PDF(OutputStream out, int compliance) {
        this.out = out;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void addPage(Page page) {
        pages.add(page);
    }

    /**
     * Encodes text for a PDF string in WinAnsi encoding and escapes it. Characters the encoding
     * lacks become '?'.
     */
    static String encode(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\u2022': c = (char) 0x95; break;
                case '\u2013': c = (char) 0x96; break;
                case '\u2014': c = (char) 0x97; break;
                case '\u203a': c = (char) 0x9b; break;
                case '\u2039': c = (char) 0x8b; break;
                case '\u2018': c = (char) 0x91; break;
                case '\u2019': c = (char) 0x92; break;
                case '\u201c': c = (char) 0x93; break;
                case '\u201d': c = (char) 0x94; break;
                case '\u2026': c = (char) 0x85; break;
                case '\u20ac': c = (char) 0x80; break;
                default:
                    if (c > 0xFF || (c >= 0x80 && c < 0xA0) || (c < 0x20 && c != '\t')) {
                        c = '?';
                    }
            }
            if (c == '(' || c == ')' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** Writes the whole document and closes the output stream. */
    public void flush() throws IOException {
        ByteArrayOutputStream doc = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        // Object numbers: 1 catalog, 2 page tree, 3 and 4 fonts, 5 info, then images, then a page
        // and its contents for each page.
        int firstImage = 6;
        int firstPage = firstImage + images.size();
        int count = firstPage + pages.size() * 2 - 1;

        write(doc, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(firstPage + i * 2).append(" 0 R ");
        }
        object(doc, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        object(doc, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        object(doc, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        object(doc, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>");
        object(doc, offsets, "<< /Title (" + encode(title) + ") /Subject (" + encode(subject) + ") /Author ("
                + encode(author) + ") /Producer (PDF stand-in) >>");

        StringBuilder xobjects = new StringBuilder();
        for (Image image : images) {
            offsets.add(doc.size());
            write(doc, (firstImage + image.index) + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + image.pixelWidth
                    + " /Height " + image.pixelHeight + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length "
                    + image.data.length + " >>\nstream\n");
            doc.write(image.data);
            write(doc, "\nendstream\nendobj\n");
            xobjects.append("/Im").append(image.index).append(' ').append(firstImage + image.index).append(" 0 R ");
        }

        for (int i = 0; i < pages.size(); i++) {
            Page page = pages.get(i);
            int pageObj = firstPage + i * 2;
            StringBuilder annots = new StringBuilder();
            for (int k = 0; k < page.linkRects.size(); k++) {
                float[] r = page.linkRects.get(k);
                annots.append("<< /Type /Annot /Subtype /Link /Rect [").append(Page.num(r[0])).append(' ').append(Page.num(r[1]))
                        .append(' ').append(Page.num(r[2])).append(' ').append(Page.num(r[3]))
                        .append("] /Border [0 0 0] /A << /S /URI /URI (").append(encode(page.linkUris.get(k))).append(") >> >> ");
            }
            object(doc, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + Page.num(page.width) + " " + Page.num(page.height)
                    + "] /Resources << /Font << /F1 3 0 R /F2 4 0 R >> /XObject << " + xobjects + ">> >> /Contents "
                    + (pageObj + 1) + " 0 R" + (annots.length() > 0 ? " /Annots [" + annots + "]" : "") + " >>");
            byte[] content = page.content.toString().getBytes(StandardCharsets.ISO_8859_1);
            offsets.add(doc.size());
            write(doc, (pageObj + 1) + " 0 obj\n<< /Length " + content.length + " >>\nstream\n");
            doc.write(content);
            write(doc, "\nendstream\nendobj\n");
        }

        int xref = doc.size();
        StringBuilder sb = new StringBuilder("xref\n0 " + (count + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            sb.append(String.format("%010d 00000 n \n", offset));
        }
        sb.append("trailer\n<< /Size ").append(count + 1).append(" /Root 1 0 R /Info 5 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        write(doc, sb.toString());

        doc.writeTo(out);
        out.flush();
        out.close();
    }

    private static void object(ByteArrayOutputStream doc, List<Integer> offsets, String body) throws IOException {
        offsets.add(doc.size());
        write(doc, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void write(ByteArrayOutputStream doc, String s) throws IOException {
        doc.write(s.getBytes(StandardCharsets.ISO_8859_1));
    }
}
