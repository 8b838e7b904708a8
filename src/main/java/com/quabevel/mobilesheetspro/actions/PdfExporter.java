/*
 * Prints a list of songs through the Android print framework. The constructor loads and copies
 * each song and totals its pages. When printing is supported and quality rendering is on, it
 * recounts pages, laying out locked text or ChordPro songs at the screen size, and fills lookup
 * tables that give each output page its song, file, index and position in the song. It then
 * optionally initializes the PDF libraries and hands a PrintAdapter to the PrintManager; otherwise
 * a PrintPdfTask runs instead. PrintPageRenderer turns pages into bitmaps scaled to the target
 * size and DPI, and PrintAdapter passes layout and writing to tasks and removes its cache files at
 * the end.
 */
package com.quabevel.mobilesheetspro.actions;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.SparseBooleanArray;
import android.view.WindowManager;

import com.radaee.pdf.Document;
import com.quabevel.mobilesheetspro.chordpro.ChordProDocument;
import com.quabevel.mobilesheetspro.chordpro.TextPageLoader;
import com.quabevel.mobilesheetspro.common.PdfLibrary;
import com.quabevel.mobilesheetspro.common.PdfRenderHandle;
import com.quabevel.mobilesheetspro.common.PdfRenderLibrary;
import com.quabevel.mobilesheetspro.core.AnnotationCache;
import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.render.SongPageRenderer;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.storage.DeviceCapabilities;
import com.quabevel.mobilesheetspro.storage.IntList;
import com.quabevel.mobilesheetspro.storage.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class PdfExporter {
    Activity activity;
    SongDatabase songDatabase;
    ArrayList<Song> songs;
    String printJobName;
    String documentPath;
    AnnotationCache annotationCache;

    /**
     * Starts as the sum of each caller song's stored totalPages; on the quality path it is
     * recomputed from real file page counts and sizes the lookup tables.
     */
    int totalPages = 0;

    /**
     * Set only when quality rendering applies and some song has a locked song; only then is the
     * display size read for text layout.
     */
    boolean needsScreenSize = false;
    float density;

    /**
     * Margins handed to every text page loader; as an empty Rect it gives zero margins unless a
     * caller fills it.
     */
    Rect pageBounds = new Rect();

    // lookup tables indexed by output page
    Song[] songForPage;
    /**
     * pdfForPage and the other tables are sized to totalPages and filled together, one slot per
     * output page.
     */
    PdfHandle[] pdfForPage;
    /**
     * For text and ChordPro files this is the page number within the file; for other files it is
     * the value getPageRotation returns for that page.
     */
    int[] pageIndexes;
    /**
     * Position of the page within its song, counted across all of the song's files, e.g. files of
     * 2 and 3 pages give positions 0 to 4.
     */
    int[] songPageIndexes;

    public PdfExporter(Activity a, SongDatabase songDatabase, ArrayList<Song> songs, String tempFilename, AnnotationCache annotationCache, boolean needToInitLibraries) {
        this.activity = a;
        // Without an activity every other field stays unset and nothing is printed.
        if(this.activity == null) return;

        this.songDatabase = songDatabase;
        // Filled with copies made after loading; every later loop in the constructor walks this
        // list, not the caller's.
        this.songs = new ArrayList<Song>(songs.size());

        printJobName = tempFilename;
        this.annotationCache = annotationCache;

        density = activity.getResources().getDisplayMetrics().density;

        boolean usesQualityRender = DeviceCapabilities.supportsPrinting() && AppSettings.usesQualityRender();

        for(Song s : songs) {
            // Locked songs are not reloaded from the database before copying.
            if (!s.locked) songDatabase.loadSongData(s);

            Song copySong = new Song();
            copySong.copyFrom(s);
            if (usesQualityRender && s.hasLockedSong()) {
                needsScreenSize = true;
            }

            this.songs.add(copySong);

            // Uses the caller's song count; the quality path discards this total and counts again.
            totalPages += s.totalPages;
        }

        if(usesQualityRender) {
            int fixedWidth = 0;
            int fixedHeight = 0;
            // The layout calls below only run for songs with a locked song, which is exactly when
            // this flag is set, so the zero defaults are never used for layout.
            if (needsScreenSize) {
                WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) {
                    Point size = new Point();
                    wm.getDefaultDisplay().getSize(size);
                    fixedWidth = size.x;
                    fixedHeight = size.y;
                } else {
                    Point p = ViewUtils.getScreenSize(activity, true);
                    fixedWidth = p.x;
                    fixedHeight = p.y;
                }
            }

            // count the expected number of pages
            totalPages = 0;
            IntList pageCounts = new IntList();
            for (Song s : this.songs) {
                if (s.hasLockedSong()) {
                    TextPageLoader loader;
                    // The song's first file decides the loader: ChordPro files get a
                    // ChordProDocument, anything else a plain TextPageLoader.
                    if (s.songs.get(0).isChordProFile()) {
                        loader = new ChordProDocument(this.activity);
                    } else {
                        loader = new TextPageLoader(this.activity);
                    }
                    loader.layoutDocument(s.songs.get(0), fixedWidth, fixedHeight);
                    int walkesPages = loader.getPageCount();
                    // Pending pages from the first file are added until the counts match, e.g. 2
                    // stored pages and 4 laid-out pages add two pages.
                    if (s.totalPages < walkesPages) {
                        while (s.totalPages < walkesPages) {
                            s.addPendingPage(s.songs.get(0));
                        }
                    } else if (s.totalPages > walkesPages) {
                        // limit the page range so it does not go out of bounds
                        s.songs.get(0).setPdfPath("1-" + walkesPages);
                    }
                    // In every branch the copy's count ends equal to the layout count, and one
                    // entry is recorded for the whole song.
                    s.totalPages = walkesPages;
                    totalPages += walkesPages;
                    pageCounts.add(walkesPages);
                } else {
                    // Other songs contribute one count per file, read from the file itself rather
                    // than the stored total.
                    for (PdfHandle pdf : s.songs) {
                        int pageCount = pdf.getPageCount();
                        totalPages += pageCount;
                        pageCounts.add(pageCount);
                    }
                }
            }

            // The tables are filled in the same song and file order that the counts were recorded
            // in.
            songForPage = new Song[totalPages];
            pdfForPage = new PdfHandle[totalPages];
            pageIndexes = new int[totalPages];
            songPageIndexes = new int[totalPages];

            int pdfCounter = 0;
            int pageCounter = 0;
            for (Song s : this.songs) {
                int sPageCounter = 0;
                for (PdfHandle pdf : s.songs) {
                    // pdfCounter reads pageCounts sequentially, one entry per file visited, in
                    // that same order.
                    int pdfPages = pageCounts.get(pdfCounter++);
                    for (int i = 0; i < pdfPages; ++i) {
                        pageIndexes[pageCounter] = pdf.isTextFile() || pdf.isChordProFile() ? i : pdf.getPageRotation(i);
                        songPageIndexes[pageCounter] = sPageCounter;
                        songForPage[pageCounter] = s;
                        pdfForPage[pageCounter++] = pdf;
                        ++sPageCounter;
                    }
                }
            }

            // Setup failures in the render library are swallowed; printing still proceeds, and
            // pages that cannot render come back as null.
            if (needToInitLibraries) {
                if (PdfRenderLibrary.available) {
                    try {
                        PdfRenderLibrary.initialize();
                    } catch (Exception ignore) {
                    } catch (ExceptionInInitializerError ignore) {
                    } catch (UnsatisfiedLinkError ignore) {
                    }
                }

                PdfLibrary.initialize();
            }
            printDocument();
        } else {
            // On this path the lookup tables stay null and the print is left to PrintPdfTask.
            startPrintTask();
        }
    }

    void startPrintTask() {
        PrintPdfTask exportTask = new PrintPdfTask(this);
        exportTask.execute();
    }

    /**
     * Renders song pages to bitmaps for printing. Every render method first calls applyPageBounds,
     * which sets the zoom, bitmap size and crop bounds for that page, and reports the zoom back
     * through the zoom argument.
     */
    class PrintPageRenderer extends SongPageRenderer {
        Point bitmapSize;
        /**
         * PDF units are 1/72 inch, so the default 300 DPI gives a scale of 300/72, about 4.17
         * pixels per unit.
         */
        float dpiX = 300f;
        float dpiY = 300f;
        float scaleX = dpiX / 72f;
        float scaleY = dpiY / 72f;

        float targetWidth;
        float targetHeight;
        RectF cropBounds = new RectF();

        /**
         * One laid-out loader per text or ChordPro file, reused for its later pages; a file whose
         * layout fails is not stored and is laid out again on its next page.
         */
        HashMap<PdfHandle, TextPageLoader> textPageLoaders = new HashMap<PdfHandle, TextPageLoader>();

        public PrintPageRenderer(Context ctx) {
            super(ctx);
        }

        @Override
        public synchronized Bitmap renderPdfPage(Song s, PdfHandle pdf, int pageIndex, PointF zoom) {
            // The document is taken from the handle, then the cache, then loaded from the path,
            // and set on the handle for later pages; a file that fails to load yields no bitmap.
            if(!AppSettings.usesQualityRender()) {
                Document doc = pdf.getDocument();
                if(doc == null) {
                    doc = documentCache.get(pdf);
                    if(doc == null) {
                        doc = loadDocument(pdf, pdf.getPath());
                        if(doc == null) return null;

                    }
                    pdf.setDocument(doc);
                }
            } else {
                PdfRenderHandle doc = pdf.getRenderDocument();
                if(doc == null) {
                    doc = renderDocCache.get(pdf);
                    if(doc == null) {
                        doc = loadRenderDocument(pdf, pdf.getPath());
                        if(doc == null) return null;
                    }

                    pdf.setRenderDocument(doc);
                }
            }

            try {
                PageSettings ps = s.getPage(pageIndex);

                // This path sizes the page from screenSize, while text and blank pages use
                // initialScreenSize.
                PointF pageBounds = layoutCalculator.getPageSize(ps, screenSize.x, screenSize.y, AppSettings.usesQualityRender());
                applyPageBounds(s, pageIndex, pageBounds);
                zoom.x = zoomX;
                zoom.y = zoomY;

                // The bitmap covers only the crop area in zoomed pixels, and the crop's top-left
                // corner is passed as the render offset.
                int w = (int) cropBounds.width();
                int h = (int) cropBounds.height();
                Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                int offsetX = (int) cropBounds.left;
                int offsetY = (int) cropBounds.top;
                boolean usePreRotated = false;

                if (!AppSettings.usesQualityRender()) {
                    int pageRotation = pdf.getPageRotation(ps.x);
                    usePreRotated = PdfLibrary.renderPage(b, pdf, pageRotation, zoomX, zoomY, ps.rotation, offsetX, offsetY, (int) (pageBounds.y * zoomY));
                    // The pre-rotated result only counts if the document is still open after
                    // rendering.
                    usePreRotated &= pdf.isDocumentOpen();
                } else {
                    int pageRotation = pdf.getPageRotation(ps.x);
                    usePreRotated = PdfRenderLibrary.renderPage(b, pdf, pageRotation, zoomX, zoomY, ps.rotation, offsetX, offsetY, w, h, false);
                }

                // Fit-to-width processing with the song's column count runs only after a
                // pre-rotated render.
                if (usePreRotated && s.fitToWidth) {
                    PdfLibrary.processBitmap(b, b.getWidth(), b.getHeight(), s.columnCount);
                }

                return b;
            } catch (Exception ignored) {
            } catch (OutOfMemoryError ignored) {
            } catch (ExceptionInInitializerError ignored) {
            } catch (UnsatisfiedLinkError ignored) {
            }

            return null;
        }

        /**
         * Draws a text or ChordPro page on white at the computed zoom, then rotates the bitmap if
         * the page has its own rotation.
         */
        public synchronized Bitmap renderTextPage(Song s, PdfHandle pdf, int pageIndex, PointF zoom) {
            PageSettings ps = s.getPage(pageIndex);
            PointF pageBounds = layoutCalculator.getPageSize(ps, initialScreenSize.x, initialScreenSize.y, AppSettings.usesQualityRender());
            applyPageBounds(s, pageIndex, pageBounds);
            zoom.x = zoomX;
            zoom.y = zoomY;

            Bitmap b;
            try {
                // Sized from bitmapSize, which applyPageBounds has just set; cropBounds is not
                // used on this path.
                b = Bitmap.createBitmap(bitmapSize.x, bitmapSize.y, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                return null;
            }

            Canvas c = new Canvas(b);

            TextPageLoader loader = textPageLoaders.get(pdf);
            if (loader == null) {
                if (pdf.isChordProFile()) {
                    loader = new ChordProDocument(activity);
                } else {
                    loader = new TextPageLoader(activity);
                }
                // Margins come from the exporter's pageBounds field, not the local page size
                // computed above.
                loader.setMargins(PdfExporter.this.pageBounds.left, PdfExporter.this.pageBounds.top, PdfExporter.this.pageBounds.right, PdfExporter.this.pageBounds.bottom);
                boolean success = false;
                try {
                    // An exception during layout is treated the same as a failed layout.
                    success = loader.layoutDocument(pdf, initialScreenSize.x, initialScreenSize.y);
                } catch (Exception e) {
                }
                if (!success) {
                    return null;
                }
                textPageLoaders.put(pdf, loader);
            }

            c.drawRGB(255, 255, 255);
            c.scale(zoomX, zoomY);
            loader.drawPage(c, pdf.getPageRotation(ps.x));

            if (ps.rotation != 0) {
                Matrix m = new Matrix();
                // Rotation is about the bitmap centre; createBitmap with this matrix returns a new
                // bitmap sized to the rotated content.
                m.postRotate(ps.rotation, b.getWidth() / 2f, b.getHeight() / 2f);

                try {
                    b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
                } catch (OutOfMemoryError err) {
                    return null;
                }
            }

            return b;
        }

        public void setTargetHeight(float targetHeight) {
            this.targetHeight = targetHeight;
        }


        public void setTargetWidth(float targetWidth) {
            this.targetWidth = targetWidth;
        }

        /**
         * Both scales follow the DPI, e.g. 600 DPI gives 600/72, about 8.33.
         */
        public void setDpi(float xdpi, float ydpi) {
            dpiX = xdpi;
            dpiY = ydpi;

            scaleX = dpiX / 72f;
            scaleY = dpiY / 72f;
        }

        /**
         * Computes zoomX, zoomY, bitmapSize and cropBounds for one page. A flagged crop is rotated
         * first, then clamped into the page, and ps.crop is changed in place so the fixes persist
         * on the page settings.
         */
        protected void applyPageBounds(Song song, int sourcePageIndex, PointF pageBounds) {
            float pageWidth = pageBounds.x;
            float pageHeight = pageBounds.y;

            PageSettings ps = song.getPage(sourcePageIndex);
            boolean hasCrop = ps.pdf.isLoaded() && ps.hasCrop();

            if(hasCrop) {
                if(ps.cropNeedsUpdate) {
                    // A pending crop rotation is applied once and reset to 0 so a later call does
                    // not rotate it again.
                    ps.crop = ViewUtils.rotateRect(ps.crop, (int)pageWidth, (int)pageHeight, ps.cropRotation, true);
                    ps.cropRotation = 0;
                }

                // ensure the rect is valid
                if(ps.crop.left < 0 || ps.crop.left > ps.crop.right || ps.crop.left > pageBounds.x) {
                    // Any edge that falls outside the page or past its opposite edge is reset to
                    // the page edge, e.g. a left of 700 on a 600-wide page becomes 0.
                    ps.crop.left = 0;
                }
                if(ps.crop.right < 0 || ps.crop.right > pageBounds.x || ps.crop.right < ps.crop.left) {
                    ps.crop.right = (int)pageBounds.x;
                }
                if(ps.crop.top < 0 || ps.crop.top > ps.crop.bottom || ps.crop.top > pageBounds.y) {
                    ps.crop.top = 0;
                }
                if(ps.crop.bottom < 0 || ps.crop.bottom > pageBounds.y || ps.crop.bottom < ps.crop.top) {
                    ps.crop.bottom = (int)pageBounds.y;
                }

                // Crop edges are inclusive, hence the +1: left 10 and right 109 give a width of
                // 100, capped at the page size.
                pageWidth = ps.crop.width()+1;
                pageHeight = ps.crop.height()+1;

                if(pageWidth > pageBounds.x) pageWidth = pageBounds.x;
                if(pageHeight > pageBounds.y) pageHeight = pageBounds.y;
            }

            // adjusted by dpi change
            zoomX = Math.min((targetWidth/pageWidth)*scaleX, (targetHeight/pageHeight)*scaleY);
            // Zoom is uniform, and the smaller fit ratio wins: a 612x792 target at 300 DPI on a
            // 600x800 page gives min(1.02, 0.99) times 4.17, about 4.125 on both axes.
            zoomY = zoomX;

            // now set the actual destination bounds
            bitmapSize = new Point((int)(zoomX*pageWidth), (int)(zoomY*pageHeight));
            // Cropped pages map the crop edges through the zoom and trim them so their integer
            // size never exceeds bitmapSize; uncropped pages use the whole bitmap.
            if(hasCrop) {
                cropBounds.left = zoomX*ps.crop.left;
                cropBounds.right = zoomX*ps.crop.right;
                cropBounds.top = zoomY*ps.crop.top;
                cropBounds.bottom = zoomY*ps.crop.bottom;

                if((int)cropBounds.width() > bitmapSize.x) {
                    cropBounds.right = cropBounds.left+bitmapSize.x;
                }
                if((int)cropBounds.height() > bitmapSize.y) {
                    cropBounds.bottom = cropBounds.top+bitmapSize.y;
                }
            } else {
                cropBounds.left = 0;
                cropBounds.right = bitmapSize.x;
                cropBounds.top = 0;
                cropBounds.bottom = bitmapSize.y;
            }
        }

        /**
         * Returns a white page of the same size a rendered page would have; RGB_565 has no alpha
         * channel, so the page is opaque.
         */
        @Override
        public Bitmap createBlankPage(Song song, int pageIndex, PointF zoom) {
            try {
                PageSettings ps = song.getPage(pageIndex);
                PointF pageBounds = layoutCalculator.getPageSize(ps, initialScreenSize.x, initialScreenSize.y, AppSettings.usesQualityRender());
                applyPageBounds(song, pageIndex, pageBounds);
                zoom.x = zoomX;
                zoom.y = zoomY;

                // nothing to draw, just return a blank white bitmap
                Bitmap bitmap = Bitmap.createBitmap(bitmapSize.x, bitmapSize.y, Bitmap.Config.RGB_565);
                bitmap.eraseColor(Color.WHITE);
                return bitmap;
            } catch (Exception ignored) {
            } catch (OutOfMemoryError e) {
            }

            return null;
        }

        /**
         * Decodes an image file, downsampling by powers of two when the zoom is small and scaling
         * the rest through a matrix. It then applies rotation, crop and optional fit-to-width
         * processing.
         */
        @SuppressLint("InlinedApi")
        @Override
        public Bitmap renderImage(Song s, PdfHandle pdf, int pageIndex, PointF zoom) {
            String fileName = pdf.getFilePath();
            // A bare file name with source type 0 is resolved against the app's private files
            // directory.
            if(pdf.getSourceType() == 0 && !fileName.contains("/")) {
                Context ctx = contextRef.get();
                if (ctx == null) return null;

                fileName = ctx.getFileStreamPath(fileName).getAbsolutePath();
            }

            File imgFile = pdf.getFile();
            if (!imgFile.exists()) {
                return null;
            }

            PageSettings ps = s.getPage(pageIndex);
            PointF pageBounds = layoutCalculator.getPageSize(ps, screenSize.x, screenSize.y, AppSettings.usesQualityRender());
            applyPageBounds(s, pageIndex, pageBounds);
            zoom.x = zoomX;
            zoom.y = zoomY;

            if (pageBounds == null) {
                return null;
            }

            Matrix m = new Matrix();

            float zoomXDecode = zoomX;
            float zoomYDecode = zoomY;
            int inSampleSize = 1;

            // Each pass while both zooms are below the threshold doubles the sample size and the
            // remaining matrix scale, e.g. a zoom of 0.2 gives a sample size of 4 and a decode
            // scale of 0.8.
            for (float i = 0.5f; i > zoomX && i > zoomY; i /= 2) {
                inSampleSize *= 2;
                zoomXDecode *= 2;
                zoomYDecode *= 2;
            }

            BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
            factoryOptions.inSampleSize = inSampleSize;
            factoryOptions.inJustDecodeBounds = false;
            factoryOptions.inDither = false;
            factoryOptions.inScaled = false;

            if (s.fitToWidth || ScoreSettings.nightMode) {
                factoryOptions.inMutable = true;
            }

            factoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            factoryOptions.inPreferQualityOverSpeed = true;

            try {
                Bitmap b = BitmapFactory.decodeFile(fileName, factoryOptions);
                if (b == null) {
                    return null;
                }
                m.postScale(zoomXDecode, zoomYDecode);

                if (ps.rotation != 0) {
                    m.postRotate(ps.rotation, b.getWidth() / 2, b.getHeight() / 2);
                }

                if (ps.hasCrop()) {
                    // Crop values are in full-size image pixels, so they are divided by the sample
                    // size to match the decoded bitmap.
                    int cropX = ps.crop.left / inSampleSize;
                    int cropY = ps.crop.top / inSampleSize;
                    int cropWidth = (ps.crop.width() + 1) / inSampleSize;
                    int cropHeight = (ps.crop.height() + 1) / inSampleSize;

                    if (ps.rotation != 0) {
                        Rect targetCrop = new Rect();
                        // With a page rotation, the crop is rotated back by the negative angle
                        // within the target size before it is scaled down.
                        ViewUtils.rotateRectInto(ps.crop, targetCrop, (int)targetWidth, (int)targetHeight, -ps.rotation, true);

                        cropX = targetCrop.left / inSampleSize;
                        cropY = targetCrop.top / inSampleSize;
                        cropWidth = (targetCrop.width() + 1) / inSampleSize;
                        cropHeight = (targetCrop.height() + 1) / inSampleSize;
                    }

                    int bitmapWidth = b.getWidth();
                    int bitmapHeight = b.getHeight();
                    // A crop origin past the bitmap edge is clamped to the last pixel with size 1.
                    // The width and height are capped so the crop stays inside the bitmap.
                    if (cropX >= bitmapWidth) {
                        cropX = bitmapWidth - 1;
                        cropWidth = 1;
                    }
                    if (cropY >= bitmapHeight) {
                        cropY = bitmapHeight - 1;
                        cropHeight = 1;
                    }

                    Bitmap newImage = Bitmap.createBitmap(b, cropX, cropY,
                            cropWidth > bitmapWidth - cropX ? bitmapWidth - cropX : cropWidth,
                            cropHeight > bitmapHeight - cropY ? bitmapHeight - cropY : cropHeight, m, true);
                    b = newImage;
                } else {
                    b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
                }

                if (s.fitToWidth) {
                    PdfLibrary.processBitmap(b, b.getWidth(), b.getHeight(), s.columnCount);
                }

                return b;
            } catch (Exception ignored) {
            } catch (OutOfMemoryError ignored) {
            }

            return null;
        }

        /**
         * Text and ChordPro files go to renderTextPage; every other file type uses the base
         * renderer's dispatch.
         */
        @Override
        public Bitmap renderPage(Song song, PdfHandle pdf, int pageIndex, PointF zoom) {
            Bitmap b;
            if (pdf.isTextFile() || pdf.isChordProFile()) {
                b = renderTextPage(song, pdf, pageIndex, zoom);
            } else {
                b = super.renderPage(song, pdf, pageIndex, zoom);
            }
            return b;
        }
    }

    /**
     * Adapter given to the PrintManager. onLayout and onWrite each start a task that receives this
     * adapter and the framework's callback, and onFinish releases the renderer's documents and
     * deletes the cache files.
     */
    class PrintAdapter extends PrintDocumentAdapter {
        File outputFile;
        File dataFile;
        Document document;

        boolean layoutDone = false;
        boolean writeDone = false;

        boolean renderReady;
        boolean layoutReady;
        int layoutWidth;
        int layoutHeight;

        Rect printArea;
        SparseBooleanArray writtenPages = new SparseBooleanArray();

        int pageCounter = 0;
        boolean rendering = false;
        boolean layingOut, preview, monochrome, dirty;
        PrintPageRenderer renderer;
        final PdfExporter exporter = PdfExporter.this;

        public PrintAdapter(Activity a) {
            this.renderer = new PrintPageRenderer(a);
        }

        @Override
        public void onFinish() {
            // The renderer's documents are closed before the output and data files are deleted.
            if (renderer != null) {
                renderer.closeAll();
            }

            if (outputFile != null) {
                outputFile.delete();
            }

            if (dataFile != null) {
                dataFile.delete();
            }
        }

        @TargetApi(19)
        @Override
        public void onLayout(PrintAttributes oldAttributes,
                             PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal,
                             LayoutResultCallback callback,
                             Bundle metadata) {
            PrintLayoutTask task = new PrintLayoutTask(this, cancellationSignal, newAttributes, metadata, callback);
            task.execute();
        }

        @Override
        public void onWrite(final PageRange[] pages,
                            final ParcelFileDescriptor destination,
                            final CancellationSignal cancellationSignal,
                            final WriteResultCallback callback) {
            PdfPrintTask writeTask = new PdfPrintTask(this, cancellationSignal, pages, callback, destination);
            writeTask.execute();
        }

        /**
         * An already open document is handled first: its data file is always deleted, and its
         * output file too when createNew is set. createNew also clears writtenPages and resets
         * pageCounter so writing starts from the first page.
         */
        protected void openDocument(boolean createNew) {
            if (document != null) {
                document.a();
                if (createNew) {
                    outputFile.delete();
                }
                dataFile.delete();
            }

            document = new Document();
            File cacheDir = FileUtils.getCacheDirectory(activity);
            outputFile = new File(cacheDir.getAbsolutePath(), printJobName);
            documentPath = outputFile.getAbsolutePath();
            if (createNew) {
                document.a(documentPath);
                writtenPages.clear();
                pageCounter = 0;
            } else {
                document.a(documentPath, "");
            }

            // create a data file for the document
            String dataFilePath = cacheDir.getAbsolutePath() + "_" + printJobName + ".dat";
            // The path is the cache directory path plus "_", the job name and ".dat", so the file
            // sits beside the cache directory rather than inside it; any stale copy is removed
            // first.
            dataFile = new File(dataFilePath);
            dataFile.delete();

            document.b(dataFilePath);
        }
    }

    @TargetApi(19)
    void printDocument() {
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        // With no print service, nothing is printed and no message is shown.
        if(printManager == null) return;

        PrintDocumentAdapter printAdapter = new PrintAdapter(activity);
        // Passing null attributes leaves the print settings at the system defaults.
        printManager.print(printJobName, printAdapter, null);
    }
}
