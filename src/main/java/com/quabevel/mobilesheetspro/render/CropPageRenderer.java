/*
 * Renders one song page to a bitmap, scaled against a fixed reference page size and limited to the
 * page's stored crop rectangle. Each render path first calls applyCrop. That call rewrites the
 * shared fields zoomX, zoomY, bitmapSize and cropRect, which the path then reads to size, offset
 * and scale its output. renderPage sends text and ChordPro handles to a canvas path. Other handles
 * go through the inherited dispatch, which reaches the PDF and image overrides here. Text layouts
 * are built once per handle and kept in canvasRenderers, so later pages of the same file skip the
 * layout step.
 */
package com.quabevel.mobilesheetspro.render;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.radaee.pdf.Document;
import com.quabevel.mobilesheetspro.common.PdfLibrary;
import com.quabevel.mobilesheetspro.common.PdfRenderHandle;
import com.quabevel.mobilesheetspro.common.PdfRenderLibrary;
import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.chordpro.ChordProDocument;
import com.quabevel.mobilesheetspro.chordpro.TextPageLoader;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.storage.ViewUtils;

import java.util.HashMap;

public class CropPageRenderer extends SongPageRenderer {
    /**
     * The crop region in pixels of the zoomed page. Each applyCrop call overwrites it, and the PDF
     * path reads it as the offset and size of the bitmap it produces.
     */
    RectF cropRect = new RectF();
    /**
     * Text and ChordPro layouts, keyed by handle. An entry is added only after layoutDocument
     * succeeds, so a failed layout is tried again on the next call.
     */
    HashMap<PdfHandle, TextPageLoader> canvasRenderers = new HashMap<>();
    /**
     * Full size of the zoomed (cropped) page in pixels, set by applyCrop and used by the canvas
     * path as its bitmap size.
     */
    Point bitmapSize;
    /**
     * Stays at 1.0 until computeBaseScale runs; applyCrop multiplies its zoom by this value and
     * baseScaleY.
     */
    float baseScale = 1.0f;
    float baseScaleY = 1.0f;

    public CropPageRenderer(Context context) {
        super(context);
    }

    //region Getters and Setters

    public float getBaseScale() {
        // Returns the horizontal factor; the vertical one is set to the same value by
        // computeBaseScale.
        return baseScale;
    }

    public RectF getCropRect() {
        // Returns the live field, so callers see the values from the most recent applyCrop and
        // must not keep it across renders.
        return cropRect;
    }

    public HashMap<PdfHandle, TextPageLoader> getCanvasRenderers() {
        return canvasRenderers;
    }

    //endregion

    public void computeBaseScale() {
        int baseWidth = 2550; // 8.5' * 300 dpi
        int baseHeight = (int) 3299.9998f; // about 11' * 300 dpi

        // Integer division makes the scale a whole number. It depends on screenSize, which the
        // superclass constructor fills. For a 1080x1920 screen, 2550/1080 = 2 and 3299/1920 = 1,
        // so both base scales become 2.
        int xScale = (int) baseWidth / screenSize.x;
        int yScale = (int) baseHeight / screenSize.y;

        baseScale = baseScaleY = Math.max(xScale, yScale);
    }

    /**
     * Works out zoom, bitmap size and crop rectangle from the page size and any crop. Callers must
     * have page settings for pageIdx; the method changes those settings in place when the crop
     * needs updating or repair.
     */
    protected void applyCrop(Song song, int pageIdx, PointF pageSize) {
        float w = pageSize.x;
        float h = pageSize.y;
        PageSettings settings = song.getPage(pageIdx);
        // The crop is applied only when the page settings carry a non-null pdf and report a crop.
        boolean usesCrop = settings.pdf != null &&
                settings.hasCrop();

        if(usesCrop)
        {
            // check if we need to update the crop
            if(settings.cropNeedsUpdate)
            {
                // A pending crop rotation is folded into the crop rectangle once, and the flags
                // are then cleared so later renders do not rotate it again.
                settings.crop = ViewUtils.rotateRect(settings.crop,
                        (int)w, (int)h, settings.cropRotation, true);
                settings.cropRotation = 0;
                settings.cropNeedsUpdate = false;
            }

            // The crop edges are treated as inclusive, so a rectangle from 0 to 499 covers 500
            // pixels.
            w = settings.crop.width() + 1;
            h = settings.crop.height() + 1;

            // When the crop is wider than the page, the width is capped at the page width. Any
            // left or right edge that is negative, inverted or beyond the page is reset to the
            // page bounds.
            if (w > pageSize.x) {
                w = pageSize.x;
                if (settings.crop.left < 0 || settings.crop.left > settings.crop.right ||
                        settings.crop.left > w) {
                    settings.crop.left = 0;
                }

                if (settings.crop.right < 0 || settings.crop.right > w ||
                        settings.crop.right < settings.crop.left) {
                    settings.crop.right = (int) w;
                }
            }

            // Same repair as for the width, applied to the top and bottom edges.
            if (h > pageSize.y) {
                h = pageSize.y;
                if (settings.crop.top < 0 || settings.crop.top > settings.crop.bottom ||
                        settings.crop.top > h) {
                    settings.crop.top = 0;
                }

                if (settings.crop.bottom < 0 || settings.crop.bottom > h ||
                        settings.crop.bottom < settings.crop.top) {
                    settings.crop.bottom = (int) h;
                }
            }
        }

        // A crop is magnified so that it fills the space a whole page would. For example, a
        // 1000x1400 page with a 500x700 crop and base scale 2 gives min(2*2, 2*2) = 4. Without a
        // crop, the zoom equals the base scale.
        zoomX = Math.min(pageSize.x / w * baseScale, pageSize.y / h * baseScaleY);
        zoomY = zoomX;

        // In that example the bitmap is 2000x2800, the crop area at zoom 4.
        bitmapSize = new Point((int) (w * zoomX), (int) (h * zoomY));

        if(usesCrop)
        {
            // Maps the crop from page units into zoomed pixels. With zoom 4, a left edge of 250
            // becomes 1000.
            cropRect.left = zoomX * settings.crop.left;
            cropRect.right = zoomX * settings.crop.right;
            cropRect.top = zoomY * settings.crop.top;
            cropRect.bottom = zoomY * settings.crop.bottom;

            // Truncation can make the scaled rectangle one pixel larger than bitmapSize, so its
            // right and bottom edges are pulled in to match.
            if((int)cropRect.width() > bitmapSize.x)
            {
                cropRect.right = cropRect.left + bitmapSize.x;
            }

            if((int)cropRect.height() > bitmapSize.y)
            {
                cropRect.bottom = cropRect.top + bitmapSize.y;
            }
        }
        else
        {
            // Without a crop, the whole zoomed page is the region to render.
            cropRect.left = 0;
            cropRect.right = bitmapSize.x;
            cropRect.top = 0;
            cropRect.bottom = bitmapSize.y;
        }
    }

    @Override
    @SuppressLint("InlinedApi")
    public Bitmap renderImage(Song song, PdfHandle mgr, int pageIdx, PointF outScale) {
        String filePath = mgr.getFilePath();
        // For storage location 0, a bare file name is resolved under the app's internal files
        // directory.
        if (mgr.getSourceType() == 0 && !filePath.contains("/")) {
            Context ctx = contextRef.get();
            if (ctx == null) {
                return null;
            }

            filePath = ctx.getFileStreamPath(filePath).getAbsolutePath();
        }

        if (!new java.io.File(filePath).exists()) {
            return null;
        }

        PageSettings pageData = song.getPage(pageIdx);
        PointF pageSize = layoutCalculator.getPageSize(pageData, screenSize.x, screenSize.y, AppSettings.usesQualityRender());

        if (pageSize == null) {
            return null;
        }

        // Must run before the zoom is read, because it sets zoomX and zoomY for this page.
        this.applyCrop(song, pageIdx, pageSize);

        outScale.x = this.zoomX;
        outScale.y = this.zoomY;

        Matrix mat = new Matrix();
        int scale = 1;
        float temporalScaler = 0.5f;

        float invZoomX = this.zoomX;
        float invZoomY = this.zoomY;

        // use the largest power of two sample size that the zoom still allows
        while ((temporalScaler > this.zoomX) && (temporalScaler > this.zoomY)) {
            scale *= 2;
            temporalScaler /= 2f;
            invZoomX *= 2;
            invZoomY *= 2;
        }

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = scale;
        opt.inJustDecodeBounds = false;
        opt.inDither = false;
        opt.inScaled = false;
        // A mutable decode is requested when the fit-to-width colour filter or night mode may
        // change the pixels later.
        if (song.fitToWidth || ScoreSettings.nightMode) {
            opt.inMutable = true;
        }

        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opt.inPreferQualityOverSpeed = true;

        try {
            Bitmap decoded = BitmapFactory.decodeFile(filePath, opt);
            if (decoded == null) {
                return null;
            }

            // The matrix takes the downsampled image to the target zoom and then rotates it about
            // the image centre.
            mat.postScale(invZoomX, invZoomY);
            if (pageData.rotation != 0) {
                mat.postRotate(pageData.rotation,
                        decoded.getWidth()/2, decoded.getHeight()/2);
            }

            Bitmap transformed;
            if (pageData.hasCrop()) {
                // Crop coordinates are in full-resolution image pixels, so they are divided by the
                // sample size to address the decoded bitmap.
                int leftPos = pageData.crop.left / scale;
                int topPos = pageData.crop.top / scale;
                int cWidth = (pageData.crop.width() + 1) / scale;
                int cHeight = (pageData.crop.height() + 1) / scale;

                if (pageData.rotation != 0) {
                    Rect drawRect = new Rect();
                    int width = (int)pageSize.x;
                    int height = (int)pageSize.y;
                    // For a quarter turn, the page width and height are swapped before the crop is
                    // rotated by the negative page rotation, into the frame of the decoded image.
                    if(pageData.rotation == 90 || pageData.rotation == 270)
                    {
                        width = (int)pageSize.y;
                        height = (int)pageSize.x;
                    }

                    ViewUtils.rotateRectInto(pageData.crop, drawRect, width, height,
                            -pageData.rotation, true);

                    leftPos = drawRect.left / scale;
                    topPos = drawRect.top / scale;
                    cWidth = (drawRect.width() + 1) / scale;
                    cHeight = (drawRect.height() + 1) / scale;
                }

                int actualWidth = decoded.getWidth();
                int actualHeight = decoded.getHeight();

                // An origin past the decoded edge is moved to the last pixel with a one-pixel
                // extent, so createBitmap still gets a non-empty area.
                if (leftPos >= actualWidth) {
                    leftPos = actualWidth - 1;
                    cWidth = 1;
                }

                if (topPos >= actualHeight) {
                    topPos = actualHeight - 1;
                    cHeight = 1;
                }

                // The extents are capped at the decoded bitmap's dimensions.
                cWidth = (cWidth > actualWidth) ? actualWidth : cWidth;
                cHeight = (cHeight > actualHeight) ? actualHeight : cHeight;

                transformed = Bitmap.createBitmap(decoded, leftPos, topPos, cWidth, cHeight, mat, true);
            } else {
                transformed = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), mat, true);
            }

            if (song.fitToWidth) {
                PdfLibrary.applyColorFilter(transformed, transformed.getWidth(), transformed.getHeight(), song.columnCount);
            }

            // Any exception or out-of-memory error is swallowed, and the method returns null.
            return transformed;
        } catch (Exception | OutOfMemoryError ex) {

        }

        return null;
    }

    @Override
    public Bitmap renderPdfPage(Song song, PdfHandle mgr, int pageIdx, PointF outScale) {
        if (!AppSettings.usesQualityRender()) {
            // The document is looked up on the handle first, then in the cache, then loaded from
            // disk. It is stored back on the handle so the next call finds it directly.
            Document document = mgr.getDocument();
            if (document == null) {
                document = documentCache.get(mgr);
                if (document == null) {
                    document = loadDocument(mgr, mgr.getPath());
                    if (document == null) {
                        return null;
                    }
                }
                mgr.setDocument(document);
            }
        } else {
            PdfRenderHandle handle = mgr.getRenderDocument();
            if (handle == null) {
                handle = renderDocCache.get(mgr);
                if (handle == null) {
                    handle = loadRenderDocument(mgr, mgr.getPath());
                    if (handle == null) {
                        return null;
                    }
                }

                mgr.setRenderDocument(handle);
            }
        }

        try {
            PageSettings pageData = song.getPage(pageIdx);
            PointF pageSize = layoutCalculator.getPageSize(pageData,
                    screenSize.x,
                    screenSize.y,
                    AppSettings.usesQualityRender());

            if (pageSize == null) {
                return null;
            }

            this.applyCrop(song, pageIdx, pageSize);

            outScale.x = zoomX;
            outScale.y = zoomY;

            // The crop origin in zoomed pixels acts as the offset into the page, so the bitmap
            // holds only the crop area.
            int leftPos = (int)cropRect.left;
            int topPos = (int)cropRect.top;
            int cWidth = (int)cropRect.width();
            int cHeight = (int)cropRect.height();

            Bitmap bitmap = Bitmap.createBitmap(cWidth,
                    cHeight, Bitmap.Config.ARGB_8888);

            boolean rendered;
            if (!AppSettings.usesQualityRender()) {
                rendered = PdfLibrary.renderPage(bitmap, mgr,
                        mgr.getPageRotation(pageData.x),
                        zoomX,
                        zoomY,
                        pageData.rotation,
                        leftPos,
                        topPos,
                        (int)(zoomY*pageSize.y));

                // The colour filter below runs only if the document is still open after rendering.
                // The bitmap is returned either way.
                rendered &= mgr.isDocumentOpen();
            } else {
                // Night mode is switched off for this render and restored in the finally block, so
                // a throwing render cannot leave it disabled.
                if (ScoreSettings.nightMode) {
                    PdfRenderLibrary.setNightModeEnabled(false);
                }

                try {
                    rendered = PdfRenderLibrary.renderPage(bitmap, mgr,
                            mgr.getPageRotation(pageData.x),
                            zoomX,
                            zoomY,
                            pageData.rotation,
                            leftPos,
                            topPos,
                            cWidth,
                            cHeight,
                            false);
                } finally {
                    if (ScoreSettings.nightMode) {
                        PdfRenderLibrary.setNightModeEnabled(true);
                    }
                }
            }

            if (rendered && song.fitToWidth) {
                PdfLibrary.applyColorFilter(bitmap, bitmap.getWidth(), bitmap.getHeight(), song.columnCount);
            }

            // Any caught error, including native-library load failures, ends in a null return.
            return bitmap;
        } catch (Exception | OutOfMemoryError | ExceptionInInitializerError | UnsatisfiedLinkError ex) {

        }

        return null;
    }

    /**
     * Draws text or ChordPro content onto a white bitmap of bitmapSize, scaled by the crop zoom,
     * then applies the page rotation. Returns null when the context is gone, layout fails or
     * memory runs out.
     */
    public Bitmap renderWithCanvas(Song song, PdfHandle mgr, int pageIdx, PointF outScale) {
        PageSettings pageData = song.getPage(pageIdx);
        PointF pageSize = layoutCalculator.getPageSize(pageData,
                screenSize.x,
                screenSize.y,
                AppSettings.usesQualityRender());

        if (pageSize == null) {
            return null;
        }

        this.applyCrop(song, pageIdx, pageSize);

        outScale.x = zoomX;
        outScale.y = zoomY;

        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(bitmapSize.x,
                    bitmapSize.y, Bitmap.Config.ARGB_8888);
        } catch(OutOfMemoryError e) {
            return null;
        }

        Canvas canvas = new Canvas(bitmap);

        //it means that we are using a text or chordpro file and we need to find the rendering dims
        TextPageLoader renderer = canvasRenderers.get(mgr);
        if (renderer == null) {
            Context ctx = contextRef.get();
            if (ctx == null) {
                return null;
            }

            if (mgr.isChordProFile()) {
                // ChordPro handles get a ChordProDocument; every other handle gets a plain
                // TextPageLoader.
                renderer = new ChordProDocument(ctx);
            } else {
                renderer = new TextPageLoader(ctx);
            }

            boolean success = false;
            try {
                // Layout uses the unzoomed page size; scaling to output pixels happens on the
                // canvas.
                success = renderer.layoutDocument(mgr,
                        (int)pageSize.x, (int)pageSize.y);
            } catch (Exception ex) {
                return null;
            }

            if (!success) {
                return null;
            }

            canvasRenderers.put(mgr, renderer);
        }

        // The canvas is filled white before scaling so the whole bitmap has a background, and the
        // layout then draws in page units.
        canvas.drawRGB(255, 255, 255);
        canvas.scale(zoomX, zoomY);
        renderer.drawPage(canvas, mgr.getPageRotation(pageData.x));

        if (pageData.rotation != 0) {
            // The rotation makes a new bitmap turned about its centre; for 90 or 270 its width and
            // height are swapped.
            Matrix mat = new Matrix();
            mat.postRotate(pageData.rotation,
                    bitmap.getWidth()/2, bitmap.getHeight()/2);
            try {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), mat, true);
            } catch(OutOfMemoryError e) {
                return null;
            }
        }

        return bitmap;
    }

    @Override
    public Bitmap renderPage(Song song, PdfHandle mgr, int pageIdx, PointF outScale) {
        // Text and ChordPro handles take the canvas path; all other handles use the base dispatch,
        // which calls the overrides in this class.
        if (mgr.isTextFile() || mgr.isChordProFile()) {
            return renderWithCanvas(song, mgr, pageIdx, outScale);
        }

        return super.renderPage(song, mgr, pageIdx, outScale);
    }
}
