/*
 * Exports a song's files as PDF or image output, either one output per file or all files appended
 * into one shared document over a session. exportPages is the entry point: it checks that the
 * destination is writable, then hands locked handles to exportSinglePage, PDFs to exportPdfPages
 * and handles of file type 0 to exportImagePages, and can add an outline entry afterwards. All
 * three methods share pdfDocument, pageCounter, tempPdfFile and datFile. openTempDocument sets
 * these fields, and the per-file save blocks or endSession clear them. In single-file mode,
 * initSession must run before any export and endSession must run afterwards. A file that needs no
 * changes is copied as it is instead of being rebuilt.
 */
package com.quabevel.mobilesheetspro.export;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseBooleanArray;

import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.pdf.PageContent;
import com.quabevel.mobilesheetspro.core.AnnotationCache;
import com.quabevel.mobilesheetspro.database.AnnotationLayers;
import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.common.PdfLibrary;
import com.quabevel.mobilesheetspro.chordpro.TextPageLoader;
import com.quabevel.mobilesheetspro.render.CropPageRenderer;
import com.quabevel.mobilesheetspro.settings.StorageSettings;
import com.quabevel.mobilesheetspro.storage.IntList;
import com.quabevel.mobilesheetspro.storage.SafFileUtils;
import com.quabevel.mobilesheetspro.storage.ViewUtils;
import com.quabevel.mobilesheetspro.ui.annotations.AnnotationRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Class handles the actual exporting. Pages of a song's files are either copied out or rendered.
 */
public class PdfExporter {
    /**
     * Starts as a default ExportOptions; setOptions replaces the whole object, so any option read
     * later comes from the last object passed in.
     */
    ExportOptions options;
    /**
     * The context is held weakly, so each method that needs it checks get() for null and fails
     * with false or null instead of rendering.
     */
    WeakReference<Context> contextRef;
    AnnotationCache appCore;
    Document pdfDocument;
    File datFile;
    /**
     * Index of the next page to write in pdfDocument; appendBitmapPage and the PDF copy loop
     * post-increment it, and it is reset to 0 whenever the shared document is dropped.
     */
    int pageCounter;
    /**
     * May be null; every check is written as "cancelSignal != null && isCancelled()", so a null
     * signal means the export is never cancelled.
     */
    Cancellable cancelSignal;
    String filePath;
    File tempPdfFile;
    /**
     * Becomes true only through setDocumentTree; every write then goes through SafFileUtils with
     * documentTree and treeUri instead of plain java.io files.
     */
    boolean useSaf = false;
    androidx.documentfile.provider.DocumentFile documentTree;
    String treeUri;
    /**
     * Kept between calls so that in single-file mode every PDF shares one AnnotationRenderer bound
     * to the shared pdfDocument; in per-file mode exportPdfPages builds a new one for each temp
     * document.
     */
    AnnotationRenderer annotationHelper;

    public PdfExporter(Context context, AnnotationCache appCore) {
        this(context, null, appCore);
    }

    /**
     * Call before exporting when the destination sits under a storage-access tree; the flag it
     * sets changes the writability checks, the copies and the final saves in every export path.
     */
    public void setDocumentTree(androidx.documentfile.provider.DocumentFile documentTree, String treeUri) {
        this.documentTree = documentTree;
        this.treeUri = treeUri;
        useSaf = true;
    }

    /**
     * Polled once per page in the export loops and again before saving, so a cancel takes effect
     * at the next page boundary and suppresses the save.
     */
    public interface Cancellable {
        boolean isCancelled();
    }

    /**
     * pdfDocument starts null, so in single-file mode initSession must open the temp document
     * before exportPages will do any work.
     */
    public PdfExporter(Context context, Cancellable cancelSignal, AnnotationCache appCore) {
        options = new ExportOptions();
        pdfDocument = null;
        pageCounter = 0;
        contextRef = new WeakReference<>(context);
        this.cancelSignal = cancelSignal;
        this.appCore = appCore;
    }

    public void setCancellable(Cancellable cancelSignal) {
        this.cancelSignal = cancelSignal;
    }

    public void setOptions(ExportOptions options) {
        this.options = options;
    }

    /**
     * Opens a fresh output document in the app cache directory, named after the base name of f
     * plus ".pdf". The name is derived from the source, so exporting the same source twice reuses
     * and first deletes the earlier temp file. It returns null if the context is gone or if
     * tmpPdfDoc.a returns a negative value. On success it stores the document in pdfDocument and
     * the paths in tempPdfFile and datFile, which the save code reads later.
     */
    private Document openTempDocument(File f) {
        if(contextRef.get() == null)
            return null;

        Document tmpPdfDoc = new Document();
        File tempDir = FileUtils.getCacheDirectory(contextRef.get());
        String tempName = FileUtils.getBaseName(f.getAbsolutePath(), true);
        String tempPdf =  tempName + ".pdf";
        tempPdfFile = new File(tempDir.getAbsolutePath(), tempPdf);
        // Pages are written to a temp file first
        tempPdfFile.delete();

        if(tmpPdfDoc.a(tempPdfFile.getAbsolutePath()) < 0)
            return null;
        // The sidecar path is built from the cache directory path itself plus "_" and the temp
        // name, and any leftover copy is deleted before it is passed to tmpPdfDoc.b.
        datFile = new File(tempDir.getAbsolutePath() + "_" + tempPdf + ".dat");
        datFile.delete();
        tmpPdfDoc.b(datFile.getAbsolutePath());
        pdfDocument = tmpPdfDoc;
        return tmpPdfDoc;
    }

    /**
     * Stores the destination path for endSession. Only single-file mode opens a temp document
     * here; in per-file mode each export opens its own, so this always returns true.
     */
    public boolean initSession(String filePath) {
        this.filePath = filePath;

        boolean isOk = true;
        if(options.singleFile) {
            File f = new File(filePath);
            isOk = openTempDocument(f) != null;
        }

        return isOk;
    }

    /**
     * Writes out and tears down the combined document opened by initSession. When single-file mode
     * was off or the document never opened, it only resets the shared fields.
     */
    public void endSession() {
        if(options.singleFile && pdfDocument != null)
        {
            File f = new File(filePath);
            // The existing destination is removed first, unless the temp file is the destination
            // itself, because that would remove the data about to be saved.
            if(!tempPdfFile.getPath().equals(filePath)) {
                // Delete the current file and copy in our new file
                if(useSaf) {
                    SafFileUtils.deleteFileFromDocument(f, documentTree, treeUri);
                }
                else {
                    new File(filePath).delete();
                }
            }

            // With SAF, the temp file is copied into the tree only when pdfDocument.f() returns
            // true. Without SAF, the document is handed the final path directly through
            // a(filePath, false).
            if(useSaf) {
                if(pdfDocument.f())
                SafFileUtils.copyDocumentFromFile(contextRef.get(), tempPdfFile,
                        new File(filePath), documentTree, treeUri);
            }
            else {
                pdfDocument.a(filePath, false);
            }
            pdfDocument.a();

            if(!tempPdfFile.getPath().equals(filePath)) {
                // If the temp file isn't the same file we are exporting, delete the temp file
                tempPdfFile.delete();
            }
            datFile.delete();
        }
        // Clears the session state whatever happened above, so a later initSession starts from
        // page 0 with no leftover paths.
        pdfDocument = null;
        pageCounter = 0;
        datFile = null;
        tempPdfFile = null;
    }

    /**
     * Exports one file of a song. mode 0 exports only the song page at startPage; any other value
     * exports every page of pdfHandle. dstPath null means the source file itself is rewritten. In
     * single-file mode the pages are appended to the session document instead of being saved per
     * file.
     */
    public boolean exportPages(Song song, PdfHandle pdfHandle, int mode, int startPage, String dstPath)
    {
        // Single-file mode needs both the temp file from initSession and the session path; without
        // them nothing can be appended.
        if(options.singleFile && (tempPdfFile == null || filePath == null)) {
            return false;
        }

        // When overwriting in place (dstPath null), the source file's directory is checked only
        // for file types other than 0, since type 0 sources become a new PDF under storageDir
        // rather than being rewritten. When dstPath is given, its parent directory is checked.
        if(useSaf) {
            if((dstPath == null && pdfHandle.getFileType() != 0 &&
                    !SafFileUtils.checkDirectoryWritable(pdfHandle.getFile().getParentFile(),
                            null, documentTree, treeUri))
                || dstPath != null && !SafFileUtils.checkDirectoryWritable(
                    new File(dstPath).getParentFile(), null, documentTree, treeUri)) {

                return false;
            }
        }
        else {
            if((dstPath == null && pdfHandle.getFileType() != 0 && !FileUtils.isWritable(pdfHandle.getFile()))
                    || dstPath != null && !FileUtils.isWritable(new File(dstPath)))
                return false;
        }

        boolean success = false;
        try {
            // Taken before the export so that the outline entry added below points at the first
            // page this file contributed, for example page 5 when five pages were already in the
            // combined document.
            int oldPageCount = pageCounter;
            // Locked handles are drawn through the renderer as a single page. Other handles are
            // dispatched by type, and any other file type is refused without touching the shared
            // document.
            if (pdfHandle.isLockedFormat() || pdfHandle.isLockedSource())
                success = exportSinglePage(song, pdfHandle, dstPath);
            else {
                if (pdfHandle.isPdf())
                    success = exportPdfPages(song, pdfHandle, mode, startPage, dstPath);
                else if (pdfHandle.getFileType() == 0)
                    success = exportImagePages(song, pdfHandle, mode, startPage, dstPath);
                else
                    return false;
            }

            // If we are supposed to bookmark the files, do so here if we are writing all of the
            // files to the same file.
            if(success && options.addBookmarks && options.singleFile) {
                // A locked handle only gets an entry when it is the song's first file, so a song
                // of several locked files gets one bookmark rather than one per file.
                if(!(pdfHandle.isLockedFormat() || pdfHandle.isLockedSource()) || pdfHandle == song.songs.get(0)) {
                    Document.e_2 e = pdfDocument.b();
                    if (e != null) {
                        Document.e_2 prevOutline = e;
                        // Follows c() from the first entry until it returns null, leaving
                        // prevOutline on the last entry so that the new entry is added after it.
                        while (e != null) {
                            prevOutline = e;
                            e = e.c();
                        }
                        String title;
                        // The entry is labelled with the file name when the song has more than one
                        // file, so each file is distinguishable; otherwise it uses the song title.
                        if (song.songs.size() > 1)
                            title = pdfHandle.getFileName();
                        else
                            title = song.title;
                        prevOutline.a(title, oldPageCount, pdfDocument.b(oldPageCount));
                    } else {
                        String title;
                        if (song.songs.size() > 1)
                            title = pdfHandle.getFileName();
                        else
                            title = song.title;
                        // With no existing outline, the first entry is created on the document
                        // itself, using pdfDocument.b(0) where the branch above uses
                        // pdfDocument.b(oldPageCount).
                        pdfDocument.a(title, oldPageCount, pdfDocument.b(0));
                    }
                }
            }
        }
        finally {
            // Release the document unless all files are written to a single file
            if(!options.singleFile){
                // In per-file mode each export owns its document for a single call, so the
                // document and counters are dropped here even after an exception or an early
                // return.
                if(pdfDocument != null) {
                    pdfDocument.a();
                }
                pageCounter = 0;
                datFile = null;
                tempPdfFile = null;
                pdfDocument = null;
            }
        }

        return success;
    }

    /**
     * Rebuilds one PDF file page by page into pdfDocument, applying the song's page order,
     * rotation, crop and annotations, or copies the source unchanged when none of these apply. A
     * per-file export is saved in the finally block, and the PdfHandle is updated when the source
     * was rewritten in place.
     */
    protected boolean exportPdfPages(Song song, PdfHandle pdfHandle, int mode, int startPage, String dstPath)
    {
        int endPage;
        // In mode 0, startPage is a song page index, and page.x of that song page becomes the
        // single index exported.
        if(mode == 0) {
            PageSettings page = song.getPage(startPage);
            if (page == null)
                return false;
            startPage = page.x;
            endPage = startPage+1;
        }
        else {
            startPage = song.getSongStartPage(pdfHandle);
            endPage = startPage + pdfHandle.getPageCount();
        }

        boolean success = true;
        // The pages are processed unless it turns out that a copy is enough
        boolean needsProcess = true;
        boolean completed = false;
        Document srcDoc = null;
        try {
            // The source is reused from PdfLibrary's cache when possible and opened from disk only
            // on a miss; a failed open returns false before any output document is created.
            srcDoc = PdfLibrary.getCachedDocument(pdfHandle.getFilePath());

            if (srcDoc == null) {
                srcDoc = new Document();
                if (PdfLibrary.openDocument(contextRef.get(), srcDoc, pdfHandle.getFilePath(), pdfHandle.getPath(), true) < 0)
                    return false;
            }

            int pageCount = PdfLibrary.getPageCount(srcDoc);
            // Without page ordering, the range always covers every page of the source document,
            // regardless of how many pages the handle reports.
            if (!options.applyPageOrder)
                endPage = startPage + pageCount;

            // See if we need to process the file
            needsProcess = options.singleFile || options.applyPageOrder
                    && !pdfHandle.getPageCache().toString().equals("1-" + pageCount);
            // A fast path copies the file only if no page in range has a rotation, non-empty
            // annotations or a real crop. For example, with 12 pages and a cache string "1-12",
            // per-file mode without page-order changes reaches this scan.
            if (!needsProcess) {
                for (int i = startPage; i < endPage; i++) {
                    PageSettings page = song.getPage(i);
                    if (page == null)
                        continue;
                    boolean isChanged = page.rotation != 0;
                    // A single layer holding nothing counts as unannotated, so an empty default
                    // layer does not force a rebuild.
                    if (!isChanged && options.includeAnnotations && (page.annotations != null && page.annotations.size() > 0))
                        isChanged = !(page.annotations.size() == 1 && page.annotations.getLayer(0).size() == 0);

                    // Only a crop that is applied and that isFullPage rejects for the source page
                    // size forces processing; if getPageSize fails, the crop is assumed to need
                    // processing.
                    boolean needsCheck = page.hasCrop() && options.applyCrop;
                    if(needsCheck && !isChanged) {
                        // A crop that covers the whole page needs no processing
                        PointF scrollPos = new PointF();
                        if (PdfLibrary.getPageSize(srcDoc, scrollPos, pdfHandle.getPageRotation(page.x), 0))
                            needsCheck = !page.isFullPage((int) scrollPos.x, (int) scrollPos.y);
                    }

                    if (needsCheck || isChanged) {
                        needsProcess = true;
                        break;
                    }
                }
            }

            // Nothing was opened for output yet, so returning here leaves the shared document
            // untouched and the finally block skips the save because needsProcess is false.
            if (!needsProcess) {
                // Only copy if the files aren't the same
                if (dstPath != null && !pdfHandle.getFilePath().equals(dstPath)) {
                    try {
                        if(useSaf) {
                            SafFileUtils.copyFileToDocument(contextRef.get(), pdfHandle.getFile(),
                                    StorageSettings.sdCardDocument, StorageSettings.sdCardRoot,
                                    new File(dstPath), documentTree, treeUri);
                        }
                        else {
                            FileUtils.copyFileVerified(pdfHandle.getFilePath(), dstPath, true, false);
                        }
                    } catch (Exception e) {
                        return false;
                    }
                }
                return true;
            }

            AnnotationRenderer helper;

            // Per-file mode opens its own temp document here; single-file mode relies on the one
            // from initSession, and both require the context to be alive.
            if (!options.singleFile && openTempDocument(pdfHandle.getFile()) == null)
                return false;
            else if (contextRef.get() == null || pdfDocument == null)
                return false;

            // Set up a helper to export annotations
            if (options.includeAnnotations) {
                // Single-file mode keeps one renderer for the whole session; linkAnnotations is
                // called for every song either way.
                if(annotationHelper == null || !options.singleFile)
                    annotationHelper = new AnnotationRenderer(pdfDocument);
                helper = annotationHelper;
                helper.linkAnnotations(song);
            }
            else {
                helper = null;
            }

            // copiedPages records the source pages already imported through the current pageMap;
            // importing the same page again triggers a fresh map from pdfDocument.a(srcDoc).
            // cropRects collects one rect per output page, and these are applied after the loop.
            SparseBooleanArray copiedPages = new SparseBooleanArray();
            ArrayList<RectF> cropRects = new ArrayList<>();
            Document.d_2 pageMap = pdfDocument.a(srcDoc);

            // Move through each page id
            for (int i = startPage; i < endPage; i++) {
                PageSettings page;
                if (cancelSignal != null && cancelSignal.isCancelled())
                    return false;

                int songPage;
                // With page ordering, the song page's y value is used as the page for annotations;
                // a missing song page falls back to i.
                if (options.applyPageOrder) {
                    page = song.getPage(i);
                    songPage = page != null ? page.y : i;
                }
                else {
                    page = null;
                    songPage = i;
                }

                if (options.applyPageOrder && page == null) {
                    // Keep the crop rects in step with the pages
                    if (this.options.applyCrop)
                        cropRects.add(new RectF());
                    continue;
                }

                int pageId = i - startPage;
                // Without page ordering, a page whose value from getPageRotation differs from its
                // own position is an intermixed page; only its first sub-index is copied directly,
                // and the other sub-indices take the general path below.
                boolean isIntermixedPage = !options.applyPageOrder && pdfHandle.getPageRotation(pageId) != pageId;
                if (isIntermixedPage && pdfHandle.getPageCache().getSubIndex(pageId) == 0) {
                    // Copy the page over as it is. Start a new page map if this page was already imported.
                    if (copiedPages.get(i)) {
                        pageMap.a();
                        pageMap = pdfDocument.a(srcDoc);
                    }

                    copiedPages.append(i, true);
                    pdfDocument.a(pageMap, i, pageCounter++);
                    if (this.options.applyCrop)
                        cropRects.add(new RectF());
                } else {
                    IntList splitPages = null;

                    // Page may not be loaded yet. Load now.
                    if (page == null)
                        page = song.getPage(i);

                    if (page == null) {
                        if (this.options.applyCrop)
                            cropRects.add(new RectF());
                        continue;
                    }

                    if (isIntermixedPage) {
                        splitPages = new IntList();
                        int docPage = pdfHandle.getPageRotation(pageId);
                        // Collects every position that lookup maps to this document page, trying
                        // sub-indices 0, 1, 2 and so on until lookup returns a negative value,
                        // shifting each by startPage so they are song page indices.
                        for (int pos, sub = 0; (pos = pdfHandle.getPageCache().lookup(docPage, sub)) >= 0; sub++)
                            splitPages.add(pos + startPage);
                    }

                    // If there are splitPages, the first one is the source page for the annotations
                    int srcPage = splitPages != null && splitPages.count > 0 ? splitPages.get(0) : songPage;
                    // This value is both the key in copiedPages and the page index passed to
                    // pdfDocument.a(pageMap, ...) when the page is copied below.
                    int precomputeRotation = pdfHandle.getPageRotation(pageId);
                    if (copiedPages.get(precomputeRotation)) {
                        // We need to close our current map
                        pageMap.a();
                        pageMap = pdfDocument.a(srcDoc);
                    }
                    copiedPages.append(precomputeRotation, true);

                    // The output index is claimed before flattening or copying, so a failure
                    // partway still advances pageCounter.
                    int newPageNdx = pageCounter++;
                    boolean hasAnnotations = options.includeAnnotations && options.includeHiddenLayers
                            && page.annotations != null && page.annotations.hasStrokeAnnotation();
                    boolean hasAnyAnnotations = hasAnnotations || ((page.annotations != null) && page.annotations.hasAnnotations());
                    // Flattening is forced when hidden layers are exported and the page has stroke
                    // annotations, or when rasterizing is requested and the page has any
                    // annotations. For example, includeAnnotations with rasterizeAnnotations on a
                    // page holding one text note flattens it, while the same page without
                    // rasterizing is copied and keeps its annotations as separate objects.
                    boolean needsFlatten = hasAnnotations || (options.rasterizeAnnotations && options.includeAnnotations && hasAnyAnnotations);

                    if (needsFlatten) {
                        // Render the page with its annotations to a bitmap and place it on a new page
                        try {
                            // The crop's top-left corner becomes the render offset, and a
                            // non-empty crop replaces the full page size. A page that is 0 wide or
                            // high after this fails the whole export.
                            Rect cropBounds = page.crop;
                            int offsetX = cropBounds != null ? page.crop.left : 0;
                            int offsetY = cropBounds != null ? page.crop.top : 0;
                            PointF scrollPos = new PointF();
                            PdfLibrary.getPageSize(srcDoc, scrollPos, pdfHandle.getPageRotation(page.x), 0);
                            int targetWidth = cropBounds != null && !page.crop.isEmpty()
                                    ? page.crop.width()
                                    : (int) scrollPos.x;
                            int targetHeight = cropBounds != null && !page.crop.isEmpty()
                                    ? page.crop.height()
                                    : (int) scrollPos.y;
                            if (targetWidth <= 0 || targetHeight <= 0)
                                return false;

                            // The bitmap is the target size multiplied by this factor. Dividing
                            // the truncated pixel size back by the same factor gives a page size
                            // close to targetWidth by targetHeight, so the new page keeps the
                            // cropped page's proportions at a higher pixel density.
                            float multiplier = 4.1666665F;
                            int scaledWidth = (int) (multiplier * (float) targetWidth);
                            int scaledHeight = (int) (multiplier * (float) targetHeight);
                            int renderX = (int) (multiplier * (float) offsetX);
                            int renderY = (int) (multiplier * (float) offsetY);

                            float pageW = (float) scaledWidth / multiplier;
                            float pageH = (float) scaledHeight / multiplier;
                            Page pdfPage = pdfDocument.a(newPageNdx, pageW, pageH);
                            Bitmap targetBmp = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
                            // The source page is drawn at the scaled size with its rotation and
                            // crop offset, then the annotations for song page i are painted over
                            // it with the same scale and offset so they line up with the content.
                            PdfLibrary.renderPage(targetBmp, srcDoc, pdfHandle.getPageRotation(page.x), multiplier, multiplier, page.rotation, renderX, renderY, scaledHeight);
                            Canvas targetCanvas = new Canvas(targetBmp);
                            targetCanvas.setDensity(Bitmap.DENSITY_NONE);
                            AnnotationRenderer.drawAnnotations(song, i, targetCanvas, multiplier, multiplier, renderX, renderY, scaledWidth, scaledHeight, options.includeHiddenLayers);
                            if (!drawBitmapOnPage(targetBmp, pdfPage, pageW, pageH))
                                return false;
                        } catch (Exception | OutOfMemoryError | ExceptionInInitializerError | UnsatisfiedLinkError e) {
                            return false;
                        }
                        continue;
                    }

                    // Try and copy the page
                    if (!this.pdfDocument.a(pageMap, precomputeRotation, newPageNdx))
                        return false;

                    Page pdfPage = null;
                    try {
                        // Rotation is written into the copied page only when requested; pdfPage is
                        // fetched here and reused for the crop below, and the finally block
                        // handles it in every case.
                        if (options.applyRotation && page.rotation != 0) {
                            pdfPage = this.pdfDocument.a(newPageNdx);
                            this.pdfDocument.a(pdfPage, newPageNdx, page.rotation);
                        }

                        // We need the page dimensions for annotations and crop rects
                        if (options.includeAnnotations || options.applyCrop) {
                            // Sizes are read from the new page after any rotation, so the
                            // annotation and crop coordinates match the page as it will be saved.
                            float pageW = pdfDocument.c(newPageNdx);
                            float pageH = pdfDocument.b(newPageNdx);

                            // Write out annotations and crop rects in one pass
                            if (options.includeAnnotations && helper != null)
                                helper.renderPageAnnots(song, srcPage, newPageNdx, pageW, pageH, appCore, -1);

                            if (this.options.applyCrop && page.hasCrop()) {
                                if (pdfPage == null)
                                    pdfPage = this.pdfDocument.a(newPageNdx);
                                // The value from pdfPage.c() is normalized to 0 to 359 before
                                // matching, so for example -90 becomes 270 and 450 becomes 90.
                                int rot = pdfPage.c();
                                rot = rot % 360;
                                if (rot < 0) rot += 360;

                                RectF scrollRect;
                                // Each case expresses the crop as offsets from the rotated page's
                                // edges. For example, with no rotation, a 600 by 800 page and a
                                // crop of (50, 100, 550, 700), the rect is (50, 100, -50, -100).
                                if (rot == 90)
                                    scrollRect = new RectF(page.crop.top, page.crop.left, page.crop.bottom - pageH, page.crop.right - pageW);
                                else if (rot == 180)
                                    scrollRect = new RectF(pageW - page.crop.right, page.crop.top, -page.crop.left, page.crop.bottom - pageH);
                                else if (rot == 270)
                                    scrollRect = new RectF(pageH - page.crop.bottom, pageW - page.crop.right, -page.crop.top, -page.crop.left);
                                else
                                    scrollRect = new RectF(page.crop.left, pageH - page.crop.bottom, page.crop.right - pageW, -page.crop.top);

                                cropRects.add(scrollRect);
                            } else if (this.options.applyCrop)
                                cropRects.add(new RectF());
                        }
                    } finally {
                        // release the page
                        if (pdfPage != null)
                            pdfPage.a();
                    }
                }
            }

            // Draw the crop rects now
            if (pageMap != null)
                pageMap.a();
            // Each stored rect is applied by its position in the list. An all-zero rect marks a
            // page with no crop and is skipped.
            if (this.options.applyCrop) {
                for (int i = 0; i < cropRects.size(); i++) {
                    RectF rect = cropRects.get(i);
                    if (rect.left != 0 || rect.top != 0 || rect.right != 0 || rect.bottom != 0) {
                        this.pdfDocument.a(i, rect.left, rect.top, rect.right, rect.bottom);
                    }
                }
            }
            completed = true;
        } finally {
            // The source is released only when srcDoc.d() returns true.
            if(srcDoc != null && srcDoc.d())
                PdfLibrary.releaseDocument(pdfHandle.getFilePath(), srcDoc);

            // Save the processed document unless cancelled, incomplete or writing to a single file
            if ((cancelSignal == null || !cancelSignal.isCancelled()) && !this.options.singleFile && needsProcess && completed) {
                if (this.pdfDocument != null) {
                    if(useSaf) {
                        // With SAF, the document must first return true from f(), and the temp
                        // file is then copied over the destination, or over the source when
                        // dstPath is null. Without SAF, a(path, false) must return a positive
                        // value.
                        File dstFile = new File(dstPath != null ? dstPath : pdfHandle.getFilePath());
                        success = pdfDocument.f() && SafFileUtils.copyDocumentFromFile(contextRef.get(),
                                tempPdfFile, dstFile, documentTree, treeUri);
                    }
                    else {
                        success = this.pdfDocument.a(dstPath != null ? dstPath : pdfHandle.getFilePath(), false) > 0;
                    }
                    this.pdfDocument.a();
                    // After an in-place rewrite, the handle's size and timestamp are refreshed
                    // from disk. With page ordering, the handle is removed and reinserted at its
                    // old index with a page string of "1-" plus endPage.
                    if (success && dstPath == null) {
                        // Update the existing document with the new file
                        int documentIndex = song.songs.indexOf(pdfHandle);
                        if(this.options.applyPageOrder)
                            song.removeSongObject(pdfHandle);
                        File f = pdfHandle.getFile();
                        pdfHandle.setFileSize(f.length());
                        pdfHandle.setLastModified(f.lastModified());
                        if(this.options.applyPageOrder) {
                            pdfHandle.setPdfPath("1-" + endPage);
                            song.insertSong(pdfHandle, documentIndex, false);
                        }
                    }
                }

                this.pdfDocument = null;
                this.pageCounter = 0;
                this.datFile = null;
                this.tempPdfFile = null;
            }
        }

        return success;
    }

    /**
     * Handles locked files, which cannot be copied page by page. The renderer draws the song page
     * to a bitmap, annotations and rotation are added, and the result is either appended to the
     * session PDF or written back as an image in a format chosen from the source extension.
     */
    protected boolean exportSinglePage(Song song, PdfHandle songPdf, String dstPath) {
        // Use the renderer to draw the page to a bitmap and save it to a file
        int songIndex = song.getSongStartPage(songPdf);

        PageSettings page = song.getPage(songIndex);
        if(page == null)
            return false;

        // A page with no file of its own (a placeholder) has no image type to keep: on its own it
        // is written as a PDF of its page, under the .pdf name that ExportTask gives it.
        if(!options.singleFile && songPdf.isMissing())
            return exportImagePages(song, songPdf, 2, songIndex, dstPath);

        CropPageRenderer renderer;
        Bitmap bmp;

        // The file is copied as it is when no processing is needed
        AnnotationLayers annots;
        // Single-file mode always renders, because the page has to go into the shared PDF;
        // otherwise a crop, a rotation or any non-empty annotation layer forces rendering.
        boolean needsProcess = options.singleFile || page.hasCrop() || page.rotation != 0 ||
                (options.includeAnnotations && (annots = page.annotations) != null && annots.size() != 0
                        && !(annots.size() == 1 && annots.getLayer(0).size() == 0));
        if(!needsProcess)
        {
            // Only copy if the files aren't the same
            boolean success = true;
            // With no processing needed and no separate destination, nothing is written and the
            // call succeeds.
            if (dstPath != null && !songPdf.getFilePath().equals(dstPath))
            {
                try {
                    if(useSaf) {
                        SafFileUtils.copyFileToDocument(contextRef.get(), songPdf.getFile(),
                                StorageSettings.sdCardDocument, StorageSettings.sdCardRoot,
                                new File(dstPath), documentTree, treeUri);
                    }
                    else {
                        FileUtils.copyFileVerified(songPdf.getFilePath(), dstPath, true, false);
                    }
                }
                catch(Exception e) {
                    success = false;
                }
            }
            return success;
        }

        Context context = contextRef.get();
        if(context == null)
            return false;

        renderer = new CropPageRenderer(context);
        PointF offset = new PointF();
        Rect scrollRect = null;

        // The crop is removed only for the duration of renderPage and put back right after, so the
        // song's stored crop is unchanged once this method returns.
        if(!options.applyCrop) {
            // We need to temporarily remove the crop while we export the image
            scrollRect = page.crop;
            page.crop = null;
        }
        bmp = renderer.renderPage(song, songPdf, songIndex, offset);
        if(!options.applyCrop)
            page.crop = scrollRect;

        // renderer.closeAll() runs on this failure path and again before saving, so renderer
        // resources are released whether or not a bitmap was produced.
        if(bmp == null) {
            renderer.closeAll();
            return false;
        }

        // If annotations are included, draw them on the bitmap
        if(options.includeAnnotations) {
            // An immutable bitmap is replaced with a mutable copy, using ARGB_8888 when it has no
            // config, and the original is recycled so only one copy stays in memory.
            Bitmap mutableBmp = bmp;
            if (!mutableBmp.isMutable()) {
                // We need to be able to edit the bitmap, otherwise we can't write on it
                Bitmap.Config cfg = mutableBmp.getConfig();
                if (cfg == null)
                    cfg = Bitmap.Config.ARGB_8888;
                Bitmap newBmp = mutableBmp.copy(cfg, true);
                mutableBmp.recycle();
                mutableBmp = newBmp;
            }

            Canvas c = new Canvas(mutableBmp);
            // The offset returned by renderPage is passed as the scale, and the crop's top-left
            // corner as the origin, so the annotations land where they are drawn on screen.
            AnnotationRenderer.drawAnnotations(song, songIndex, c, offset.x, offset.y, renderer.getCropRect().left,
                    renderer.getCropRect().top, mutableBmp.getWidth(), mutableBmp.getHeight(), options.includeHiddenLayers);

            bmp = mutableBmp;
        }

        // if rotation, we need to perform it here
        if(!options.applyRotation && page.rotation != 0)
        {
            // When rotation is not applied as a page attribute, the bitmap is turned by the
            // negative of the page rotation, for example -90 for a page stored at 90, and the
            // unrotated bitmap is recycled.
            Bitmap matrixBmp = ViewUtils.rotateBitmap(bmp, -page.rotation);
            bmp.recycle();
            bmp = matrixBmp;
        }

        // The output keeps the source's image type when the extension is JPG, JPEG, PNG or WEBP,
        // ignoring case; any other extension, for example "scan.tif", is written as JPEG.
        String ext = FileUtils.getFileExtension(songPdf.getFilePath());
        Bitmap.CompressFormat format;
        if(ext.equalsIgnoreCase("JPG") || ext.equalsIgnoreCase("JPEG"))
            format = Bitmap.CompressFormat.JPEG;
        else if(ext.equalsIgnoreCase("PNG"))
            format = Bitmap.CompressFormat.PNG;
        else if(ext.equalsIgnoreCase("WEBP"))
            format = Bitmap.CompressFormat.WEBP;
        else    // Unknown extension
            format = Bitmap.CompressFormat.JPEG;

        renderer.closeAll();
        // A cancel raised while rendering stops here, before anything is written to the
        // destination or the source is moved aside.
        if(cancelSignal != null && cancelSignal.isCancelled())
            return false;

        // In single-file mode the bitmap becomes a new page in the shared document at the same
        // scale that exportPdfPages uses for flattened pages, and nothing is written to disk here.
        if(options.singleFile)
        {
            if(!appendBitmapPage(bmp, 4.1666665F))
                return false;
            else
            {
                bmp.recycle();
                return true;
            }
        }

        try
        {
            OutputStream os;
            File backup = null;
            // An explicit destination is written directly. Without one, the source is first moved
            // to a ".backup" file next to it so that a failed write can be undone.
            if(dstPath != null) {
                if(useSaf) {
                    os = SafFileUtils.openOutputStreamForFile(contextRef.get(), new File(dstPath),
                            documentTree, treeUri);
                }
                else {
                    os = new FileOutputStream(dstPath);
                }
            }
            else {
                // Backup the file
                backup = new File(songPdf.getFilePath() + ".backup");
                // A SAF source is copied to the backup and then deleted. A plain file is renamed,
                // and if the rename fails the original is deleted so the new stream does not write
                // over it.
                if(SafFileUtils.isSafPath(songPdf.getFilePath())) {
                    // For SAF, we have to do a copy and delete
                    SafFileUtils.copyFile(contextRef.get(), songPdf.getFile(), backup);
                    SafFileUtils.deleteFile(songPdf.getFile());
                }
                else {
                    if(!songPdf.getFile().renameTo(backup))
                        songPdf.getFile().delete();
                }

                if(useSaf) {
                    os = SafFileUtils.openOutputStreamForFile(contextRef.get(),
                            new File(songPdf.getFilePath()), documentTree, treeUri);
                }
                else {
                    os = new FileOutputStream(songPdf.getFilePath());
                }
            }

            // Compression always uses quality 100, and the stream is closed even if compress
            // throws; an error while closing is ignored.
            try {
                bmp.compress(format, 100, os);
            }
            finally {
                try {
                    os.close();
                } catch (IOException e) { }
            }

            if(backup != null) {
                SafFileUtils.deleteFile(backup);
            }

            return true;
        }
        catch (Exception ex) {
            // The backup is restored only for in-place rewrites; with a separate destination the
            // source was never moved, so there is nothing to restore.
            if (dstPath == null)
            {
                // Restore the backup
                File backup = new File(songPdf.getFilePath() + ".backup");
                if(SafFileUtils.isSafFile(backup)) {
                    SafFileUtils.copyFile(contextRef.get(), backup, songPdf.getFile());
                }
                else {
                    backup.renameTo(songPdf.getFile());
                }
            }

            return false;
        }
    }

    /**
     * Builds a PDF from image pages by drawing each song page through the renderer and appending
     * it as a bitmap page, using the same mode and range rules as exportPdfPages. In per-file
     * mode, when dstPath is null, the result is saved as a new PDF under storageDir and the handle
     * is switched to point at it.
     */
    protected boolean exportImagePages(Song song, PdfHandle pdfHandle, int mode, int startPage, String dstPath) {
        int endPage;
        if(mode == 0) {
            PageSettings page = song.getPage(startPage);
            if (page == null)
                return false;
            startPage = page.x;
            endPage = startPage+1;
        }
        else {
            startPage = song.getSongStartPage(pdfHandle);
            endPage = startPage + pdfHandle.getPageCount();
        }

        PointF offset = new PointF();
        boolean success = true;
        boolean completed = false;
        CropPageRenderer renderer = null;
        try {
            // Per-file mode opens a fresh temp document; single-file mode appends to the one
            // opened by initSession.
            if (!this.options.singleFile && this.openTempDocument(pdfHandle.getFile()) == null)
                return false;

            Context context = contextRef.get();
            if (context == null)
                return false;

            renderer = new CropPageRenderer(context);
            // The base scale is computed once before the loop, and each page's size in the
            // document is its bitmap size divided by that scale.
            renderer.computeBaseScale();

            for (int i = startPage; i < endPage; i++) {
                if (this.cancelSignal != null && this.cancelSignal.isCancelled())
                    return false;

                PageSettings pageSettings = song.getPage(i);
                if (pageSettings == null)
                    continue;
                // The renderer is given the song page's y value rather than i, so the page order
                // stored in the song decides which image is drawn.
                int pageIndex = pageSettings.y;

                Bitmap bmp = renderer.renderPage(song, pdfHandle, pageIndex, offset);
                if (bmp == null)
                    return false;

                // If annotations are included, draw them on the bitmap
                if(options.includeAnnotations) {
                    Canvas c = new Canvas(bmp);
                    c.setDensity(Bitmap.DENSITY_NONE);
                    AnnotationRenderer.drawAnnotations(song, pageIndex, c, offset.x, offset.y,
                            renderer.getCropRect().left, renderer.getCropRect().top, bmp.getWidth(),
                            bmp.getHeight(), options.includeHiddenLayers);
                }

                // appendBitmapPage recycles the bitmap while drawing it, and any failure ends the
                // loop with false, which also leaves completed false and so prevents the save.
                if (!this.appendBitmapPage(bmp, renderer.getBaseScale()))
                    return false;

                bmp.recycle();
            }
            completed = true;
        }
        finally {
            if(renderer != null)
                renderer.closeAll();

            // Save the new document unless cancelled, incomplete or writing to a single file
            if ((this.cancelSignal == null || !this.cancelSignal.isCancelled()) && !this.options.singleFile && completed) {
                if (this.pdfDocument != null) {
                    String pdfPath;
                    // Without a destination, the PDF is named after the handle's file name; for
                    // example, a handle whose getFileName returns "intro" is saved as storageDir +
                    // "/intro.pdf".
                    if (dstPath == null)
                        pdfPath = StorageSettings.storageDir + "/" + pdfHandle.getFileName() + ".pdf";
                    else
                        pdfPath = dstPath;

                    if(useSaf) {
                        success = pdfDocument.f() &&
                                SafFileUtils.copyDocumentFromFile(contextRef.get(),
                                        tempPdfFile, new File(pdfPath), documentTree, treeUri);
                    }
                    else {
                        success = this.pdfDocument.a(pdfPath, false) > 0;
                    }
                    this.pdfDocument.a();
                    // After a successful in-place save, the handle is removed, pointed at the new
                    // PDF through updatePath, refreshed from that file and reinserted at its old
                    // index so the song's file order is kept.
                    if (success && dstPath == null) {
                        // Replace the existing document with the new pdf
                        int documentIndex = song.songs.indexOf(pdfHandle);
                        song.removeSongObject(pdfHandle);
                        pdfHandle.updatePath(pdfPath, 1, 1);
                        File f = pdfHandle.getFile();
                        pdfHandle.setFileSize(f.length());
                        pdfHandle.setLastModified(f.lastModified());
                        pdfHandle.setPdfPath("1-" + endPage);
                        song.insertSong(pdfHandle, documentIndex, false);
                    }
                }

                this.pdfDocument = null;
                this.pageCounter = 0;
                this.datFile = null;
                this.tempPdfFile = null;
            }
        }

        return success;
    }

    /**
     * Adds a page to pdfDocument sized at the bitmap divided by scale; for example, a 1200 by 1600
     * bitmap at scale 2 gives a 600 by 800 page. pageCounter advances even when drawing fails, and
     * exceptions come back as false.
     */
    private boolean appendBitmapPage(Bitmap bmp, float scale) {
        if(bmp == null)
            return false;

        try
        {
            float pageW = bmp.getWidth()/scale;
            float pageH = bmp.getHeight()/scale;
            Page pdfPage = pdfDocument.a(pageCounter++, pageW, pageH);
            return drawBitmapOnPage(bmp, pdfPage, pageW, pageH);
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Draws bmp over the whole of pdfPage, sized pageW by pageH. Both arguments must be non-null,
     * otherwise it returns false without doing anything.
     */
    private boolean drawBitmapOnPage(Bitmap bmp, Page pdfPage, float pageW, float pageH) {
        if(bmp != null && pdfPage != null)
        {
            try
            {
                PageContent c = new PageContent();
                c.a();
                c.d();
                Matrix matrix = new Matrix(pageW, pageH, 0.0F, 0.0F);
                c.a(matrix);
                matrix.a();
                // The bitmap is recycled as soon as it has been passed to pdfDocument.a, so the
                // caller must not draw on it again after this call.
                Document.c_2 img = pdfDocument.a(bmp, true);
                bmp.recycle();
                c.a(pdfPage.a(img));
                pdfPage.a(c, false);
                c.c();
                c.b();
            }
            catch (Exception ex)
            {
                return false;
            }
            finally
            {
                // pdfPage.a() runs on success and on failure, so callers pass in a page and never
                // handle it again themselves.
                pdfPage.a();
            }

            return true;
        }

        return false;
    }

    // Export a range of pages to a new PDF
    public boolean exportPageRange(Song song, PdfHandle songPdf, int startSongIndex, String dstPath, boolean replaceFile)
    {
        // In single-file mode pages are appended to the session document; otherwise a temp
        // document is opened below, and only if rendering is needed.
        Document targetDoc;
        if(options.singleFile)
            targetDoc = pdfDocument;
        else
            targetDoc = null;

        Context context = contextRef.get();
        if(context == null)
            return false;

        CropPageRenderer renderer = new CropPageRenderer(context);
        renderer.computeBaseScale();
        PointF offset = new PointF();

        // The range covers every page of songPdf according to getPageCount. For text and ChordPro
        // files this count can be revised after the first page has been drawn.
        int startPageIndex = song.getSongStartPage(songPdf);
        int endPageIndex = startPageIndex + songPdf.getPageCount();
        boolean needProcess = true;
        try
        {
            // In per-file mode the file is copied as it is unless some page has more than one
            // annotation layer or a non-empty first layer; crop and rotation are not checked on
            // this path.
            if(!options.singleFile) {
                needProcess = false;
                for(int i = startPageIndex; i < endPageIndex; ++i) {
                    PageSettings page = song.getPage(i);
                    if(options.includeAnnotations && page.annotations != null && page.annotations.size() > 0) {
                        // Check to see if any page has anything drawn other than an empty layer
                        if(page.annotations.size() > 1 || page.annotations.getLayer(0).size() > 0) {
                            needProcess = true;
                            break;
                        }
                    }
                }

                if(!needProcess) {
                    // Only copy if the files aren't the same
                    if(dstPath != null && !songPdf.getFilePath().equals(dstPath))
                    {
                        try {
                            if(useSaf) {
                                SafFileUtils.copyFileToDocument(contextRef.get(), songPdf.getFile(),
                                        StorageSettings.sdCardDocument, StorageSettings.sdCardRoot,
                                        new File(dstPath), documentTree, treeUri);
                            }
                            else {
                                FileUtils.copyFileVerified(songPdf.getFilePath(), dstPath, true, false);
                            }
                        }
                        catch (Exception e) {
                            return false;
                        }
                    }

                    return true;
                }

                // Resets the page index, because a per-file export writes into a new document
                // starting at page 0.
                pageCounter = 0;
            }

            String tempPdfName = null;
            if(targetDoc == null) {
                targetDoc = openTempDocument(songPdf.getFile());
                if(targetDoc == null)
                    return false;
                tempPdfName = tempPdfFile.getAbsolutePath();
            }

            for(int i = startPageIndex; i < endPageIndex; ++i)
            {
                if(this.cancelSignal != null && this.cancelSignal.isCancelled())
                    return false;

                // Every page is rendered as a bitmap with crop and base scale applied, then
                // appended as a PDF page, so the output has no text layer from the source.
                Bitmap bmp = renderer.renderPage(song, songPdf, i, offset);
                if(bmp == null)
                    return false;

                // If annotations are included, draw them on the bitmap
                if(options.includeAnnotations) {
                    Canvas c = new Canvas(bmp);
                    c.setDensity(Bitmap.DENSITY_NONE);
                    AnnotationRenderer.drawAnnotations(song, i, c, offset.x, offset.y,
                            renderer.getCropRect().left, renderer.getCropRect().top, bmp.getWidth(),
                            bmp.getHeight(), options.includeHiddenLayers);
                }

                if (!this.appendBitmapPage(bmp, renderer.getBaseScale()))
                    return false;
                bmp.recycle();

                // For text and ChordPro files the page count is only known after the first page
                if(i == startPageIndex && startSongIndex != 0 && songPdf.isLockedFormat()) {
                    TextPageLoader loader = (TextPageLoader) renderer.getCanvasRenderers().get(songPdf);
                    if(loader != null)
                        endPageIndex = loader.getPageCount() + startPageIndex;
                }
            }

            // In single-file mode this returns true and leaves the document open for endSession.
            // Otherwise, when targetDoc.f() returns false, it calls targetDoc.a() and returns
            // false.
            if(this.options.singleFile || !targetDoc.f()) {
                if(!this.options.singleFile)
                    targetDoc.a();
                return this.options.singleFile;
            }

            // Stop dealing with the temporary document
            targetDoc.a();

            // Check if the destination file is null. If so, then we replace the current pdf
            if (dstPath == null)
                dstPath = FileUtils.removeFileExtension(songPdf.getFilePath()) + ".pdf";
            else if (!dstPath.endsWith(".pdf") && !dstPath.endsWith(".PDF"))
                dstPath = FileUtils.removeFileExtension(dstPath) + ".pdf";

            // Copy the temp file to the new pdf
            try {
                // dstPath now ends in .pdf or .PDF; for example, a destination of "out/notes.txt"
                // becomes the result of removeFileExtension on it plus ".pdf". The temp file is
                // copied there either into the SAF tree or through copyFileVerified.
                boolean updatedDocument;
                if (useSaf && tempPdfName != null) {
                    updatedDocument = SafFileUtils.copyFileToDocument(contextRef.get(),
                            new File(tempPdfName), StorageSettings.sdCardDocument,
                            StorageSettings.sdCardRoot, new File(dstPath), documentTree, treeUri);
                } else {
                    updatedDocument = FileUtils.copyFileVerified(tempPdfName, dstPath, false, true);
                }

                if (!updatedDocument)
                    return false;

                // With replaceFile, the handle is repointed at the new PDF and its size,
                // modification time and page string "1-" plus endPageIndex are updated.
                if (replaceFile) {
                    // Point the existing document to the new file
                    songPdf.updatePath(dstPath, 1, 1);
                    File f = new File(dstPath);
                    songPdf.setFileSize(f.length());
                    songPdf.setLastModified(f.lastModified());
                    songPdf.setPdfPath("1-" + endPageIndex);
                }
                return true;
            } catch (IOException ioEx) {
                return false;
            }
        }
        finally
        {
            renderer.closeAll();
            // Temp files are removed only for per-file exports that actually rendered and were not
            // cancelled. The temp PDF is kept when the source's file type is 1.
            if((cancelSignal == null || !cancelSignal.isCancelled()) && !this.options.singleFile && needProcess)
            {
                // Remove the temporary files
                if(tempPdfFile != null && songPdf.getFileType() != 1) {
                    tempPdfFile.delete();
                    tempPdfFile = null;
                }

                if(datFile != null){
                    datFile.delete();
                    datFile = null;
                }
            }
        }
    }

    /**
     * Switches read by every export path. Defaults keep page order, rotation, crop and visible
     * annotations, write one output per file, add no bookmarks, omit hidden layers and keep
     * annotations as objects rather than flattening them.
     */
    public static class ExportOptions
    {
        public boolean applyPageOrder;
        public boolean applyRotation;
        public boolean applyCrop;
        public boolean includeAnnotations;
        public int exportIndex;
        public boolean singleFile;
        public boolean addBookmarks;
        public boolean includeHiddenLayers;
        public boolean rasterizeAnnotations;

        public ExportOptions() {
            applyPageOrder = true;
            applyRotation = true;
            applyCrop = true;
            includeAnnotations = true;
            exportIndex = -1;
            singleFile = false;
            addBookmarks = false;
            includeHiddenLayers = false;
            rasterizeAnnotations = false;
        }
        /**
         * Reports whether the file can be copied without rendering. It is false whenever
         * single-file output or page ordering is on; otherwise it is false as soon as any existing
         * page has a rotation, an applied crop, or annotations other than one empty layer.
         */
        public boolean canCopyWithoutRender(Song song, PdfHandle pdfHandle) {
            if(singleFile || applyPageOrder)
                return false;

            for(int i = 0, pages = pdfHandle.getPageCount(); i < pages; ++i) {
                PageSettings page = song.getPage(i);
                if(page == null)
                    continue;

                // For example, a page whose only annotation layer is empty counts as unchanged,
                // while a page with two layers, even if both are empty, needs processing.
                boolean needsProcess = page.rotation != 0 || (includeAnnotations &&
                        (page.annotations != null && page.annotations.size() > 0 && (page.annotations.size() > 1 || page.annotations.getLayer(0).size() > 0)));

                if(page.hasCrop() && this.applyCrop)
                    needsProcess = true;

                if(needsProcess)
                    return false;
            }

            return true;
        }
    }
}
