/*
 * Extends Entry with the file's size, modification time, page order, password text and display
 * settings. It also tracks one open document from PdfLibrary and one from PdfRenderLibrary.
 * setDocument and setRenderDocument register this object as that library's listener. The
 * onDocumentClosed callbacks then clear the matching reference when the library closes it, and
 * closeDocument and closeRenderDocument clear it on request. isOpen asks whichever of the two
 * libraries AppSettings currently selects, so both references must be kept in step with that
 * setting.
 */
package com.quabevel.mobilesheetspro.database;

import com.radaee.pdf.Document;
import com.quabevel.mobilesheetspro.common.PasswordInfo;
import com.quabevel.mobilesheetspro.common.PdfLibrary;
import com.quabevel.mobilesheetspro.common.PdfRenderHandle;
import com.quabevel.mobilesheetspro.common.PdfRenderLibrary;
import com.quabevel.mobilesheetspro.settings.AppSettings;

import java.io.File;

/**
 * Wraps one PDF entry and up to two open documents, one from each PDF library. It registers as a
 * listener so that a closure reported by either library clears the matching reference. A status of
 * -3 always goes with having no document. As the library stores a file (Files row): the entry's
 * path is the Path, currentPage the row Id, path (getPath) the Password, pageCache the PageOrder,
 * and bookmarks (getBookmarks) its text display settings.
 */
public class PdfHandle extends Entry implements PdfLibrary.DocumentListener, PdfRenderLibrary.DocumentListener {
    int currentPage = -1;
    long fileSize = 0;
    long lastModified = 0;
    private int documentStatus = -3;
    PageOrder pageCache = null;
    DisplaySettings bookmarks = null;
    String path = "";

    public PasswordInfo passwordInfo = null;

    private PdfRenderHandle renderDocument;
    private int renderStatus = -3;

    private Document document;

    /**
     * Delegates with a size and time of zero, then reads both from disk for file and link entries.
     * File.length and lastModified return 0 for a path that does not exist. passwordInfo is
     * replaced by a fresh instance when passwords are supported.
     */
    public PdfHandle(String path, int rotation, int autoCrop, String pageOrder) {
        this(path, rotation, autoCrop, pageOrder, 0, 0);
        if (isFileEntry() || isLinkEntry()) {
            File f = new File(path);
            fileSize = f.length();
            lastModified = f.lastModified();
        }
        if (supportsPassword()) {
            passwordInfo = new PasswordInfo();
        }
    }

    /** Text and ChordPro files are laid out into pages by the app, so their song takes no other file. */
    public boolean isLockedFormat() {
        return isTextFile() || isChordProFile();
    }

    /** A type 5 file also gets its pages from the app, one appended at a time. */
    public boolean isLockedSource() {
        return type == 5;
    }

    /**
     * True only when the inherited rotation value is 0 or 1.
     */
    public boolean isLoaded() {
        return rotation == 1 || rotation == 0;
    }

    /**
     * A handle between -10 and 0 counts as not open. The reference is dropped here without
     * changing documentStatus, so later calls return false at once.
     */
    public boolean isDocumentOpen() {
        if (document != null) {
            // Handles from 0 down to -10 mean the document did not open
            if (document.a <= 0 && document.a >= -10) {
                document = null;
                return false;
            }
        }
        return document != null;
    }

    public boolean isRenderOpen() {
        if (renderDocument != null) {
            // A negative render handle counts as not open. The reference is cleared so later calls
            // skip this check.
            if (renderDocument.handle < 0) {
                renderDocument = null;
                return false;
            }
        }

        return renderDocument != null;
    }

    public boolean isOpen() {
        // The render path is chosen per call from AppSettings, so switching the setting changes
        // which document this reports on.
        if (AppSettings.usesQualityRender()) {
            return isRenderOpen();
        } else {
            return isDocumentOpen();
        }
    }

    public int getPageRotation(int viewIndex) {
        // pageCache is set by every constructor, so this and getPageCount need no null check.
        return pageCache.getPageRotation(viewIndex);
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setPdfPath(String pdfPath) {
        pageCache.setPdfPath(pdfPath);
    }

    public void setRenderStatus(int renderStatus) {
        this.renderStatus = renderStatus;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public Document getDocument() {
        return document;
    }

    public int getDocumentStatus() {
        return documentStatus;
    }

    public long getFileSize() {
        return fileSize;
    }

    public PdfRenderHandle getRenderDocument() {
        return renderDocument;
    }

    public int getRenderCode() {
        // Returns -3 when nothing is open, the same value used for a closed status.
        if (renderDocument != null)
            return renderDocument.handle;
        else
            return -3;
    }

    public int getRenderPageCount() {
        // The render handle's info field carries its page count, and 0 is returned when nothing is
        // open.
        if (renderDocument != null)
            return renderDocument.info;
        else
            return 0;
    }

    public int getRenderStatus() {
        return renderStatus;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public long getLastModified() {
        return lastModified;
    }

    public int getPageCount() {
        return pageCache.getPageCount();
    }

    public PageOrder getPageCache() {
        return pageCache;
    }

    public String getPath() {
        return path;
    }

    public DisplaySettings getBookmarks() {
        return bookmarks;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setDocument(Document document) {
        // Passing null resets the status to -3 and unregisters only if a document was held. A new
        // document sets status 0 and is registered only when it differs from the current one, so
        // setting the same document twice registers once.
        if (document == null) {
            documentStatus = -3;
            if (this.document != null) {
                PdfLibrary.removeDocumentListener(this);
                this.document = null;
            }
        } else {
            documentStatus = 0;
            if (document != this.document) {
                this.document = document;
                PdfLibrary.addDocumentListener(document, this);
            }
        }
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setPath(String path) {
        // A null path is stored as an empty string, so getPath never returns null.
        if (path != null) {
            this.path = path;
        } else {
            this.path = "";
        }
    }

    public void closeDocument(boolean reportClosure) {
        documentStatus = -3;
        if (document != null) {
            // With reportClosure false the listener registration is left as it is, and only the
            // reference and status are cleared.
            if (reportClosure)
                PdfLibrary.removeDocumentListener(this);
            document = null;
        }
    }

    public void setBookmarks(DisplaySettings bookmarks) {
        this.bookmarks = bookmarks;
    }

    public void addBookmark(DisplaySettings bookmark, boolean saveAmount) {
        // Settings are created on first use with an id of -1. After that, each call copies
        // selected values from the given settings into the same object, with saveAmount passed
        // through to copyFromPartial.
        if (bookmarks == null) {
            bookmarks = new DisplaySettings(-1);
        }

        bookmarks.copyFromPartial(bookmark, saveAmount);
    }

    public PdfHandle(String path, int rotation, int autoCrop, String pageOrder, long fileSize, long lastModified) {
        super(path, rotation, autoCrop);
        this.fileSize = fileSize;
        // The page order string is parsed into a PageOrder here, so pageCache is never null after
        // construction.
        pageCache = new PageOrder(pageOrder);
        this.lastModified = lastModified;
        if (supportsPassword()) {
            passwordInfo = new PasswordInfo();
        }
    }

    public void closeRenderDocument(boolean reportClosure) {
        renderStatus = -3;
        if (renderDocument != null) {
            if (reportClosure)
                PdfRenderLibrary.removeDocumentListener(this);
            renderDocument = null;
        }
    }

    public void setDocumentStatus(int documentStatus) {
        this.documentStatus = documentStatus;
    }

    public void setRenderDocument(PdfRenderHandle document) {
        // Works like setDocument, but for PdfRenderLibrary and renderStatus.
        if (document == null) {
            renderStatus = -3;
            if (renderDocument != null) {
                PdfRenderLibrary.removeDocumentListener(this);
                renderDocument = null;
            }
        } else {
            renderStatus = 0;
            if (document != renderDocument) {
                renderDocument = document;
                PdfRenderLibrary.addDocumentListener(document, this);
            }
        }
    }

    @Override
    public void onDocumentClosed(Document doc) {
        // The check is by identity, so a closure report for some other document leaves this handle
        // untouched.
        if (document == doc) {
            document = null;
            documentStatus = -3;
        }
    }

    @Override
    public void onRenderDocumentClosed(PdfRenderHandle doc) {
        if (renderDocument == doc) {
            renderDocument = null;
            renderStatus = -3;
        }
    }

    /**
     * The page order and display settings are duplicated, while both open documents and
     * passwordInfo are shared with other. The copy registers itself with PdfLibrary for the shared
     * document so it also hears of that document's closure. The render document is taken over
     * without registering this copy with PdfRenderLibrary.
     */
    public PdfHandle(PdfHandle other) {
        super(other);
        fileSize = other.fileSize;
        pageCache = new PageOrder(other.pageCache);
        lastModified = other.lastModified;
        path = other.getPath();
        currentPage = other.getCurrentPage();
        if (other.bookmarks != null) {
            bookmarks = other.bookmarks.clone();
        }
        this.document = other.getDocument();
        this.documentStatus = other.getDocumentStatus();
        if (this.document != null) {
            PdfLibrary.addDocumentListener(this.document, this);
        }
        passwordInfo = other.passwordInfo;

        this.renderDocument = other.getRenderDocument();
        this.renderStatus = other.getRenderStatus();
    }
}
