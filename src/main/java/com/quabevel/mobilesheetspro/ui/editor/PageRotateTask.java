/*
 * Rotates page settings on a background task, then dismisses the progress dialog and refreshes the
 * viewer. The mode sets the scope: 0 rotates the current page, 1 rotates the pages sharing the
 * current page's file handle, and any other value rotates every page. A page's crop rectangle is
 * turned with it, using a size taken from a rendered view, the PDF page size or the viewer's
 * dimensions. If no size is found, the rotation amount is stored on the page settings and the crop
 * is left unchanged.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import android.app.ProgressDialog;
import android.graphics.PointF;
import android.graphics.Rect;

import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.common.BackgroundTask;
import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.ViewUtils;
import com.quabevel.mobilesheetspro.ui.views.PageView;

class PageRotateTask extends BackgroundTask<Void, Void, Void> {
    final SongEditorFilesFragment owner;
    final int rotation, mode;
    final ProgressDialog progressDialog;

    PageRotateTask(SongEditorFilesFragment owner, int rotation, int mode, ProgressDialog progressDialog) {
        this.owner = owner;
        this.rotation = rotation;
        this.mode = mode;
        this.progressDialog = progressDialog;
    }

    protected void rotatePage(PageSettings ps) {
        if (ps != null) {
            // Java's % keeps the sign, so 90 plus -180 gives -90 after the modulo, and the loop
            // lifts it to 270. This keeps the rotation in 0..359.
            ps.rotation += rotation;
            ps.rotation %= 360;
            while (ps.rotation < 0)
                ps.rotation += 360;

            // Rotate the crop rectangle
            Rect cropRect = ps.crop;
            // Only a crop with positive right and bottom edges is rotated. A null or empty crop is
            // left as it is.
            if (cropRect != null && cropRect.right > 0 && cropRect.bottom > 0) {
                int width = -1;
                int height = -1;

                // First, see if we can get the size of the original bitmap
                PageView pageView = owner.pageViewer.getPageView().getPageView(ps.y);
                if (pageView != null && pageView.getPageData().bitmap != null) {
                    width = (int) pageView.getPageData().viewSize.x;
                    height = (int) pageView.getPageData().viewSize.y;
                } else {
                    // The document is opened by rendering or by opening it, depending on the
                    // quality-render setting. The same isOpen test is repeated below to see
                    // whether it is open afterwards.
                    if (ps.pdf.isPdf() && !ps.pdf.isOpen())
                        if (AppSettings.usesQualityRender())
                            owner.pageViewer.renderPdfPage(ps.pdf, owner.editorManager.song, ps.pdf.getPath(), false, null, ps.y);
                        else
                            owner.pageViewer.openPdfDocument(ps.pdf, owner.editorManager.song, ps.pdf.getPath(), false, false, null, ps.y);

                    if (ps.pdf.isPdf() && !ps.pdf.isOpen()) {
                        // Page could not be loaded - store the pending rotation
                        ps.pendingDelete = true;
                        ps.pageOrder = rotation;
                    } else {
                        // PDF - get the dimensions from the view controller
                        PointF pdfSize = owner.pageViewer.getPageSize(owner.editorManager.song, ps);
                        if (pdfSize != null) {
                            // A 0 by 0 size falls back to the viewer's own width and height.
                            if (pdfSize.x == 0 && pdfSize.y == 0) {
                                pdfSize.x = owner.pageViewer.getPageView().getViewWidth();
                                pdfSize.y = owner.pageViewer.getPageView().getViewHeight();
                            }

                            width = (int) pdfSize.x;
                            height = (int) pdfSize.y;
                        } else {
                            // Page size unavailable - store the pending rotation
                            ps.pendingDelete = true;
                            ps.pageOrder = rotation;
                        }
                    }
                }

                // Width and height stay -1 unless some size was found, so the crop is only rotated
                // with real dimensions.
                if (width > 0 && height > 0) {
                    // Quarter turns swap the dimensions, so a 600x800 page rotated by 90 passes
                    // width 800 and height 600 to rotateRect.
                    if (rotation == 90 || rotation == 270 || rotation == -90 || rotation == -270) {
                        // These conditions swap the width and height
                        int oldWidth = width;
                        width = height;
                        height = oldWidth;
                    }

                    ps.crop =
                            ViewUtils.rotateRect(cropRect, width, height, rotation, true);
                }
            }
        }
    }


    @Override
    protected Void doInBackground(Void... params) {
        if(mode == 0)
            rotatePage(owner.editorManager.song.getPage(owner.pageViewer.getCurrentPage()));
        else if(mode == 1) {
            // Handles are compared by identity, so mode 1 only rotates pages that reference this
            // same PdfHandle object.
            PdfHandle currHandle = owner.editorManager.song.getSongAt(owner.pageViewer.getCurrentPage());
            for(PageSettings ps : owner.editorManager.song.pages) {
                if(ps.pdf == currHandle)
                    rotatePage(ps);
            }
        } else {
            for(PageSettings ps : owner.editorManager.song.pages) {
                rotatePage(ps);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        // Once the activity is finishing, the dialog and viewer are left alone.
        if(owner.editorManager.activity.isFinishing())
            return;

        AppUtils.dismissSafely(progressDialog);
        owner.pageViewer.refreshView(false);
    }
}
