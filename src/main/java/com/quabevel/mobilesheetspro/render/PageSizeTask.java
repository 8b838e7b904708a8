/*
 * Works out a page's size in the background before that page is rendered. doInBackground opens the
 * PDF through the host if it is not open yet, waiting on the cache's pausedFlags while the host
 * reports the open as pending. It then asks the host for the page size, falling back to the view
 * size when that is zero. onPostExecute stores a positive size in pageOffsets, gives it to the
 * request's PageState and resubmits that state as a render task; otherwise it shows a load error
 * when the document for the active render mode is null.
 */
package com.quabevel.mobilesheetspro.render;

import android.graphics.PointF;

import com.radaee.pdf.Document;
import com.quabevel.mobilesheetspro.common.PdfRenderHandle;
import com.quabevel.mobilesheetspro.render.PageRenderCache.RenderRequest;
import com.quabevel.mobilesheetspro.render.PageState.RenderState;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.ui.views.PageView;

class PageSizeTask extends RenderTask<PageRenderCache.RenderRequest, Void, PointF> {
    final PageRenderCache cache;

    PageSizeTask(PageRenderCache cache) {
        this.cache = cache;
    }

    PageRenderCache.RenderRequest request = null;

    @Override
    protected void onPostExecute(PointF pointF) {
        // request is assigned in doInBackground, so this relies on that method having run.
        RenderRequest r = request;
        // The sizing state is cleared first, so both the resubmitted render task and a failed
        // request start from Idle.
        r.renderTask.state = RenderState.Idle;
        if (pointF != null && pointF.x > 0 && pointF.y > 0) {
            // Store it so we can use it later
            cache.pageOffsets.put(r.viewIndex, pointF);

            // viewSize gets its own PointF, so it is not tied to the object stored in pageOffsets.
            request.renderTask.viewSize = new PointF(pointF.x, pointF.y);
            cache.runRenderTask(request.renderTask, true);
        } else if ((!AppSettings.usesQualityRender() && request.page.pdf.getDocument() == null) ||
                (AppSettings.usesQualityRender() && request.page.pdf.getRenderDocument() == null)) {
            // Load normally failed, so report it
            PageView pv = cache.pageHost.getPageViewAt(request.viewIndex);
            if (pv != null)
                pv.showLoadError(null, request.sheet);
        }

        super.onPostExecute(pointF);
    }

    @Override
    protected PointF doInBackground(RenderRequest... renderRequests) {
        request = renderRequests[0];
        boolean pageNotOpen = false;
        if (request.page.pdf.isPdf() && !request.page.pdf.isOpen()) {
            try {
                PdfRenderHandle renderHandle = null;
                Document document = null;
                if (AppSettings.usesQualityRender()) {
                    renderHandle = cache.pageHost.renderPdfPage(request.page.pdf, request.sheet, request.page.pdf.getPath(), false, request.listener, request.viewIndex);
                    // A null handle with render status -4 sets pageNotOpen, so the task waits
                    // below instead of giving up.
                    if (renderHandle == null && request.page.pdf.getRenderStatus() == -4)
                        pageNotOpen = true;
                } else {
                    document = cache.pageHost.openPdfDocument(request.page.pdf, request.sheet, request.page.pdf.getPath(), false, false, request.listener, request.viewIndex);
                    if (request.page.pdf.getDocument() == null && request.page.pdf.getDocumentStatus() == -4)
                        pageNotOpen = true;
                }

                if (isCancelled()) {
                    request.renderTask.state = RenderState.Idle;
                    return null;
                }

                if (pageNotOpen) {
                    // PDF is not open, so wait for the open to finish
                    cache.pausedFlags.put(request.viewIndex, true);
                    // Polls every 50 ms until this view's flag in pausedFlags reads false, then
                    // removes the entry. The wait ends early on cancellation, or in the standard
                    // render mode when the document is still null and its status is no longer -4.
                    while (true) {
                        Thread.sleep(50);
                        if (isCancelled() ||
                                (!AppSettings.usesQualityRender() && request.page.pdf.getDocument() == null
                                        && request.page.pdf.getDocumentStatus() != -4)) {
                            request.renderTask.state = RenderState.Idle;
                            return null;
                        }

                        // The read and the delete happen under the pausedFlags lock, so the check
                        // and removal act as one step.
                        synchronized (cache.pausedFlags) {
                            if (!cache.pausedFlags.get(request.viewIndex)) {
                                cache.pausedFlags.delete(request.viewIndex);
                                break;
                            }
                        }
                    }
                } else {
                    // When the open finished at once, the new handle or document is stored on the
                    // pdf for the active render mode.
                    if (AppSettings.usesQualityRender())
                        request.page.pdf.setRenderDocument(renderHandle);
                    else
                        request.page.pdf.setDocument(document);
                }

                if (!request.page.pdf.isOpen()) {
                    request.renderTask.state = RenderState.Idle;
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                request.renderTask.state = RenderState.Idle;
                return null;
            }
        }

        PointF pointF = cache.pageHost.getPageSize(request.sheet, request.page);
        // Only an exact 0 by 0 size triggers the fallback; a null size passes through and
        // onPostExecute treats it as a failure.
        if (pointF != null && pointF.x == 0 && pointF.y == 0) {
            // Fall back to the view size when the page size is zero
            pointF.x = (float) cache.pageHost.getPageView().getViewWidth();
            pointF.y = (float) cache.pageHost.getPageView().getViewHeight();
            // Adds getExtraBottom when the title bar always shows and getExtraTotal otherwise, so
            // a 1080 by 1700 view with an extra of 120 yields 1080 by 1820.
            if (ScoreSettings.alwaysShowTitleBar)
                pointF.y += (float) cache.pageHost.getExtraBottom();
            else
                pointF.y += (float) cache.pageHost.getExtraTotal();
        }

        if (isCancelled()) {
            request.renderTask.state = RenderState.Idle;
            return null;
        }

        return pointF;
    }

    @Override
    protected void onCancelled(PointF pointF) {
        // request is still null if cancellation came before doInBackground ran.
        if (request != null && request.renderTask != null)
            request.renderTask.state = RenderState.Idle;
        super.onCancelled(pointF);
    }
}
