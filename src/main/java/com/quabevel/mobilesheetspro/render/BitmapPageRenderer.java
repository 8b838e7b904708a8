package com.quabevel.mobilesheetspro.render;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.quabevel.mobilesheetspro.common.PdfLibrary;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.core.SheetController;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.storage.ViewUtils;

/**
 * Decodes a page image file into a bitmap at the task's target size, applying the page's rotation,
 * optional crop and colour filters.
 */
public class BitmapPageRenderer implements PageRenderer {

    @SuppressLint("InlinedApi")
    @Override
    public Bitmap renderPage(SheetController pageHost, PageState task, PdfHandle pdf) {
        // Without a task or its song there are no pages to look up, so no bitmap is produced.
        if (task == null || task.source == null) {
            return null;
        }

        String path = pdf.getFilePath();
        // A source type of 0 with a bare file name is resolved against the app's private files
        // directory.
        if (pdf.getSourceType() == 0 && !path.contains("/"))
            path = pageHost.getActivity().getFileStreamPath(path).getAbsolutePath();

        if (!new java.io.File(path).exists())
            return null;

        // render the bitmap
        Matrix matrix = new Matrix();
        Bitmap ret = null;

        float w = task.targetWidth;
        float h = task.targetHeight;

        // Decode at a power-of-two sample size and scale up the matrix to compensate
        float sfactor = 1.0f;
        int scaleFactor = 1;
        // Each pass doubles the sample size and the matrix scale while half of the previous factor
        // still exceeds both targets. Targets 0.3 x 0.2 take one pass: sample size 2 and scale 0.6
        // x 0.4, which nets 0.3 x 0.2 of the full image.
        while ((sfactor /= 2.0f) > task.targetWidth && sfactor > task.targetHeight) {
            scaleFactor *= 2;
            w *= 2;
            h *= 2;
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = scaleFactor;
        opts.inJustDecodeBounds = false;
        opts.inDither = false;
        opts.inScaled = false;
        // The night-mode and song filters below work on the bitmap directly, so a mutable decode
        // is requested whenever either can run.
        if (task.source.fitToWidth || ScoreSettings.nightMode)
            opts.inMutable = true;

        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inPreferQualityOverSpeed = true;

        try {
            Bitmap b = BitmapFactory.decodeFile(path, opts);
            // A failed decode re-requests the page under the same request id instead of returning
            // a blank page.
            if (b == null) {
                pageHost.requestPage(task.requestId);
                return null;
            }

            matrix.postScale(w, h);

            PageSettings pageSettings = task.source.getPage(task.pageNo);
            if (pageSettings.rotation != 0) {
                matrix.postRotate(pageSettings.rotation, b.getWidth() / 2, b.getHeight() / 2);
            }

            if (!pageSettings.hasCrop() || !pageHost.getRenderer().autoCrop) {
                // No cropping, so scale and rotate the whole bitmap
                ret = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
            } else {
                // Get the starting values to the cropping process
                int x = pageSettings.crop.left / scaleFactor;
                // Crop values are in full-resolution pixels, so they are divided by the sample
                // size. The +1 makes the size inclusive: width() 399 at sample size 2 gives 200.
                int y = pageSettings.crop.top / scaleFactor;
                int cropWidth = (pageSettings.crop.width() + 1) / scaleFactor;
                int cropHeight = (pageSettings.crop.height() + 1) / scaleFactor;

                // Now check if the angle is different than zero as well
                if (task.cropAngle != 0) {
                    // Angle is non-zero, so we need to first align the bounding
                    // rectangle to the stated angle

                    // Get the default values above then override
                    Rect rotatedCrop = new Rect();
                    int viewWidth = (int) task.viewSize.x;
                    int viewHeight = (int) task.viewSize.y;
                    // A page turned a quarter turn swaps the view's width and height.
                    if (pageSettings.rotation == 90 || pageSettings.rotation == 270) {
                        // Swap the values
                        viewWidth = (int) task.viewSize.y;
                        viewHeight = (int) task.viewSize.x;
                    }

                    ViewUtils.rotateRectInto(pageSettings.crop, rotatedCrop, viewWidth, viewHeight, -task.cropAngle, true);
                    x = rotatedCrop.left / scaleFactor;
                    y = rotatedCrop.top / scaleFactor;
                    cropWidth = (rotatedCrop.width() + 1) / scaleFactor;
                    cropHeight = (rotatedCrop.height() + 1) / scaleFactor;
                }

                // Making sure that the crop region is within the bitmap bounds
                int bw = b.getWidth(), bh = b.getHeight();
                // If the crop origin lies past the bitmap edge, at least one pixel is kept.
                if (x >= bw) {
                    x = bw - 1;
                    cropWidth = 1;
                }
                if (y >= bh) {
                    y = bh - 1;
                    cropHeight = 1;
                }

                // Make sure image width and height config is still okay
                if (cropWidth > bw - x) cropWidth = bw - x;
                // createBitmap throws if the region runs past the bitmap, so the region is trimmed
                // to the right and bottom edges.
                if (cropHeight > b.getHeight() - y) cropHeight = b.getHeight() - y;

                ret = Bitmap.createBitmap(b, x, y, cropWidth, cropHeight, matrix, true);
            }

            // Night mode takes precedence over the song filter; only one of them is applied.
            if (ScoreSettings.nightMode) {
                PdfLibrary.applyNightMode(ret, ret.getWidth(), ret.getHeight());
            } else if (task.source.fitToWidth) {
                PdfLibrary.applySongFilter(ret, ret.getWidth(), ret.getHeight(), task
                        .source.columnCount);
            }

            // Perform the shared processing step
            BitmapHelper.postProcess(ret);

            // Return an RGB_565 copy of the processed bitmap
            Bitmap temp = ret.copy(Bitmap.Config.RGB_565, true);
            // Only the RGB_565 copy is returned; the ARGB_8888 result is recycled here.
            ret.recycle();
            return temp;
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }
}
