/* Stand-in for the Radaee PDF engine's Document (a native engine that can't be had): opening (with
   password), page count, page sizes, the outline, new, imported and cropped pages and saving hand on
   to PDFBox; fonts and graphics states are plain. */
package com.radaee.pdf;

import android.graphics.Bitmap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.multipdf.PDFCloneUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

public class Document {
    /** The handle: above 0 while a document is open, 0 to -10 after a failed open. */
    public int a;
    PDDocument pdf;
    String path;

    /** A source that a document can be read from. */
    public interface f_2 {
    }

    /** A font of the document. */
    public static class a_2 {
        final PDType1Font font;

        a_2(PDType1Font font) {
            this.font = font;
        }
    }

    /** A graphics state: the fill (a) and stroke (b) alpha, 0 to 255. */
    public static class b_2 {
        final PDExtendedGraphicsState state = new PDExtendedGraphicsState();

        public void a(int alpha) {
            state.setNonStrokingAlphaConstant(alpha / 255f);
        }

        public void b(int alpha) {
            state.setStrokingAlphaConstant(alpha / 255f);
        }
    }

    /** An image of the document. */
    public static class c_2 {
        final PDImageXObject image;

        c_2(PDImageXObject image) {
            this.image = image;
        }
    }

    /** Copies pages of another document into this one (a(d_2,int,int)); a() ends it. */
    public class d_2 {
        final Document source;
        final PDFCloneUtility cloner = new PDFCloneUtility(pdf) {};

        d_2(Document source) {
            this.source = source;
        }

        public void a() {
        }
    }

    /** An outline item: c() is the next one; a(title, page, y) adds one after it. */
    public class e_2 {
        final PDOutlineItem item;

        e_2(PDOutlineItem item) {
            this.item = item;
        }

        public e_2 c() {
            PDOutlineItem next = item.getNextSibling();
            return next != null ? new e_2(next) : null;
        }

        public boolean a(String title, int page, float y) {
            PDOutlineItem added = outlineItem(title, page, y);
            if (added == null)
                return false;
            item.insertSiblingAfter(added);
            return true;
        }
    }

    /** Opens the file at path; 0 on success, -1 when the password is wrong, -3 when damaged, -10 when it can't be read. */
    public synchronized int a(String path, String password) {
        a();
        File f = new File(path);
        if (!f.isFile()) {
            a = -10;
            return a;
        }
        try {
            pdf = Loader.loadPDF(f, password != null ? password : "");
            pdf.setAllSecurityToBeRemoved(true);
            this.path = path;
            a = 1;
            return 0;
        } catch (InvalidPasswordException e) {
            a = -1;
        } catch (IOException e) {
            a = -3;
        }
        return a;
    }

    /** Creates an empty document that f() saves to path; 0 on success. */
    public int a(String path) {
        a();
        pdf = new PDDocument();
        this.path = path;
        a = 1;
        return 0;
    }

    /** Sets the engine's cache file, which PDFBox does without. */
    public boolean b(String cachePath) {
        return d();
    }

    public boolean d() {
        return pdf != null;
    }

    /** The PDFBox document behind this one, for the stand-ins of the native PDF libraries. */
    public PDDocument getPdfBox() {
        return pdf;
    }

    /** Closes the document. */
    public synchronized void a() {
        if (pdf != null) {
            try {
                pdf.close();
            } catch (IOException ignored) {
            }
        }
        pdf = null;
        a = 0;
    }

    /** Saves to the document's own path. */
    public boolean f() {
        return a(path, false) > 0;
    }

    /** Saves to path; 1 on success, 0 on failure. */
    public synchronized int a(String path, boolean removeSecurity) {
        if (pdf == null || path == null)
            return 0;
        try {
            // PDFBox reads the file it opened as it saves: the copy is written beside the file, then takes its place.
            File saved = new File(path + ".saving");
            pdf.save(saved);
            Files.move(saved.toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    /** The page count. */
    public synchronized int c() {
        return pdf != null ? pdf.getNumberOfPages() : 0;
    }

    synchronized PDPage page(int index) {
        return pdf != null && index >= 0 && index < pdf.getNumberOfPages() ? pdf.getPage(index) : null;
    }

    /** The page's width. */
    public synchronized float c(int index) {
        PDPage p = page(index);
        return p != null ? p.getCropBox().getWidth() : 0;
    }

    /** The page's height. */
    public synchronized float b(int index) {
        PDPage p = page(index);
        return p != null ? p.getCropBox().getHeight() : 0;
    }

    /** The page's rotation in degrees. */
    public synchronized int d(int index) {
        PDPage p = page(index);
        return p != null ? p.getRotation() : 0;
    }

    /** Sets the page's rotation in degrees. */
    public boolean a(Page page, int index, int rotation) {
        PDPage p = page(index);
        if (p == null)
            return false;
        p.setRotation(rotation);
        return true;
    }

    public Page a(int index) {
        PDPage p = page(index);
        return p != null ? new Page(this, p) : null;
    }

    /** Inserts a new page of the given size at index. */
    public Page a(int index, float width, float height) {
        if (pdf == null)
            return null;
        PDPage p = new PDPage(new PDRectangle(width, height));
        insert(p, index);
        return new Page(this, p);
    }

    private void insert(PDPage p, int index) {
        if (index >= 0 && index < pdf.getNumberOfPages())
            pdf.getPages().insertBefore(p, pdf.getPage(index));
        else
            pdf.addPage(p);
    }

    /** Moves the page's crop box edges by left, bottom, right and top. */
    public boolean a(int index, float left, float bottom, float right, float top) {
        PDPage p = page(index);
        if (p == null)
            return false;
        PDRectangle m = p.getMediaBox();
        p.setCropBox(new PDRectangle(m.getLowerLeftX() + left, m.getLowerLeftY() + bottom,
                m.getWidth() + right - left, m.getHeight() + top - bottom));
        return true;
    }

    public d_2 a(Document source) {
        return pdf != null && source != null && source.pdf != null ? new d_2(source) : null;
    }

    /** Copies the source's page srcIndex to dstIndex. */
    public boolean a(d_2 importer, int srcIndex, int dstIndex) {
        if (importer == null)
            return false;
        PDPage src = importer.source.page(srcIndex);
        if (src == null)
            return false;
        try {
            COSDictionary copy = new COSDictionary();
            for (Map.Entry<COSName, COSBase> e : src.getCOSObject().entrySet()) {
                if (!COSName.PARENT.equals(e.getKey()))
                    copy.setItem(e.getKey(), importer.cloner.cloneForNewDocument(e.getValue()));
            }
            PDPage p = new PDPage(copy);
            p.setMediaBox(src.getMediaBox());
            p.setCropBox(src.getCropBox());
            p.setRotation(src.getRotation());
            if (!copy.containsKey(COSName.RESOURCES) && src.getResources() != null)
                p.getCOSObject().setItem(COSName.RESOURCES,
                        importer.cloner.cloneForNewDocument(src.getResources().getCOSObject()));
            insert(p, dstIndex);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Makes an image of the bitmap. */
    public c_2 a(Bitmap bitmap, boolean hasAlpha) {
        if (pdf == null || bitmap == null)
            return null;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage img = new BufferedImage(w, h, hasAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, w, h, pixels, 0, w);
        try {
            return new c_2(LosslessFactory.createFromImage(pdf, img));
        } catch (IOException e) {
            return null;
        }
    }

    /** The first outline item, or null. */
    public e_2 b() {
        PDDocumentOutline outline = pdf != null ? pdf.getDocumentCatalog().getDocumentOutline() : null;
        PDOutlineItem first = outline != null ? outline.getFirstChild() : null;
        return first != null ? new e_2(first) : null;
    }

    /** Adds the first outline item. */
    public boolean a(String title, int page, float y) {
        PDOutlineItem item = outlineItem(title, page, y);
        if (item == null)
            return false;
        PDDocumentOutline outline = pdf.getDocumentCatalog().getDocumentOutline();
        if (outline == null) {
            outline = new PDDocumentOutline();
            pdf.getDocumentCatalog().setDocumentOutline(outline);
        }
        outline.addFirst(item);
        return true;
    }

    PDOutlineItem outlineItem(String title, int page, float y) {
        PDPage p = page(page);
        if (p == null)
            return null;
        PDPageXYZDestination dest = new PDPageXYZDestination();
        dest.setPage(p);
        dest.setTop((int) y);
        PDOutlineItem item = new PDOutlineItem();
        item.setTitle(title);
        item.setDestination(dest);
        return item;
    }

    /** A standard font of the family (0 sans, 1 serif, 2 monospace). */
    public a_2 a(int family, boolean bold, boolean italic, boolean embed) {
        Standard14Fonts.FontName[][] names = {
                {Standard14Fonts.FontName.HELVETICA, Standard14Fonts.FontName.HELVETICA_BOLD,
                        Standard14Fonts.FontName.HELVETICA_OBLIQUE, Standard14Fonts.FontName.HELVETICA_BOLD_OBLIQUE},
                {Standard14Fonts.FontName.TIMES_ROMAN, Standard14Fonts.FontName.TIMES_BOLD,
                        Standard14Fonts.FontName.TIMES_ITALIC, Standard14Fonts.FontName.TIMES_BOLD_ITALIC},
                {Standard14Fonts.FontName.COURIER, Standard14Fonts.FontName.COURIER_BOLD,
                        Standard14Fonts.FontName.COURIER_OBLIQUE, Standard14Fonts.FontName.COURIER_BOLD_OBLIQUE}};
        Standard14Fonts.FontName[] style = names[family >= 0 && family < 3 ? family : 0];
        return new a_2(new PDType1Font(style[(bold ? 1 : 0) + (italic ? 2 : 0)]));
    }

    public b_2 e() {
        return new b_2();
    }
}
