/*
 * Stand-in for com.pdfjet.Image from the PDFjet library (com.pdfjet:pdfjet), which no registry
 * here serves. The picture is decoded with android.graphics.BitmapFactory and stored as
 * compressed RGB. Only the members the app calls are present.
 */
package com.pdfjet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * A picture placed on a page; its size in points starts at its size in pixels.
 */
public class Image {
    final int index;
    final int pixelWidth;
    final int pixelHeight;
    final byte[] data;
    private float width;
    private float height;
    private float x;
    private float y;

    /** imageType is not needed: BitmapFactory recognizes the format itself. */
    public Image(PDF pdf, InputStream inputStream, int imageType) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        inputStream.close();
        if (bitmap == null) {
            throw new IOException("Image could not be decoded");
        }
        pixelWidth = bitmap.getWidth();
        pixelHeight = bitmap.getHeight();
        int[] pixels = new int[pixelWidth * pixelHeight];
        bitmap.getPixels(pixels, 0, pixelWidth, 0, 0, pixelWidth, pixelHeight);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(bytes);
        for (int p : pixels) {
            deflater.write((p >> 16) & 0xFF);
            deflater.write((p >> 8) & 0xFF);
            deflater.write(p & 0xFF);
        }
        deflater.close();
        data = bytes.toByteArray();
        width = pixelWidth;
        height = pixelHeight;
        index = pdf.images.size();
        pdf.images.add(this);
    }

    public void scaleBy(double factor) {
        width = (float) (width * factor);
        height = (float) (height * factor);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float[] drawOn(Page page) {
        page.drawImage(this, x, y, width, height);
        return new float[]{x + width, y + height};
    }
}
