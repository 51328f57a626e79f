/*
 * Saves a downloaded PDF response to a temporary file, opens its first page with the platform
 * PdfRenderer, and renders that page into caller bitmaps by clip rect or by matrix. Every open,
 * render and close in every instance goes through one static lock. closePdf only queues the
 * instance; whichever thread next releases the lock closes queued pages and renderers and deletes
 * their files.
 */
package com.altero.pugpigbolt.ui.views;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.DownloaderUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Response;

/**
 * Makes it easy to display a single page PDF file using Bitmap slices.
 * ```
 *      PdfPageRenderer renderer = new PdfPageRenderer(response);
 *      renderer.renderInto(bitmap, rect);
 *      renderer.onDestroy();
 * ```
 * Renderer maintains single PDF page; access to it is serialised through a shared lock.
 */
public class PdfPageRenderer {
    /**
     * Static, so renders from different instances never overlap either.
     */
    private static final ReentrantLock pdfLock = new ReentrantLock();
    /**
     * Renderers whose close is waiting for the lock. Whichever thread frees the lock carries them
     * out, whatever renderer it was using.
     */
    private static final Set<PdfPageRenderer> pendingCloses = new HashSet<>();

    private File                localPdfFile;
    private PdfRenderer.Page    pdfPage;
    private PdfRenderer         renderer;
    /**
     * Set by closePdf before the instance is queued; open and render check it under the lock and
     * do nothing once it is true.
     */
    private boolean             shouldClose = false;

    /**
     * Page size in PDF points, read from page 0 in openPdf; both stay 0 if opening fails.
     */
    int pageWidth;
    int pageHeight;

    PdfPageRenderer(Response response) {
        localPdfFile = DownloaderUtils.saveRawResponse(response, "pdf");
        openPdf();
    }

    void onDestroy() {
        closePdf();
    }

    void renderInto(Bitmap bitmap, Rect rect) {

        // Returns when no page is open: missing file, failed open, zero pages, or already closed.
        if (pdfPage == null) return;
        pdfLock.lock();
        try {
            if (!shouldClose) {
                long start = System.currentTimeMillis();

                // With a clip rect and no matrix, the page is scaled to fit that rect of the
                // bitmap.
                pdfPage.render(bitmap, rect, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                long duration = System.currentTimeMillis() - start;
                if (duration > 1000) App.getLog().w("PDF slow render: %dms", duration);
            }
        }
        finally {
            pdfLock.unlock();
        }
        // Runs after unlocking, so closes queued during this render are carried out by this
        // thread.
        applyPendingCloses();
    }

    void renderInto(Bitmap bitmap, Matrix matrix) {

        if (pdfPage == null) return;
        pdfLock.lock();
        try {
            if (!shouldClose) {
                long start = System.currentTimeMillis();

                // A null clip draws into the whole bitmap, with the matrix mapping page points to
                // bitmap pixels.
                pdfPage.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                long duration = System.currentTimeMillis() - start;
                if (duration > 1000) App.getLog().w("PDF slow render: %dms", duration);
            }
        }
        finally {
            pdfLock.unlock();
        }
        applyPendingCloses();
    }

    private void openPdf() {
        if (localPdfFile == null) return;
        pdfLock.lock();
        try {
            // The label lets failures break out without returning, so the finally still unlocks
            // and pending closes still run.
            open:
            if (!shouldClose) {
                long start = System.currentTimeMillis();

                try {
                    ParcelFileDescriptor localPdfParcelFDesc = ParcelFileDescriptor.open(localPdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                    renderer = new PdfRenderer(localPdfParcelFDesc);
                } catch (IOException ex) {
                    App.getLog().w("PDF renderer couldn't use file: %s", ex.toString());
                    break open;
                }

                int count = renderer.getPageCount();
                // More than one page only logs a warning, and page 0 is still opened; zero pages
                // leaves pdfPage null.
                if (count != 1)
                    App.getLog().w("PDF renderer malformed PDF (%d pages)", count);
                if (count == 0) break open;

                pdfPage = renderer.openPage(0);
                pageWidth = pdfPage.getWidth();
                pageHeight = pdfPage.getHeight();

                // Warn about malformed PDFs that might claim to be a single page, but are
                // actually empty or invalid
                if (pageWidth <= 0 || pageHeight <= 0) {
                    App.getLog().w("PDF renderer malformed PDF (%d x %d)", pageWidth, pageHeight);
                }

                App.getLog().i("PDF opened in %dms", System.currentTimeMillis() - start);
            }
        } finally {
            pdfLock.unlock();
        }
        applyPendingCloses();
    }

    private void closePdf() {
        // Flagged first, so a render or open waiting on the lock skips its work once it gets it.
        shouldClose = true;
        synchronized (pendingCloses) { pendingCloses.add(this); }
        // If another thread holds the lock this returns at once, and that thread closes this
        // instance after it unlocks.
        applyPendingCloses();
    }

    private void applyPendingCloses() {

        while (true) {
            List<PdfPageRenderer> toClose;
            synchronized (pendingCloses) {
                if (pendingCloses.isEmpty()) return;
            }
            // Uses tryLock instead of lock, so a close from the UI thread never blocks behind a slow
            // render. The thread that holds the lock repeats this step when it finishes.
            if (!pdfLock.tryLock()) return;
            try {
                synchronized (pendingCloses) {
                    // Copied and cleared under the set's monitor, so closes queued meanwhile are
                    // picked up on the next pass of the loop.
                    toClose = new ArrayList<>(pendingCloses);
                    pendingCloses.clear();
                }
                for (PdfPageRenderer r : toClose) {
                    if (r.pdfPage != null) {
                        // The page is closed before its renderer, since PdfRenderer will not close
                        // while a page is open; exceptions are ignored so one failed close cannot
                        // stop the rest.
                        try { r.pdfPage.close(); } catch (Exception ignored) { }
                        r.pdfPage = null;
                    }
                    if (r.renderer != null) {
                        try { r.renderer.close(); } catch (Exception ignored) { }
                        r.renderer = null;
                    }
                    if (r.localPdfFile != null) {
                        if (!r.localPdfFile.delete()) {
                            App.getLog().w("PDF couldn't remove temporary file");
                        }
                        r.localPdfFile = null;
                    }
                }
            }
            finally {
                pdfLock.unlock();
            }
        }
    }
}
