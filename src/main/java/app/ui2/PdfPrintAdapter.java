/*
 * Print adapter that passes an existing file to the print framework as it is: layout reports one
 * document named after the path, and write copies the file's bytes into the print sink.
 */
package app.ui2;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class PdfPrintAdapter extends PrintDocumentAdapter {

    public final String filePath;

    public PdfPrintAdapter(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public final void onLayout(PrintAttributes printAttributes, PrintAttributes printAttributes1,
                               CancellationSignal cancellationSignal, PrintDocumentAdapter.LayoutResultCallback callback, Bundle bundle) {
        // A cancelled layout is reported before any document info is built.
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        // The page count is left unset, and true tells the framework the layout changed, so it
        // goes on to request a write.
        callback.onLayoutFinished(new PrintDocumentInfo.Builder(filePath).setContentType(
                PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
    }

    @Override
    public final void onWrite(PageRange[] pageRanges, ParcelFileDescriptor sink,
                              CancellationSignal cancellationSignal, PrintDocumentAdapter.WriteResultCallback writeResultCallback) {
        InputStream input = null;
        OutputStream output = null;

        try {
            input = new FileInputStream(filePath);
            output = new FileOutputStream(sink.getFileDescriptor());
            byte[] buf = new byte[1024];
            int bytesRead;

            // Copies in 1 KB chunks until read returns -1 at end of file. The requested page
            // ranges are not consulted, and all pages are reported as written.
            while ((bytesRead = input.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
            }

            writeResultCallback.onWriteFinished(new PageRange[]{ PageRange.ALL_PAGES});
        } catch (Exception ex) {
            // Copy failures are reported as a failed write; the streams are still closed below.
            writeResultCallback.onWriteFailed(ex.getMessage());
        } finally {
            // Each stream is closed only if it was opened before the copy stopped.
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
