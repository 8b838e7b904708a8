/*
 * Documents opened with caching are kept in a path-keyed, insertion-ordered map capped at
 * maxOpenDocuments, and storing one past the cap closes the oldest. Each close, whether by
 * eviction, by handle or by clearing the cache, goes through close(), which hands that document's
 * listeners their single callback. The cache and the listener map are guarded by the class lock,
 * while the outline, link, attachment and rendering methods lock the Document itself and work on
 * its PDFBox model. Attachment links carry the object number and generation that extractAttachment
 * takes back to find the embedded file.
 */
package com.quabevel.mobilesheetspro.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;

import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.ui.common.PdfLink;
import com.quabevel.mobilesheetspro.ui.common.PdfLinkAttachment;
import com.quabevel.mobilesheetspro.ui.common.PdfLinkExternal;
import com.quabevel.mobilesheetspro.ui.common.PdfLinkInternal;
import com.quabevel.mobilesheetspro.ui.common.PdfLinkRemote;
import com.radaee.pdf.Document;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.common.filespecification.PDFileSpecification;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionRemoteGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the native PDF library over the Radaee engine: the documents it opens, their page
 * counts, page sizes and outlines come from the Document stand-in, which hands on to PDFBox; pages
 * are drawn by PDFBox's renderer. The bitmap filters of the native code are plain: only the night
 * mode inversion is done.
 */
public class PdfLibrary {
    /** Told when a document that it watches is closed. */
    public interface DocumentListener {
        /**
         * Runs once per registration, after doc.a() has run and the document's listener list has
         * been dropped, with the PdfLibrary class lock held.
         */
        void onDocumentClosed(Document doc);
    }

    /** An outline entry: its title, its page in the file, its page in the song and its place. */
    public static class PageRef implements Comparable<PageRef> {
        /**
         * addOutline gives name and title the same outline item title.
         */
        public String name;
        public String title;
        /**
         * Zero-based index of the target page in the PDF's page list.
         */
        public int page;
        /**
         * Place in the song: offset by the song's start page when a song is given, and equal to
         * page when no handle is passed.
         */
        public int pageIndex;
        /**
         * Position in the result list when added, so entries on one page keep their outline order
         * after sorting.
         */
        public int order;
        public Song song;

        @Override
        public int compareTo(PageRef other) {
            // Sorts by page, then by order: two entries on page 3 with order 5 and 2 come out as 2
            // then 5.
            return page != other.page ? Integer.compare(page, other.page) : Integer.compare(order, other.order);
        }
    }

    /**
     * Read and written only under the class lock, through setMaxOpenDocuments and trimCache.
     */
    static int maxOpenDocuments = 10;
    /**
     * Kept in insertion order, which trimCache follows to close the oldest first; get does not
     * move an entry.
     */
    static final LinkedHashMap<String, Document> openDocuments = new LinkedHashMap<>();
    /**
     * Each document's list is dropped in close(), so registrations do not outlive the document.
     */
    static final Map<Document, List<DocumentListener>> listeners = new HashMap<>();

    public static void checkUtilsExistance() {
    }

    public static int getCpuType() {
        return 0;
    }

    public static void initialize() {
    }

    public static void reinitialize() {
    }

    /**
     * Closes every cached document and tells their listeners, just as releaseCache does.
     */
    public static void release() {
        closeCachedDocuments();
    }

    public static void releaseCache() {
        closeCachedDocuments();
    }

    public static synchronized void setMaxOpenDocuments(int count) {
        // A count of zero or less becomes 1, so at least one document stays cached; lowering the
        // cap closes the surplus at once.
        maxOpenDocuments = Math.max(1, count);
        trimCache();
    }

    /** Opens path into doc; 0 on success, -1 for a missing or wrong password, below that on failure. */
    public static int openDocument(Context context, Document doc, String path, String password, boolean cache) {
        // The Document call's result is returned unchanged; only a result of zero or more is
        // cached, and only when cache is true.
        int ret = doc.a(path, password);
        if (ret >= 0 && cache)
            setOpenDocument(path, doc);
        return ret;
    }

    public static int loadDocument(Context context, Document doc, String path, String password, boolean cache) {
        return openDocument(context, doc, path, password, cache);
    }

    public static Document openDocument(String path) {
        Document doc = new Document();
        // Opens with an empty password and without caching, and yields null on failure.
        return openDocument(null, doc, path, "", false) >= 0 ? doc : null;
    }

    /** Opens the handle's file unless its document is open. */
    public static void openDocument(PdfHandle handle) {
        // A fresh Document is opened when the handle has none or its d() check is false; a failed
        // open leaves the handle's document as it was.
        if (handle.getDocument() == null || !handle.getDocument().d()) {
            Document doc = new Document();
            if (openDocument(null, doc, handle.getFilePath(), handle.getPath(), false) >= 0)
                handle.setDocument(doc);
        }
    }

    /** Keeps doc as the open document of path. */
    public static synchronized void setOpenDocument(String path, Document doc) {
        // Storing a path already present replaces its document but keeps its old place in the
        // eviction order.
        openDocuments.put(path, doc);
        trimCache();
    }

    static void trimCache() {
        Iterator<Map.Entry<String, Document>> it = openDocuments.entrySet().iterator();
        // Removes the oldest entries until the size fits; with a cap of 10, the 11th path stored
        // closes the first one stored.
        while (openDocuments.size() > maxOpenDocuments && it.hasNext()) {
            Document doc = it.next().getValue();
            // The entry leaves the map before close() runs, so listeners see it as no longer
            // cached.
            it.remove();
            close(doc);
        }
    }

    public static synchronized Document getCachedDocument(String path) {
        return openDocuments.get(path);
    }

    public static synchronized Document getOpenDocument(String path) {
        return openDocuments.get(path);
    }

    public static synchronized Document findOpenDocument(String path) {
        return openDocuments.get(path);
    }

    /** Closes doc unless it is kept as the open document of path. */
    public static synchronized void releaseDocument(String path, Document doc) {
        // Compared by identity: a document cached under another path, or not cached at all, is
        // closed, while the one cached under path is left open.
        if (doc != null && openDocuments.get(path) != doc)
            close(doc);
    }

    public static void releaseDocument(PdfHandle handle) {
        closeDocument(handle);
    }

    public static void resetDocument(PdfHandle handle) {
        closeDocument(handle);
    }

    public static synchronized void closeDocument(PdfHandle handle) {
        Document doc = handle.getDocument();
        if (doc != null) {
            // Removes the first cache entry that maps to doc, so the path is no longer cached.
            openDocuments.values().remove(doc);
            close(doc);
        }
    }

    public static synchronized void closeCachedDocuments() {
        // Copies before clearing, so close callbacks that reach the cache do not run during
        // iteration of the map.
        List<Document> docs = new ArrayList<>(openDocuments.values());
        openDocuments.clear();
        for (Document doc : docs)
            close(doc);
    }

    static void close(Document doc) {
        doc.a();
        // The list is removed before notifying, so each listener runs once, and a second close of
        // the same document finds no list.
        List<DocumentListener> list = listeners.remove(doc);
        if (list != null) {
            for (DocumentListener l : list)
                l.onDocumentClosed(doc);
        }
    }

    public static synchronized void addDocumentListener(Document doc, DocumentListener listener) {
        List<DocumentListener> list = listeners.get(doc);
        if (list == null)
            listeners.put(doc, list = new ArrayList<>());
        // contains compares with equals, so a listener added twice for one document is called only
        // once.
        if (!list.contains(listener))
            list.add(listener);
    }

    public static synchronized void removeDocumentListener(DocumentListener listener) {
        // Takes the listener off every document's list; lists left empty stay in the map until
        // their document closes.
        for (List<DocumentListener> list : listeners.values())
            list.remove(listener);
    }

    public static int getPageCount(Document doc) {
        // A null document counts as zero pages.
        return doc != null ? doc.c() : 0;
    }

    public static int getPageCount(PdfHandle handle) {
        return getPageCount(handle.getDocument());
    }

    /** The size of page pageIndex, turned by its own rotation and the given one. */
    public static boolean getPageSize(Document doc, PointF dim, int pageIndex, int rotation) {
        if (doc == null || pageIndex < 0 || pageIndex >= doc.c())
            return false;
        // The sides swap when the sum over 90 is odd: d(pageIndex) of 0 with rotation 90 gives 1,
        // so the two values swap, while 180 gives 2 and keeps them.
        boolean turned = ((doc.d(pageIndex) + rotation) / 90) % 2 != 0;
        dim.x = turned ? doc.b(pageIndex) : doc.c(pageIndex);
        dim.y = turned ? doc.c(pageIndex) : doc.b(pageIndex);
        // Reports false when either side is zero or less, and callers then leave the page out.
        return dim.x > 0 && dim.y > 0;
    }

    /** The outline's entries whose pages the handle shows, with their pages in the song. */
    public static ArrayList<PageRef> getBookmarks(Document doc, Song song, PdfHandle handle) {
        ArrayList<PageRef> refs = new ArrayList<>();
        if (doc == null)
            return refs;
        // Locked like renderPage, so reading the outline does not overlap another thread's use of
        // the same PDFBox model.
        synchronized (doc) {
            PDDocument pdf = doc.getPdfBox();
            PDDocumentOutline outline = pdf != null ? pdf.getDocumentCatalog().getDocumentOutline() : null;
            if (outline != null)
                addOutline(pdf, outline, song, handle, refs);
        }
        return refs;
    }

    static void addOutline(PDDocument pdf, PDOutlineNode node, Song song, PdfHandle handle, ArrayList<PageRef> refs) {
        // Depth-first: each item is added before its children, so order follows the outline as it
        // reads top to bottom.
        for (PDOutlineItem item : node.children()) {
            try {
                PDPage target = item.findDestinationPage(pdf);
                // indexOf gives -1 when the destination page is not in the page list, and the item
                // is then skipped.
                int page = target != null ? pdf.getPages().indexOf(target) : -1;
                int pageIndex = page;
                if (handle != null) {
                    pageIndex = -1;
                    // Stops at the first v that matches; pageIndex stays -1 when none does, and
                    // the item is skipped.
                    for (int v = 0; v < handle.getPageCount() && pageIndex < 0; v++) {
                        if (handle.getPageRotation(v) == page)
                            pageIndex = song != null ? song.getSongStartPage(handle) + v : v;
                    }
                }
                if (page >= 0 && pageIndex >= 0) {
                    PageRef ref = new PageRef();
                    ref.name = ref.title = item.getTitle();
                    ref.page = page;
                    ref.pageIndex = pageIndex;
                    // Taken before the add, so it counts the entries kept so far in the whole
                    // walk.
                    ref.order = refs.size();
                    ref.song = song;
                    refs.add(ref);
                }
            } catch (IOException ignored) {
            }
            // Children are visited even when this item was skipped or threw, so one bad entry does
            // not hide the branch under it.
            addOutline(pdf, item, song, handle, refs);
        }
    }

    public static ArrayList<PageRef> getPageRefs(Document doc, Song song, PdfHandle handle) {
        return getBookmarks(doc, song, handle);
    }

    public static ArrayList<PageRef> loadPageRefs(Document doc, Song song, PdfHandle handle) {
        return getBookmarks(doc, song, handle);
    }

    /**
     * Draws page pageIndex at the scale into the bitmap, from x, y of the scaled page; the rotation
     * and the height limit are left to the native code.
     */
    public static boolean renderPage(Bitmap bitmap, Document doc, int pageIndex, float scaleX, float scaleY,
                                     int rotation, int x, int y, int height) {
        if (doc == null || bitmap == null)
            return false;
        // PDFBox reads a document's objects as they are used, and breaks them when two threads use one document at
        // once (the reader and the annotation editor draw, size and close one shared document as the editor goes
        // back): a document is used by one thread at a time, here, in links and in Document's own methods.
        synchronized (doc) {
            PDDocument pdf = doc.getPdfBox();
            // An index outside the page list gives false and leaves the bitmap untouched.
            if (pdf == null || pageIndex < 0 || pageIndex >= pdf.getNumberOfPages())
                return false;
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            // The image has the bitmap's size, so every pixel of the bitmap is rewritten on
            // success.
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            try {
                // Clearing to white first means areas the page does not paint come out white, not
                // transparent.
                g.setBackground(Color.WHITE);
                g.clearRect(0, 0, w, h);
                // Translating before scaling puts x and y in output pixels: with scaleX 2 and x
                // 100, page x 50 lands at pixel 0.
                g.translate(-x, -y);
                g.scale(scaleX, scaleY);
                new PDFRenderer(pdf).renderPageToGraphics(pageIndex, g);
            } catch (IOException | RuntimeException e) {
                // The bitmap is written only after a full render, so a failed one leaves it
                // unchanged.
                return false;
            } finally {
                g.dispose();
            }
            // getRGB gives packed ARGB ints in the layout Bitmap.setPixels takes; setPixels needs
            // a mutable bitmap.
            int[] pixels = img.getRGB(0, 0, w, h, null, 0, w);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return true;
        }
    }

    public static boolean renderPage(Bitmap bitmap, PdfHandle handle, int pageIndex, float scaleX, float scaleY,
                                     int rotation, int x, int y, int height) {
        return renderPage(bitmap, handle.getDocument(), pageIndex, scaleX, scaleY, rotation, x, y, height);
    }

    /** The page's links, scaled so that the page, turned by rotation, is height tall. */
    public static PdfLink[] getLinks(PdfHandle handle, int pageIndex, int rotation, float height) {
        PointF size = new PointF();
        // A missing document or an out-of-range page yields an empty array instead of null.
        if (!getPageSize(handle.getDocument(), size, pageIndex, rotation))
            return new PdfLink[0];
        // The scale maps page units to the wanted height: a page 792 units tall shown 1584 pixels
        // high gives 2.
        return links(handle.getDocument(), pageIndex, height / size.y);
    }

    /**
     * The page's links and file attachments, their rectangles in page units from the page's top
     * left, times scale.
     */
    static PdfLink[] links(Document doc, int pageIndex, float scale) {
        if (doc == null)
            return new PdfLink[0];
        synchronized (doc) {
            PDDocument pdf = doc.getPdfBox();
            List<PdfLink> links = new ArrayList<>();
            if (pdf == null || pageIndex < 0 || pageIndex >= pdf.getNumberOfPages())
                return new PdfLink[0];
            PDPage page = pdf.getPage(pageIndex);
            // Rectangles are taken relative to the crop box, the part of the page that is drawn.
            PDRectangle box = page.getCropBox();
            try {
                for (PDAnnotation a : page.getAnnotations()) {
                    PDRectangle r = a.getRectangle();
                    if (r == null)
                        continue;
                    // PDF y grows upward from the bottom, so y is flipped against the box top: box
                    // 0,0,612,792 and rect 72,700 to 172,720 at scale 1 give left 72, top 72,
                    // right 172, bottom 92.
                    android.graphics.RectF rect = new android.graphics.RectF((r.getLowerLeftX() - box.getLowerLeftX()) * scale,
                            (box.getUpperRightY() - r.getUpperRightY()) * scale, (r.getUpperRightX() - box.getLowerLeftX()) * scale,
                            (box.getUpperRightY() - r.getLowerLeftY()) * scale);
                    PdfLink link = null;
                    if (a instanceof PDAnnotationLink) {
                        PDDestination dest = ((PDAnnotationLink) a).getDestination();
                        PDAction action = ((PDAnnotationLink) a).getAction();
                        // A GoTo action counts as a destination only when the annotation names
                        // none itself.
                        if (dest == null && action instanceof PDActionGoTo)
                            dest = ((PDActionGoTo) action).getDestination();
                        // A named destination is looked up in the catalog; if none is found, the
                        // action checks below decide the link.
                        if (dest instanceof PDNamedDestination)
                            dest = pdf.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) dest);
                        if (dest instanceof PDPageDestination) {
                            link = new PdfLinkInternal(rect, ((PDPageDestination) dest).retrievePageNumber());
                        } else if (action instanceof PDActionURI) {
                            link = new PdfLinkExternal(rect, ((PDActionURI) action).getURI());
                        } else if (action instanceof PDActionRemoteGoTo) {
                            PDFileSpecification file = ((PDActionRemoteGoTo) action).getFile();
                            COSBase d = ((PDActionRemoteGoTo) action).getD();
                            // The first element of the D array is used as the target page when it
                            // is an integer, so D of [4 /Fit] gives 4; anything else gives 0.
                            int target = d instanceof COSArray && ((COSArray) d).size() > 0 && ((COSArray) d).get(0) instanceof COSInteger
                                    ? ((COSInteger) ((COSArray) d).get(0)).intValue() : 0;
                            link = new PdfLinkRemote(rect, file != null ? file.getFile() : "", target);
                        }
                    } else if (a instanceof PDAnnotationFileAttachment) {
                        COSBase fs = a.getCOSObject().getItem(COSName.FS);
                        PDFileSpecification file = ((PDAnnotationFileAttachment) a).getFile();
                        // Only an indirect /FS reference gives an object number and generation, so
                        // a file specification written inline makes no link.
                        if (fs instanceof COSObject && file != null) {
                            COSObjectKey key = ((COSObject) fs).getKey();
                            link = new PdfLinkAttachment(rect, file.getFile(), (int) key.getNumber(), key.getGeneration());
                        }
                    }
                    if (link != null)
                        links.add(link);
                }
            } catch (IOException ignored) {
            }
            return links.toArray(new PdfLink[0]);
        }
    }

    /** Writes the file embedded in the file specification object num, gen to path. */
    public static boolean extractAttachment(Document doc, int num, int gen, String path) {
        if (doc == null)
            return false;
        synchronized (doc) {
            PDDocument pdf = doc.getPdfBox();
            // num and gen are the key stored by a PdfLinkAttachment, and lead back to the file
            // specification dictionary.
            COSObject obj = pdf != null ? pdf.getDocument().getObjectFromPool(new COSObjectKey(num, gen)) : null;
            COSBase base = obj != null ? obj.getObject() : null;
            PDEmbeddedFile file = base instanceof COSDictionary ? new PDComplexFileSpecification((COSDictionary) base).getEmbeddedFile() : null;
            // Anything but a dictionary with an embedded file gives false before any file is
            // created.
            if (file == null)
                return false;
            // Both streams are closed on every path; an existing file at path is overwritten.
            try (InputStream in = file.createInputStream(); OutputStream out = new FileOutputStream(path)) {
                in.transferTo(out);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    /** The bounds of what is not white on the bitmap, or null when all is white. */
    public static Rect getContentBounds(Bitmap bitmap, boolean aggressive, int width, int height, int columns) {
        int[] row = new int[width];
        // right at -1 marks that nothing has been found; the other bounds start past the far edges
        // so the first hit sets them.
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            // One row at a time through a buffer of width ints; width and height must fit inside
            // the bitmap, or getPixels throws.
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int c = row[x];
                // Fully transparent pixels, and pixels with all three channels above 240, count as
                // blank: 0xFFF5F5F5 is blank, 0xFFF0F0F0 is not.
                boolean blank = (c >>> 24) == 0 || ((c >> 16) & 255) > 240 && ((c >> 8) & 255) > 240 && (c & 255) > 240;
                if (!blank) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // Right and bottom are exclusive: ink only in column 10 of row 4 gives Rect(10, 4, 11, 5).
        return right < 0 ? null : new Rect(left, top, right + 1, bottom + 1);
    }

    public static boolean needsRerender(Bitmap bitmap, int width, int height) {
        // Always false, so callers never redraw on its account.
        return false;
    }

    public static void invertColors(Bitmap bitmap, int width, int height) {
        // Holds the whole area at once, width times height ints.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = (pixels[i] & 0xff000000) | (~pixels[i] & 0x00ffffff);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    public static void applyNightMode(Bitmap bitmap, int width, int height) {
        // Night mode is the plain inversion, with no extra tone adjustment.
        invertColors(bitmap, width, height);
    }

    /**
     * Leaves the bitmap unchanged, as do the three filters below it.
     */
    public static void adjustColors(Bitmap bitmap, int width, int height, int columns) {
    }

    public static void processBitmap(Bitmap bitmap, int width, int height, int columns) {
    }

    public static void applyColorTone(Bitmap bitmap, int width, int height, int tone) {
    }

    public static void applySongFilter(Bitmap bitmap, int width, int height, int filter) {
    }

    public static void applyColorFilter(Bitmap bitmap, int width, int height, int filter) {
    }
}
