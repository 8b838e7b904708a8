/*
 * Turns a song page into a bitmap, fitted so it does not exceed the view size. renderPage sends
 * PDF, image and locked-source handles to their own render methods. Each of these sets the shared
 * zoomX and zoomY and copies them into the caller's outScale. PDFs use one of two native backends,
 * chosen by AppSettings.usesQualityRender, and each backend has its own cache of open documents
 * keyed by handle. A loaded document is also stored on the handle. When the backend reports -2,
 * one cached document is released and the open is tried once more. The synchronized methods
 * serialize use of those caches.
 */
package com.quabevel.mobilesheetspro.render;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.WindowManager;

import com.radaee.pdf.Document;
import com.quabevel.mobilesheetspro.common.PdfLibrary;
import com.quabevel.mobilesheetspro.common.PdfRenderHandle;
import com.quabevel.mobilesheetspro.common.PdfRenderLibrary;
import com.quabevel.mobilesheetspro.core.DocumentLoader;
import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.storage.ViewUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class SongPageRenderer {
    /**
     * Documents for the default backend; only used while quality rendering is off.
     */
    protected HashMap<PdfHandle, Document> documentCache = new HashMap<>();
    /**
     * Render handles for the quality backend; only used while quality rendering is on.
     */
    protected HashMap<PdfHandle, PdfRenderHandle> renderDocCache = new HashMap<>();
    /**
     * After construction this holds the view size, not the display size, and it is what page sizes
     * are computed against.
     */
    protected Point screenSize = new Point();
    /**
     * Keeps the display size as first measured (or the fallback size), since screenSize is
     * overwritten at the end of the constructor.
     */
    protected Point initialScreenSize = new Point();
    protected DocumentLoader layoutCalculator;
    protected int viewWidth;
    protected int viewHeight;

    /**
     * Held weakly, so every method that needs a context checks for null and gives up if it has
     * been cleared.
     */
    protected WeakReference<Context> contextRef;

    /**
     * Shared render state written by computeZoom or applyCrop on each render; concurrent renders
     * on one instance overwrite each other's values.
     */
    protected float zoomX;
    protected float zoomY;

    public SongPageRenderer(Context context) {
        contextRef = new WeakReference<>(context);
        layoutCalculator = new DocumentLoader(context);
        // When a WindowManager is available, the display size sets the view size. Otherwise the
        // size comes from ViewUtils, and the initial size records it too.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getSize(screenSize);
            initialScreenSize.x = screenSize.x;
            initialScreenSize.y = screenSize.y;

            // In landscape, the view width is taken from realSize.y. The height is screenSize.x
            // minus the gap between realSize.y and screenSize.y.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Point realSize = ViewUtils.getScreenSize(context, false);
                int navBarH = realSize.y - screenSize.y;
                viewWidth = realSize.y;
                viewHeight = screenSize.x - navBarH;
            } else {
                viewWidth = screenSize.x;
                viewHeight = screenSize.y;
            }
        } else {
            Point p = ViewUtils.getScreenSize(context, true);
            viewWidth = p.x;
            viewHeight = p.y;
            initialScreenSize.x = viewWidth;
            initialScreenSize.y = viewHeight;
        }

        // From here on, screenSize holds the view dimensions.
        screenSize.x = viewWidth;
        screenSize.y = viewHeight;
    }

    /**
     * Closes and clears only the cache of the backend currently selected; the other backend's map
     * is left as it is.
     */
    public synchronized void closeAll() {
        if (!AppSettings.usesQualityRender()) {
            for (PdfHandle mgr : documentCache.keySet()) {
                if (mgr.isDocumentOpen()) {
                    PdfLibrary.closeDocument(mgr);
                    mgr.closeDocument(true);
                }
            }

            documentCache.clear();
        } else {
            for (PdfHandle mgr : renderDocCache.keySet()) {
                if (mgr.isOpen()) {
                    PdfRenderLibrary.closeDocument(mgr);
                    mgr.closeRenderDocument(true);
                }
            }

            renderDocCache.clear();
        }
    }

    public Bitmap renderPage(Song song,
                             PdfHandle mgrInput,
                             int pageIdx,
                             PointF outScales) {
        // The order of checks decides which path a handle takes. PDF comes first, then image, then
        // locked sources, which get a blank white page; anything else gives null.
        if (mgrInput.isPdf()) {
            return renderPdfPage(song, mgrInput, pageIdx, outScales);
        } else if (mgrInput.isImage()) {
            return renderImage(song, mgrInput, pageIdx, outScales);
        } else if (mgrInput.isLockedSource()) {
            return createBlankPage(song, pageIdx, outScales);
        }

        return null;
    }

    /**
     * Renders the whole PDF page at the fit-to-view zoom. A null page size throws inside
     * computeZoom and is caught, which makes the method return null.
     */
    public synchronized Bitmap renderPdfPage(Song song, PdfHandle mgr, int pageIdx, PointF outScale) {
        if (!AppSettings.usesQualityRender()) {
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
                    screenSize.x, screenSize.y, AppSettings.usesQualityRender());

            this.computeZoom(pageData, pageSize);

            outScale.x = zoomX;
            outScale.y = zoomY;

            // The bitmap is the full page at the zoom, so there are no offsets and the height
            // passed equals the bitmap height.
            float cropX = pageSize.x*zoomX;
            float cropY = pageSize.y*zoomY;

            Bitmap bitmap = Bitmap.createBitmap((int)cropX,
                    (int)cropY, Bitmap.Config.ARGB_8888);

            if (!AppSettings.usesQualityRender()) {
                PdfLibrary.renderPage(bitmap,
                        mgr,
                        mgr.getPageRotation(pageData.x),
                        zoomX, zoomY,
                        pageData.rotation,
                        0, 0,
                        (int)cropY);
            } else {
                // Night mode is turned off during the quality render and turned back on in
                // finally, even if the render throws.
                if (ScoreSettings.nightMode) {
                    PdfRenderLibrary.setNightModeEnabled(false);
                }

                try {
                    PdfRenderLibrary.renderPage(bitmap, mgr,
                            mgr.getPageRotation(pageData.x),
                            zoomX, zoomY,
                            pageData.rotation,
                            0, 0,
                            (int)cropX, (int)cropY,
                            false);
                } finally {
                    if (ScoreSettings.nightMode) {
                        PdfRenderLibrary.setNightModeEnabled(true);
                    }
                }
            }

            return bitmap;

        } catch (Exception | OutOfMemoryError | ExceptionInInitializerError | UnsatisfiedLinkError e) {
        }

        return null;
    }

    /**
     * Opens a PDF with the quality backend, or reuses a document the library already has open at
     * the same path. The result is cached under mgr and set on the handle.
     */
    public synchronized PdfRenderHandle loadRenderDocument(PdfHandle mgr,
                                                           String password) {
        String fName = mgr.getFilePath();
        // For storage location 0 a bare file name is relative to the app's internal files directory.
        if (mgr.getSourceType() == 0 && !fName.contains("/")) {
            Context ctx = contextRef.get();
            if (ctx == null) {
                return null;
            }
            fName = ctx.getFileStreamPath(fName).getAbsolutePath();
        }

        File f = new File(fName);
        if (!f.exists()) {
            return null;
        }

        String path = fName;

        PdfRenderHandle doc = PdfRenderLibrary.findOpenDocument(path);
        int successCode = -1;

        try {
            if (doc == null) {
                doc = new PdfRenderHandle();
                successCode = PdfRenderLibrary.openDocument(contextRef.get(),
                        doc, path, true, mgr.passwordInfo, password, false);
            } else {
                // A reused document reports its existing handle value as the success code.
                successCode = doc.handle;
            }
        } catch (Exception | ExceptionInInitializerError | UnsatisfiedLinkError ex) {

        }

        if (successCode < 0) {
            // A document that needs a password marks the handle with render status -4 and returns
            // null, whatever the negative code was.
            if (mgr.passwordInfo.getNeedPassword()) {
                mgr.setRenderStatus(-4);
                return null;
            } else if (successCode == -2) {
                // handle tons of files being opened
                PdfHandle keyToDel = null;
                if (renderDocCache.size() > 0) {
                    for (PdfHandle key : renderDocCache.keySet()) {
                        if (key.getRenderCode() >= 0) {
                            keyToDel = key;
                            break;
                        }
                    }
                }

                if (keyToDel != null) {
                    PdfRenderLibrary.releaseDocument(keyToDel);
                }

                if (keyToDel != null) {
                    renderDocCache.remove(keyToDel);
                }

                successCode = PdfRenderLibrary.openDocument(contextRef.get(), doc, path, true,
                        mgr.passwordInfo, password, false);
                if (successCode < 0) {
                    return null;
                }
            } else {
                return null;
            }
        }

        // Cache it
        renderDocCache.put(mgr, doc);

        //make sure the handle knows about the doc
        mgr.setRenderDocument(doc);

        return doc;
    }

    public synchronized void removeCached(PdfHandle handle) {
        // Only the active backend's map is touched, and the document is removed without being
        // closed.
        if (!AppSettings.usesQualityRender()) {
            documentCache.remove(handle);
        } else {
            renderDocCache.remove(handle);
        }
    }

    /**
     * Gives a white RGB_565 page, sized like a fitted page, for sources whose content cannot be
     * read.
     */
    public Bitmap createBlankPage(Song song, int pageIdx, PointF outScale) {
        try {
            PageSettings pageData = song.getPage(pageIdx);
            PointF pageSize = layoutCalculator.getPageSize(pageData, screenSize.x, screenSize.y,
                    AppSettings.usesQualityRender());

            this.computeZoom(pageData, pageSize);

            outScale.x = zoomX;
            outScale.y = zoomY;

            Bitmap ret = Bitmap.createBitmap((int)(pageSize.x*zoomX),
                    (int)(pageSize.y*zoomY), Bitmap.Config.RGB_565);

            ret.eraseColor(Color.WHITE);

            return ret;
        } catch (Exception | OutOfMemoryError ex) {

        }

        return null;
    }

    /**
     * Shrinks the page to fit within the view but never enlarges it. A 1200x1600 page in a
     * 1080x1800 view gives min(1080/1200, 1600/1600) = 0.9, and a page smaller than the view gives
     * 1.
     */
    protected void computeZoom(PageSettings pageData, PointF pageSize) {
        float widthF = (pageSize.x > viewWidth) ? viewWidth : pageSize.x;
        float heightF = (pageSize.y > viewHeight) ? viewHeight : pageSize.y;

        zoomX = zoomY = Math.min(widthF / pageSize.x, heightF / pageSize.y);
    }

    /**
     * Opens a PDF with the default backend, or reuses a document the library already has open at
     * the same path, then caches it under mgr and sets it on the handle.
     */
    public synchronized Document loadDocument(PdfHandle mgr, String password) {
        boolean loaded = false;
        Document doc = null;
        String fName = mgr.getFilePath();
        Context ctx = contextRef.get();
        if (mgr.getSourceType() == 0 && !fName.contains("/")) {
            if (ctx == null) {
                return null;
            }
            fName = ctx.getFileStreamPath(fName).getAbsolutePath();
        }

        File f = new File(fName);
        if (!f.exists()) {
            return null;
        }

        String path = fName;

        // Now try and load the file into an existing Document
        doc = PdfLibrary.findOpenDocument(path);
        if (doc != null) {
            loaded = true;
        }

        //start a new doc
        if (!loaded) {
            doc = new Document();
            int successCode = -1;
            try {
                // An exception here leaves successCode at -1, so it is reported as status -4
                // below, the same as code -1.
                successCode = PdfLibrary.openDocument(contextRef.get(), doc, path, password, false);
            } catch (Exception | ExceptionInInitializerError | UnsatisfiedLinkError ex) {

            }

            if (successCode < 0) {
                // Code -1 sets document status -4 on the handle and returns null without evicting
                // anything.
                if (successCode == -1) {
                    mgr.setDocumentStatus(-4);
                    return null;
                } else if (successCode == -2) {
                    // handle tons of files being opened
                    PdfHandle keyToDel = null;
                    // The first cached handle that still holds a document, in HashMap iteration
                    // order, is released and removed to make room. The open is then retried once.
                    if (documentCache.size() > 0) {
                        for (PdfHandle key : documentCache.keySet()) {
                            if (key.getDocument() != null) {
                                keyToDel = key;
                                break;
                            }
                        }
                    }

                    if (keyToDel != null) {
                        PdfLibrary.releaseDocument(keyToDel);
                    }

                    if (keyToDel != null) {
                        documentCache.remove(keyToDel);
                    }

                    successCode = PdfLibrary.openDocument(contextRef.get(), doc, path,
                            password, false);
                    if (successCode < 0) {
                        return null;
                    }
                } else {
                    return null;
                }
            }
        }

        // Cache it
        documentCache.put(mgr, doc);

        //make sure the handle knows about the doc
        mgr.setDocument(doc);

        return doc;
    }

    /**
     * Decodes an image at the fit-to-view zoom with power-of-two subsampling, then scales and
     * rotates the result. Returns null for a missing file, an unknown page size, a failed decode
     * or out of memory.
     */
    public Bitmap renderImage(Song song, PdfHandle mgr, int pageIdx, PointF outScale) {
        String filePath = mgr.getFilePath();
        // For storage location 0, a bare file name is resolved under the internal files
        // directory.
        if (mgr.getSourceType() == 0 && !filePath.contains("/")) {
            Context ctx = contextRef.get();
            if (ctx == null) {
                return null;
            }

            filePath = ctx.getFileStreamPath(filePath).getAbsolutePath();
        }

        if (!new File(filePath).exists()) {
            return null;
        }

        PageSettings pageData = song.getPage(pageIdx);
        PointF pageSize = layoutCalculator.getPageSize(pageData, screenSize.x, screenSize.y,
                AppSettings.usesQualityRender());

        if (pageSize == null) {
            return null;
        }

        Matrix mat = new Matrix();
        int scale = 1;
        float temporalScaler = 0.5f;

        this.computeZoom(pageData, pageSize);

        float invZoomX = outScale.x = zoomX;
        float invZoomY = outScale.y = zoomY;

        // use the largest power of two sample size that the zoom still allows
        while ((temporalScaler > zoomX) && (temporalScaler > zoomY)) {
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
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opt.inPreferQualityOverSpeed = true;

        try {
            Bitmap ret = BitmapFactory.decodeFile(filePath, opt);
            if (ret == null) {
                return null;
            }

            mat.postScale(invZoomX, invZoomY);
            if (pageData.rotation != 0) {
                mat.postRotate(pageData.rotation,
                        ret.getWidth() / 2, ret.getHeight() / 2);
            }

            // Only an out-of-memory error is caught here; other exceptions from decoding or
            // transforming reach the caller.
            return Bitmap.createBitmap(ret, 0, 0,
                    ret.getWidth(), ret.getHeight(), mat, true);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
