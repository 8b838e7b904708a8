/*
 * Renders one page region of a sheet into a bitmap, using one of two PDF back ends chosen by
 * AppSettings.usesQualityRender(). It first checks the sheet's document for that back end and
 * reopens it through the SheetController when it is absent or has status -3. It then allocates an
 * ARGB bitmap the size of task.bounds, renders into it, applies color inversion or adjustment and
 * post-processing, and returns an RGB_565 copy. Null is returned on any early exit, on render
 * failure and on any caught error.
 */
package com.quabevel.mobilesheetspro.render;

import android.graphics.Bitmap;

import com.radaee.pdf.Document;
import com.quabevel.mobilesheetspro.common.PdfLibrary;
import com.quabevel.mobilesheetspro.common.PdfRenderHandle;
import com.quabevel.mobilesheetspro.common.PdfRenderLibrary;
import com.quabevel.mobilesheetspro.core.SheetController;
import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;

public class BitmapRenderer implements PageRenderer {
    @Override
    public Bitmap renderPage(SheetController loader, PageState task, PdfHandle sheetData) {
        // Without a source song there is no page settings lookup possible, so nothing is rendered.
        if (task == null || task.source == null)
            return null;

        if (AppSettings.usesQualityRender()) {
            PdfRenderHandle doc = sheetData.getRenderDocument();
            int status = sheetData.getRenderStatus();
            // Statuses -1 and -4 end the call with null without trying to reopen; only -3 or a
            // missing document leads to reopening below.
            if (status == -1 || status == -4) {
                return null;
            }
            // open the document if it isn't open yet or its status is -3
            if (doc == null || status == -3) {
                doc = loader.renderPdfPage(sheetData, task.source, sheetData.getPath(), false, null, 0);
                if (doc == null)
                    return null;
            }
        } else {
            Document doc = sheetData.getDocument();
            int status = sheetData.getDocumentStatus();
            if (status == -1 || status == -4) {
                return null;
            }
            // open the document if it isn't open yet or its status is -3
            if (doc == null || status == -3) {
                doc = loader.openPdfDocument(sheetData, task.source, sheetData.getPath(), false, false, null, 0);
                if (doc == null)
                    return null;
            }
        }

        Bitmap result = null;

        try {
            PageSettings ps = task.source.getPage(task.pageNo);
            int left = (int) task.bounds.left;
            int top = (int) task.bounds.top;
            int width = (int) task.bounds.width();
            int height = (int) task.bounds.height();

            // Bitmap size comes from the truncated bounds; for example, bounds from 10.7 to 410.2
            // give width() 399.5, so the width is 399.
            Bitmap temp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            boolean success;
            if (AppSettings.usesQualityRender()) {
                int angle = sheetData.getPageRotation(ps.x);
                success = PdfRenderLibrary.renderPage(temp, sheetData,
                        angle, task.targetWidth, task.targetHeight,
                        task.cropAngle, left, top, width,
                        height,
                        true);
            } else {
                int angle = sheetData.getPageRotation(ps.x);
                // The last argument is the view height scaled by targetHeight; for example,
                // viewSize.y 1000 at scale 0.8 gives 800.
                success = PdfLibrary.renderPage(temp, sheetData,
                        angle,
                        task.targetWidth, task.targetHeight,
                        ps.rotation,
                        left, top, (int) (task.viewSize.y * task.targetHeight));
            }

            // isOpen is rechecked after rendering, so a document closed meanwhile yields null even
            // on success. If the render failed while the document is still open, the page goes
            // back to the controller through addSongPage instead.
            if (success && sheetData.isOpen()) {
                // apply night mode
                if (ScoreSettings.nightMode && !AppSettings.usesQualityRender()) {
                    // Inversion is only used with the non-quality back end, so in quality mode
                    // with night mode on, neither color step runs.
                    PdfLibrary.invertColors(temp, temp.getWidth(), temp.getHeight());
                } else if (!ScoreSettings.nightMode && task.source.fitToWidth) {
                    PdfLibrary.adjustColors(temp, temp.getWidth(), temp.getHeight(), task.source.columnCount);
                }

                BitmapHelper.postProcess(temp);
                // RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888, and the ARGB original is
                // recycled right after copying so only the smaller bitmap stays alive.
                result = temp.copy(Bitmap.Config.RGB_565, true);
                temp.recycle();
            } else if (sheetData.isOpen()) {
                // rendering failed for an open document
                loader.addSongPage(task.source, task.pageIndex, sheetData);
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory lowers render quality for later renders, while this call still
            // returns null.
            loader.reduceRenderQuality();
        } catch (Exception | ExceptionInInitializerError | UnsatisfiedLinkError ignored) {
        }

        return result;
    }
}
