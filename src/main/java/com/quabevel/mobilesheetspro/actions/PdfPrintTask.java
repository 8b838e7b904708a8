/*
 * Prints a set of song pages in the background. doInBackground polls until the shared rendering
 * and layingOut flags are both clear, then claims rendering. It draws every requested page into
 * the shared export document through renderPage, then writePdfRanges copies either the whole
 * document or a copy holding only the requested pages into the print descriptor. The PrintAdapter
 * holds the shared state: document, pageCounter, writtenPages, dirty and the rendering flag.
 * Failure and cancel callbacks fire on the background thread, while onWriteFinished fires from
 * onPostExecute.
 */
package com.quabevel.mobilesheetspro.actions;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;

import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.pdf.PageContent;
import com.quabevel.mobilesheetspro.common.BackgroundTask;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.ui.annotations.AnnotationRenderer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Renders the requested pages into the shared export document and streams the result into the
 * print descriptor. state.rendering serialises these tasks.
 */
class PdfPrintTask extends BackgroundTask<Void, Void, Boolean>
{
    final PdfExporter.PrintAdapter state;
    final CancellationSignal cancellationSignal;
    final PageRange[] ranges;
    final PrintDocumentAdapter.WriteResultCallback callback;
    final ParcelFileDescriptor descriptor;
    /**
     * Becomes true only after this task sets state.rendering. onPostExecute can then leave the
     * flag alone when the task gave up while another task still held it.
     */
    private boolean ownsRenderFlag;

    PdfPrintTask(PdfExporter.PrintAdapter state, CancellationSignal cancellationSignal, PageRange[] ranges, PrintDocumentAdapter.WriteResultCallback callback, ParcelFileDescriptor descriptor)
    {
        this.state = state;
        this.cancellationSignal = cancellationSignal;
        this.ranges = ranges;
        this.callback = callback;
        this.descriptor = descriptor;
    }

    @Override
    protected void onPreExecute()
    {

    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // The result is true only when writePdfRanges finished streaming. Each false path has
        // already closed the descriptor and reported failure or cancellation, so nothing is
        // reported twice.
        if(result)
        {
            try {
                descriptor.close();
            } catch (IOException e) {
                // Ignore
            }
            callback.onWriteFinished(ranges);
        }
        if(ownsRenderFlag) {
            state.rendering = false;
        }
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        // Wait until the render lock is free (or the write is cancelled), then acquire it.
        while (state.rendering || state.layingOut) {
            // Checked on every 50 ms poll. Returning here leaves ownsRenderFlag false, so the flag
            // owned by whichever task holds it is untouched.
            if(cancellationSignal.isCanceled()) {
                closeDescriptor();
                callback.onWriteCancelled();
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                closeDescriptor();
                callback.onWriteFailed(state.exporter.activity.getString(StringResourceIds.print_creation_failed));
                return false;
            }
        }
        state.rendering = true;
        ownsRenderFlag = true;

        try {
            // If this one-second pause is interrupted, the task carries on rendering rather than
            // failing.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // ignore
        }

        for(PageRange pageRange : ranges)
        {
            // A null range stands for every page, from 0 to totalPages - 1.
            int start = pageRange != null ? pageRange.getStart() : 0;
            int end = pageRange != null ? pageRange.getEnd() : state.exporter.totalPages - 1;
            // PageRange.ALL_PAGES ends at Integer.MAX_VALUE, so the end is clamped. With
            // totalPages 5, the end becomes 4.
            if(end == Integer.MAX_VALUE) {
                end = state.exporter.totalPages - 1;
            }

            for(int i = start; i <= end; i++) {
                // Cancellation is checked before each page. The shared document is closed with
                // a(), its files are deleted and state.document is set to null, so any later
                // renderPage call returns false until the adapter opens a new one.
                if(cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    if(state.document != null) {
                        state.document.a();
                        if(state.dataFile != null) {
                            state.dataFile.delete();
                        }
                        state.outputFile.delete();
                    }
                    state.document = null;
                    closeDescriptor();
                    return false;
                }
                try {
                    // Both a false return and a thrown exception end the whole write with the
                    // print_creation_failed message.
                    if (!renderPage(i)) {
                        closeDescriptor();
                        callback.onWriteFailed(state.exporter.activity.getString(StringResourceIds.print_creation_failed));
                        return false;
                    }
                } catch (Exception e) {
                    closeDescriptor();
                    callback.onWriteFailed(state.exporter.activity.getString(StringResourceIds.print_creation_failed));
                    return false;
                }
            }
        }

        // Now we write the pdf out
        if(!writePdfRanges(ranges)) {
            // Every false path in writePdfRanges has already called the failure or cancel
            // callback. Closing the descriptor again has its IOException swallowed.
            try {
                descriptor.close();
            } catch (IOException e) {
                // Ignore
            }
            return false;
        }
        return true;
    }

    /**
     * Runs instead of onPostExecute when the task is cancelled, and clears the flag whether or not
     * this task claimed it.
     */
    @Override
    protected void onCancelled(Boolean result)
    {
        state.rendering = false;
    }

    private void closeDescriptor() {
        try {
            descriptor.close();
        } catch (IOException e) {
            // Ignore
        }
    }


    /**
     * Returns true only after the bytes have reached the descriptor. Every other exit reports
     * through the callback.
     */
    boolean writePdfRanges(PageRange[] ranges) {
        // Save and close the document if pages were added to it
        if(state.dirty) {
            state.document.f();
            state.openDocument(false);
            state.dirty = false;
        }

        String outPath = state.exporter.documentPath;

        // Unless every page is printed in order, build a new pdf holding only the requested pages
        if(ranges.length > 1 || ranges[0].getStart() != 0 || ranges[0].getEnd() != state.exporter.totalPages-1) {
            // For example, with totalPages 10, a single range 2..4 copies source pages 2, 3 and 4
            // to positions 0, 1 and 2 of a temporary file. A single range 0..9 streams
            // documentPath directly.
            Document doc = new Document();
            File cacheDirectory = FileUtils.getCacheDirectory(state.exporter.activity);
            // The file is named from the current time in milliseconds and deleted first, so no
            // leftover file with that name remains.
            File tempFile = new File(cacheDirectory.getAbsolutePath(), System.currentTimeMillis() + ".pdf");
            tempFile.delete();

            outPath = tempFile.getAbsolutePath();
            doc.a(outPath);
            String tempPath = outPath + ".dat";
            File tmp = new File(tempPath);
            tmp.delete();
            doc.b(tempPath);
            Document.d_2 dd = doc.a(state.document);
            // pi keeps counting across all ranges, so pages from separate ranges are packed one
            // after another in the copy.
            int pi = 0;
            for (PageRange pageRange : this.ranges) {
                int start = pageRange.getStart();
                int end = pageRange.getEnd();
                if (end == Integer.MAX_VALUE) {
                    end = state.exporter.totalPages - 1;
                }

                for (int i = start; i <= end; i++) {
                    // On the first page that fails, the failure is reported and both temporary
                    // files are removed before returning.
                    if (!doc.a(dd, i, pi++)) {
                        callback.onWriteFailed(state.exporter.activity.getString(StringResourceIds.print_creation_failed));
                        dd.a();
                        doc.a();
                        tmp.delete();
                        tempFile.delete();
                        return false;
                    }
                }
            }
            dd.a();
            doc.f();
            doc.a();
        }

        try {
            // The copy stops at the length measured here.
            long totalSize = new File(outPath).length();
            FileOutputStream os = new FileOutputStream(descriptor.getFileDescriptor());
            FileInputStream is = new FileInputStream(outPath);
            final int BUFFER_SIZE = 1000000;
            byte [] buffer = new byte [BUFFER_SIZE];
            long offset = 0;
            try {
                while(offset < totalSize)
                {
                    int read = 0;
                    int nextRead = 0;
                    // maxToRead is the smaller of the bytes left and the buffer size. For example,
                    // 2,500,000 bytes go out as chunks of 1,000,000, 1,000,000 and 500,000.
                    int maxToRead = (int) ( (totalSize - offset) > buffer.length ? buffer.length : (totalSize - offset));
                    // A single read may return fewer bytes than asked, so reading repeats until
                    // the chunk is full or the stream ends.
                    do {
                        nextRead = is.read(buffer, read, maxToRead-read);
                        if(nextRead < 0) {
                            // End of stream
                            break;
                        }
                        else {
                            read += nextRead;
                        }
                    } while(read < maxToRead);

                    // Cancellation is checked once per chunk and tears down the shared document
                    // the same way as the per-page check in doInBackground.
                    if(cancellationSignal.isCanceled()) {
                        descriptor.close();
                        callback.onWriteCancelled();
                        if(state.document != null) {
                            state.document.a();
                            if(state.dataFile != null) {
                                state.dataFile.delete();
                            }
                            state.outputFile.delete();
                        }
                        state.document = null;
                        return false;
                    }
                    // If the stream ends before totalSize with nothing read, offset could never
                    // advance, so the loop is left with a failure.
                    if(nextRead == -1 && read == 0) {
                        descriptor.close();
                        callback.onWriteFailed("");
                        return false;
                    }
                    os.write(buffer, 0, read );
                    offset += read;
                }
            }
            finally {
                try{
                    os.close();
                    is.close();
                }
                catch(IOException e) {}
                // Only the temporary subset copy is deleted. The shared document at documentPath
                // is kept for later writes.
                if(!outPath.equals(state.exporter.documentPath)) {
                    new File(outPath).delete();
                }
            }
            return true;
        }
        catch(Exception e) {
            try {
                descriptor.close();
            } catch (IOException ex) {
                // Ignore
            }
            callback.onWriteFailed(e.toString());
        }
        return false;
    }


    /**
     * Returns true for a page already drawn, a page drawn now, or a page whose bitmap came back
     * null. It returns false when there is no document or a page call, bitmap allocation or image
     * creation fails.
     */
    boolean renderPage(int pageNum) {
        if(state.document == null) {
            return false;
        }
        Song song = state.exporter.songForPage[pageNum];
        PdfHandle handle = state.exporter.pdfForPage[pageNum];
        int pageIndex = pageNum;

        // writtenPages lets repeated print writes skip pages drawn by an earlier write.
        if (pageIndex < state.pageCounter && state.writtenPages.get(pageIndex)) {
            return true;
        }

        // Fills the gap up to pageNum. For example, with pageCounter 2 and pageNum 5, indexes 2, 3
        // and 4 are added and pageCounter ends at 5.
        while (pageIndex > state.pageCounter) {
            // Get to the right spot by just adding pages
            state.document.a(state.pageCounter++, state.layoutWidth, state.layoutHeight);
        }

        // Set before the page call so that writePdfRanges treats the document as changed even if
        // this page then fails. A blank placeholder left by an earlier write is drawn on in place.
        state.dirty = true;
        Page pdfPage = pageIndex < state.pageCounter ? state.document.a(pageNum)
                : state.document.a(pageNum, state.layoutWidth, state.layoutHeight);

        // Should only be true on failure
        if(pdfPage == null)
            return false;

        // The counter only moves when the page was newly added at the end, not when an earlier
        // placeholder was reused.
        if(pageIndex == state.pageCounter)
            state.pageCounter++;

        // Now render the song
        PointF outScale = new PointF();
        // The renderer fills outScale, which is used below to scale the annotations and the margin
        // offsets.
        Bitmap bitmap = state.renderer.renderPage(song, handle, state.exporter.songPageIndexes[pageIndex], outScale);
        if(bitmap != null) {
            Canvas canvas = new Canvas(bitmap);
            canvas.setDensity(0);
            AnnotationRenderer.drawAnnotations(song, state.exporter.songPageIndexes[pageIndex], canvas,
                    outScale.x, outScale.y, state.renderer.cropBounds.left, state.renderer.cropBounds.top, bitmap.getWidth(), bitmap.getHeight(), ScoreSettings.drawHighlightBehind);

            // When the layout size equals the renderer's target size, the bitmap is used as
            // rendered, converted to gray if monochrome is set. Otherwise it is redrawn onto a
            // white bitmap of the same size.
            if(this.state.layoutWidth == state.renderer.targetWidth && this.state.layoutHeight == state.renderer.targetHeight) {
                if (state.monochrome) {
                    Bitmap grayBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas grayCanvas = new Canvas(grayBitmap);
                    ColorMatrix cm = new ColorMatrix();
                    // Saturation 0 makes the colour filter draw only gray values.
                    cm.setSaturation(0.0f);
                    Paint p = new Paint();
                    p.setColorFilter(new ColorMatrixColorFilter(cm));
                    grayCanvas.drawBitmap(bitmap, 0, 0, p);
                    bitmap.recycle();
                    bitmap = grayBitmap;
                }
            }
            else {
                try {
                    // Draw onto a white background, offset by the margins
                    Bitmap area = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas areaCanvas = new Canvas(area);
                    areaCanvas.drawColor(Color.WHITE);
                    if (state.monochrome) {
                        ColorMatrix cm = new ColorMatrix();
                        cm.setSaturation(0.0f);
                        Paint p = new Paint();
                        p.setColorFilter(new ColorMatrixColorFilter(cm));
                        // The margins in pageBounds are in page units, so they are multiplied by
                        // outScale to get pixel offsets.
                        areaCanvas.drawBitmap(bitmap, state.exporter.pageBounds.left * outScale.x, state.exporter.pageBounds.top * outScale.y, p);
                    } else {
                        areaCanvas.drawBitmap(bitmap, state.exporter.pageBounds.left * outScale.x, state.exporter.pageBounds.top * outScale.y, null);
                    }
                    bitmap.recycle();
                    bitmap = area;
                }
                catch (OutOfMemoryError e) {
                    pdfPage.a();
                    return false;
                }
            }

            PageContent page = new PageContent();
            page.a();
            page.d();
            // The bitmap size is divided by the renderer's scale to get its size in page units,
            // and dx and dy centre it. For example, layoutWidth 612, a 1200-pixel width and scaleX
            // 2 give width 600 and dx 6.
            float scaleX = bitmap.getWidth() / this.state.renderer.scaleX;
            float scaleY = bitmap.getHeight() / this.state.renderer.scaleY;
            float dx = (this.state.layoutWidth - scaleX) / 2.0f;
            float dy = (this.state.layoutHeight - scaleY) / 2.0f;
            Matrix matVec = new Matrix(scaleX, scaleY, dx, dy);
            page.a(matVec);
            matVec.a();


            Document.c_2 imgObj = this.state.document.a(bitmap, true);
            if(imgObj == null) {
                pdfPage.a();
                return false;
            }

            // The bitmap is recycled only after a(bitmap, true) has returned an image object.
            bitmap.recycle();

            page.a(pdfPage.a(imgObj));
            pdfPage.a(page, false);
            page.c();
            page.b();
            pdfPage.a();
            // Marks the page as drawn, so the check at the top of this method skips it next time.
            this.state.writtenPages.put(pageIndex, true);
        }
        else {
            // With no bitmap, the page is released but not marked as written, so a later write
            // tries to draw it again.
            pdfPage.a();
        }

        return true;
    }
}
