/*
 * Holds one opened PDF through either of two backends, a Document or a PdfRenderHandle, chosen by
 * AppSettings.usesQualityRender() every time a method runs. Static factories create or fill a
 * handle, and assignTo writes the active backend's object back into a PdfHandle. Each backend
 * keeps its own status, and getStatus reports the one matching the setting. Changing the setting
 * after opening makes queries look at the other, possibly empty, backend.
 */
package com.quabevel.mobilesheetspro.common;

import android.content.Context;
import android.graphics.PointF;

import com.radaee.pdf.Document;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.settings.AppSettings;

public class PdfDocumentHandle {
    private Document document;
    private PdfRenderHandle renderDocument;
    /**
     * -3 whenever no object is assigned, 0 once one is; loadDocument may also store a negative
     * load result or -4.
     */
    private int documentStatus = -3;
    private int renderStatus = -3;

    /**
     * Reuses an already open object from the PdfHandle for the active backend, along with its
     * status; returns null if that backend has nothing, even when the other one does.
     */
    public static PdfDocumentHandle openFromSettings(PdfHandle handle) {
        boolean useRender = AppSettings.usesQualityRender();
        PdfDocumentHandle doc;

        if (useRender) {
            if(handle.getRenderDocument() != null) {
                doc = new PdfDocumentHandle();
                doc.setRenderDocument(handle.getRenderDocument());
                doc.setRenderStatus(handle.getRenderStatus());
                return doc;
            }
        } else {
            if(handle.getDocument() != null) {
                doc = new PdfDocumentHandle();
                doc.setDocument(handle.getDocument());
                doc.setDocumentStatus(handle.getDocumentStatus());
                return doc;
            }
        }

        return null;
    }

    public Document getDocument() {
        return document;
    }

    public PdfRenderHandle getRenderDocument() {
        return renderDocument;
    }

    public int getRenderHandle() {
        return renderDocument != null ? renderDocument.handle : -3;
    }

    public int getPageCount() {
        return AppSettings.usesQualityRender() ?
                PdfRenderLibrary.getPageCount(renderDocument) : PdfLibrary.getPageCount(document);
    }

    /**
     * Clearing the field makes the failure stick for this handle, so later calls return false
     * without reading a again.
     */
    public boolean isDocumentOpen() {
        if(document != null) {
            // Handles in the range [-10, 0] denote a document that failed to open
            if(document.a <= 0 && document.a >= -10) {
                document = null;
                return false;
            }
        }

        return document != null;
    }

    public boolean isRenderDocumentOpen() {
        if(renderDocument != null) {
            // Any negative handle, including the default -3, counts as not open and drops the
            // reference.
            if (renderDocument.handle < 0) {
                renderDocument = null;
                return false;
            }
        }

        return renderDocument != null;
    }

    public boolean isOpen() {
        boolean useRender = AppSettings.usesQualityRender();
        return useRender ? isRenderDocumentOpen() : isDocumentOpen();
    }

    /**
     * Assigning an object resets documentStatus to 0, overwriting any earlier error; null restores
     * -3.
     */
    public void setDocument(Document doc) {
        if(doc == null) {
            documentStatus = -3;
            document = null;
        } else {
            documentStatus = 0;
            document = doc;
        }
    }

    /**
     * Only the active backend's object is written; the PdfHandle's other field keeps its value.
     */
    public void assignTo(PdfHandle handle) {
        if(AppSettings.usesQualityRender()) {
            handle.setRenderDocument(renderDocument);
        } else {
            handle.setDocument(document);
        }
    }

    public void setRenderDocument(PdfRenderHandle doc) {
        if(doc == null) {
            renderStatus = -3;
            renderDocument = null;
        } else {
            renderStatus = 0;
            renderDocument = doc;
        }
    }

    /**
     * On failure this returns null with no status code; loadDocument reports the library's result
     * instead.
     */
    public static PdfDocumentHandle openPath(String path) {
        boolean useRender = AppSettings.usesQualityRender();
        PdfDocumentHandle handle = null;
        if(useRender) {
            PdfRenderHandle rh = PdfRenderLibrary.openDocument(path);
            if(rh != null) {
                handle = new PdfDocumentHandle();
                handle.setRenderDocument(rh);
            }
        } else {
            Document doc = PdfLibrary.openDocument(path);
            if(doc != null) {
                handle = new PdfDocumentHandle();
                handle.setDocument(doc);
            }
        }

        return handle;
    }

    public int getStatus() {
        return AppSettings.usesQualityRender() ? renderStatus : documentStatus;
    }

    public void setRenderStatus(int status) {
        this.renderStatus = status;
    }

    /**
     * Fills the caller's handle and returns the library's raw result; a negative result leaves the
     * handle's object unassigned.
     */
    public static int loadDocument(Context context, PdfDocumentHandle handle, String path, String backupPath, boolean useInternal) {
        boolean useRender = AppSettings.usesQualityRender();
        if(useRender) {
            PdfRenderHandle rh = new PdfRenderHandle();
            PasswordInfo info = new PasswordInfo();
            int ret = PdfRenderLibrary.loadDocument(context, rh, path, true, info, backupPath, useInternal);
            if(ret >= 0)
                handle.setRenderDocument(rh);
            else
                handle.setRenderStatus(ret);

            // Only a -1 that asks for a password becomes -4; a plain -1 stays stored as -1.
            if(ret == -1 && info.needPassword)
                handle.setRenderStatus(-4);

            return ret;
        } else {
            Document doc = new Document();
            int ret = PdfLibrary.loadDocument(context, doc, path, backupPath, useInternal);
            // On this path every -1 becomes -4, which is why the branch below skips -1 rather than
            // overwrite it.
            if(ret == -1)
                handle.setDocumentStatus(-4);

            if(ret >= 0)
                handle.setDocument(doc);
            else if(ret != -1)
                handle.setDocumentStatus(ret);

            return ret;
        }
    }

    /**
     * The render object is checked first, so when both are open only it is closed, whatever the
     * setting.
     */
    public static void closeDocument(PdfHandle handle) {
        if(handle.isRenderOpen()) {
            PdfRenderLibrary.closeDocument(handle);
        } else if(handle.isDocumentOpen()) {
            PdfLibrary.closeDocument(handle);
        }
    }

    public boolean getPageSize(PointF dim, int useWidth, int pageIndex) {
        boolean useRender = AppSettings.usesQualityRender();
        if(useRender) {
            // Needs an assigned render object; a zero width or height means failure, so width 612
            // with height 0 returns false.
            dim.x = PdfRenderLibrary.getPageWidth(renderDocument.handle, useWidth, pageIndex);
            dim.y = PdfRenderLibrary.getPageHeight(renderDocument.handle, useWidth, pageIndex);
            return dim.x != 0 && dim.y != 0;
        }
        return PdfLibrary.getPageSize(document, dim, useWidth, pageIndex);
    }

    public void setDocumentStatus(int documentStatus) {
        this.documentStatus = documentStatus;
    }
}
