/*
 * Keeps every open PDF document in a map keyed by an integer handle number, plus a path-keyed set
 * of kept handles capped at maxOpenDocuments, and passes page queries and drawing on to
 * PdfLibrary. openDocument stores the Document under the next number, and with cache set also
 * keeps the handle by path, where the oldest paths are closed once the cap is passed. Every
 * closing route ends in close, which drops the Document and tells that handle's listeners once.
 * The maps are guarded by the class lock, and renderPage holds it only while looking up the
 * Document.
 */
package com.quabevel.mobilesheetspro.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.ui.common.PdfLink;
import com.radaee.pdf.Document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the native quality PDF renderer, which works on PdfRenderHandle numbers: each
 * handle's document is opened through the Document stand-in (PDFBox), and pages are drawn as
 * PdfLibrary draws them. Night mode inverts the drawn page.
 */
public class PdfRenderLibrary {
    /** Told when a document that it watches is closed. */
    public interface DocumentListener {
        void onRenderDocumentClosed(PdfRenderHandle doc);
    }

    public static boolean available = true;
    public static boolean libraryLoaded = true;
    /**
     * Read by renderPage outside the class lock and written by both night-mode setters.
     */
    static boolean nightMode;
    /**
     * Number of handles kept by path; setMaxOpenDocuments never lets it fall below 1.
     */
    static int maxOpenDocuments = 10;
    /**
     * Starts at 1 and only grows, so a live handle number is always positive and never matches the
     * negative code that a failed open stores.
     */
    static int nextHandle = 1;
    static final Map<Integer, Document> documents = new HashMap<>();
    /**
     * Insertion order makes the first key the oldest kept path; putting an existing path again
     * replaces its handle but keeps its old place.
     */
    static final LinkedHashMap<String, PdfRenderHandle> openDocuments = new LinkedHashMap<>();
    static final Map<PdfRenderHandle, List<DocumentListener>> listeners = new HashMap<>();

    public static void checkPdfExistance() {
    }

    public static void initialize() {
    }

    public static void reinitialize() {
    }

    /**
     * Closes only handles kept by path; handles opened with cache false stay in documents.
     */
    public static void release() {
        closeCachedDocuments();
    }

    public static void releaseCache() {
        closeCachedDocuments();
    }

    public static void clearCache() {
    }

    public static void setCacheSize(int size) {
    }

    public static synchronized void setMaxOpenDocuments(int count) {
        // Zero or negative counts become 1.
        maxOpenDocuments = Math.max(1, count);
        // Removes and closes the oldest paths first, e.g. lowering the cap from 10 to 8 with 10
        // kept closes the two earliest paths.
        while (openDocuments.size() > maxOpenDocuments)
            close(openDocuments.remove(openDocuments.keySet().iterator().next()));
    }

    public static void setNightMode(boolean enabled) {
        nightMode = enabled;
    }

    public static void setNightModeEnabled(boolean enabled) {
        nightMode = enabled;
    }

    /**
     * Opens path into handle: its handle number and page count (info) are set. Returns 0 on
     * success, -1 with info.needPassword set when the password is missing or wrong, below that
     * on failure.
     */
    public static synchronized int openDocument(Context context, PdfRenderHandle handle, String path, boolean readOnly,
                                                PasswordInfo info, String password, boolean cache) {
        Document doc = new Document();
        int ret = doc.a(path, password);
        // Only a -1 result is read as a password problem; other negative codes leave needPassword
        // false.
        if (info != null)
            info.needPassword = ret == -1;
        if (ret < 0) {
            // The failure code is stored in the handle, so getPageCount reports 0 for it.
            handle.handle = ret;
            return ret;
        }
        handle.handle = nextHandle++;
        handle.info = doc.c();
        documents.put(handle.handle, doc);
        // Keeping by path may evict and close an older handle at once.
        if (cache)
            setOpenDocument(path, handle);
        return 0;
    }

    public static int loadDocument(Context context, PdfRenderHandle handle, String path, boolean readOnly,
                                   PasswordInfo info, String password, boolean cache) {
        return openDocument(context, handle, path, readOnly, info, password, cache);
    }

    public static PdfRenderHandle openDocument(String path) {
        PdfRenderHandle handle = new PdfRenderHandle();
        // Gives null on failure; the handle is not kept by path, so only an explicit close
        // releases it.
        return openDocument(null, handle, path, true, null, "", false) >= 0 ? handle : null;
    }

    /** Opens the entry's file unless its document is open. */
    public static void openDocument(PdfHandle entry) {
        if (!entry.isRenderOpen()) {
            PdfRenderHandle handle = new PdfRenderHandle();
            // Opened uncached, so the handle stays open until closeDocument or releaseDocument is
            // called for the entry.
            if (openDocument(null, handle, entry.getFilePath(), true, entry.passwordInfo, entry.getPath(), false) >= 0)
                entry.setRenderDocument(handle);
        }
    }

    /** Keeps handle as the open document of path. */
    public static synchronized void setOpenDocument(String path, PdfRenderHandle handle) {
        openDocuments.put(path, handle);
        // Reapplies the cap after the insert: with a cap of 10, adding an eleventh path closes the
        // first one added, never the new one, which sits last.
        setMaxOpenDocuments(maxOpenDocuments);
    }

    public static synchronized PdfRenderHandle getOpenDocument(String path) {
        return openDocuments.get(path);
    }

    public static synchronized PdfRenderHandle findOpenDocument(String path) {
        return openDocuments.get(path);
    }

    /** Closes handle unless it is kept as the open document of path. */
    public static synchronized void releaseDocument(String path, PdfRenderHandle handle) {
        // Compares by identity, so the kept handle of path stays open until it is evicted or
        // closeCachedDocuments runs; null is ignored.
        if (handle != null && openDocuments.get(path) != handle)
            close(handle);
    }

    public static void releaseDocument(PdfHandle entry) {
        closeDocument(entry);
    }

    public static void resetDocument(PdfHandle entry) {
        closeDocument(entry);
    }

    public static synchronized void closeDocument(PdfHandle entry) {
        PdfRenderHandle handle = entry.getRenderDocument();
        if (handle != null) {
            // Drops the handle from the kept paths first, so eviction cannot close it a second
            // time.
            openDocuments.values().remove(handle);
            close(handle);
        }
    }

    public static synchronized void closeCachedDocuments() {
        // Copies the handles before clearing, so the map is already empty while close runs
        // listeners.
        List<PdfRenderHandle> handles = new ArrayList<>(openDocuments.values());
        openDocuments.clear();
        for (PdfRenderHandle handle : handles)
            close(handle);
    }

    /**
     * Not synchronized itself; every caller holds the class lock, so listeners run under it.
     */
    static void close(PdfRenderHandle handle) {
        // A handle that failed to open or was closed before has no Document; only its listeners,
        // if any, are told.
        Document doc = documents.remove(handle.handle);
        if (doc != null)
            doc.a();
        // Removing the list means each listener hears of a handle's close once.
        List<DocumentListener> list = listeners.remove(handle);
        if (list != null) {
            for (DocumentListener l : list)
                l.onRenderDocumentClosed(handle);
        }
    }

    public static synchronized void addDocumentListener(PdfRenderHandle handle, DocumentListener listener) {
        List<DocumentListener> list = listeners.get(handle);
        if (list == null)
            listeners.put(handle, list = new ArrayList<>());
        // Adding the same listener twice for one handle has no further effect.
        if (!list.contains(listener))
            list.add(listener);
    }

    public static synchronized void removeDocumentListener(DocumentListener listener) {
        for (List<DocumentListener> list : listeners.values())
            list.remove(listener);
    }

    public static int getPageCount(PdfRenderHandle handle) {
        // Failed opens carry a negative number and null gives 0, so both count as no pages.
        return handle != null && handle.handle >= 0 ? handle.info : 0;
    }

    public static int getPageCount(PdfHandle entry) {
        return getPageCount(entry.getRenderDocument());
    }

    static synchronized PointF pageSize(int handle, int pageIndex, int rotation) {
        PointF dim = new PointF();
        // When PdfLibrary.getPageSize returns false, a zero point is returned, so width and height
        // read 0.
        return PdfLibrary.getPageSize(documents.get(handle), dim, pageIndex, rotation) ? dim : new PointF();
    }

    public static int getPageWidth(int handle, int pageIndex, int rotation) {
        // The cast drops any fraction, e.g. a width of 612.7 becomes 612.
        return (int) pageSize(handle, pageIndex, rotation).x;
    }

    public static int getPageHeight(int handle, int pageIndex, int rotation) {
        return (int) pageSize(handle, pageIndex, rotation).y;
    }

    public static int getPageWidth(PdfHandle entry, int pageIndex, int rotation) {
        return getPageWidth(entry.getRenderCode(), pageIndex, rotation);
    }

    public static int getPageHeight(PdfHandle entry, int pageIndex, int rotation) {
        return getPageHeight(entry.getRenderCode(), pageIndex, rotation);
    }

    static synchronized Document document(PdfHandle entry) {
        PdfRenderHandle handle = entry.getRenderDocument();
        return handle != null ? documents.get(handle.handle) : null;
    }

    /** The page's links, in page units from the page's top left. */
    public static PdfLink[] getLinks(PdfHandle entry, int pageIndex) {
        // Scale 1 keeps link rectangles in page units.
        return PdfLibrary.links(document(entry), pageIndex, 1f);
    }

    /** Writes the file attachment of object num, gen to path. */
    public static boolean extractAttachment(PdfHandle entry, int num, int gen, String path) {
        return PdfLibrary.extractAttachment(document(entry), num, gen, path);
    }

    /** Draws the page as PdfLibrary does, inverted in night mode. */
    public static boolean renderPage(Bitmap bitmap, PdfRenderHandle handle, int pageIndex, float scaleX, float scaleY,
                                     int rotation, int x, int y, int width, int height, boolean annotations) {
        Document doc;
        synchronized (PdfRenderLibrary.class) {
            // Only the lookup is locked, so another thread may close the handle while the page is
            // drawn.
            doc = handle != null ? documents.get(handle.handle) : null;
        }
        if (!PdfLibrary.renderPage(bitmap, doc, pageIndex, scaleX, scaleY, rotation, x, y, height))
            return false;
        // Inverts the whole bitmap after drawing, not just the drawn region.
        if (nightMode)
            PdfLibrary.invertColors(bitmap, bitmap.getWidth(), bitmap.getHeight());
        return true;
    }

    public static boolean renderPage(Bitmap bitmap, PdfHandle entry, int pageIndex, float scaleX, float scaleY,
                                     int rotation, int x, int y, int width, int height, boolean annotations) {
        return renderPage(bitmap, entry.getRenderDocument(), pageIndex, scaleX, scaleY, rotation, x, y, width, height, annotations);
    }
}
