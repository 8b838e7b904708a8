/*
 * Keeps per-page render state for the current song or setlist and turns page indexes into render
 * jobs handed to the SheetController. A page without a stored size goes through beginSizingTask,
 * which queues a PageSizeTask job. A page with a stored size goes straight to runRenderTask, which
 * works out scale, crop bounds and tile size and queues a PageRenderTask job. renderTasks holds
 * one PageState per view index and is guarded by this object's monitor in the synchronized
 * methods, while pausedFlags is guarded by its own monitor. PDF files found missing are
 * remembered, so later pages from the same file fail at once.
 */
package com.quabevel.mobilesheetspro.render;

import android.graphics.Point;
import android.graphics.PointF;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.quabevel.mobilesheetspro.adapter.AbstractPageView;
import com.quabevel.mobilesheetspro.chordpro.TextPageLoader;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.core.DocumentLoader;
import com.quabevel.mobilesheetspro.core.SheetController;
import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.ViewUtils;
import com.quabevel.mobilesheetspro.ui.views.PageView;

import java.util.HashMap;

public class PageRenderCache implements DocumentLoader.ResultCallback {
    /**
     * Locked on itself rather than on the cache, so onResult can update it without taking the
     * cache's monitor.
     */
    final SparseBooleanArray pausedFlags = new SparseBooleanArray();
    final SheetController pageHost;
    // stored page sizes by page index; a stored size lets rendering skip the sizing job
    SparseArray<PointF> pageOffsets = new SparseArray<>();
    // loaded sheet data
    HashMap<PdfHandle, TextPageLoader> sheetCache = new HashMap<>();
    /**
     * Any entry makes startPageRender mark the page missing and show the error, without checking
     * the file system again.
     */
    HashMap<PdfHandle, Boolean> missingFiles = new HashMap<>();
    /**
     * Set by startPageRender for view indexes whose file is missing; only clearCaches clears it.
     */
    SparseBooleanArray missingPages = new SparseBooleanArray();
    /**
     * When false, runRenderTask ignores a stored crop and renders the full page.
     */
    boolean autoCrop = true;
    /**
     * When false, runRenderTask applies no zoom, leaving the zoomX value of 1 that startPageRender
     * set.
     */
    boolean scalingEnabled = true;
    // render state by page index
    SparseArray<PageState> renderTasks = new SparseArray<>();

    public PageRenderCache(SheetController pageHost) {
        this.pageHost = pageHost;
    }

    /**
     * Starts a render for a page that has no task, or whose task is idle and has no bitmap. For an
     * idle task that already has a bitmap, it only pushes that bitmap to the page view, and only
     * when the view exists and shows no image yet. Tasks in Sizing or Rendering state are left
     * alone.
     */
    public void schedulePage(int i) {
        PageState t;
        synchronized (this) {
            t = renderTasks.get(i);
        }

        if (t == null || (t.bitmap == null && t.state == PageState.RenderState.Idle)) {
            startPageRender(i, false);
        } else if (t.bitmap != null && t.state == PageState.RenderState.Idle) {
            PageView pv = pageHost.getPageViewAt(i);
            if (pv == null || pv.hasImageContent())
                return;
            pageHost.renderPageState(t);
        }
    }

    public boolean isMissingPage(int position) {
        return missingPages.get(position);
    }

    public synchronized PageState getRenderTask(int i) {
        return renderTasks.get(i);
    }

    /**
     * Bitmaps are kept from currentPage - renderAhead to currentPage + renderBehind; for example,
     * current 10, ahead 1 and behind 2 keep 9 through 12. Pages with annotations keep their bitmap
     * wherever they are.
     */
    public synchronized void cancelOffscreenTasks() {
        int lastKept = pageHost.getCurrentPage() + pageHost.getRenderBehind();
        int firstKept = pageHost.getCurrentPage() - pageHost.getRenderAhead();

        int count = renderTasks.size();
        for (int i = 0; i < count; i++) {
            PageState renderTask = renderTasks.valueAt(i);
            if (renderTask.bitmap != null
                    && (renderTask.requestId > lastKept || renderTask.requestId < firstKept)
                    && !pageHost.hasAnnotationOnPage(renderTask.requestId)) {
                renderTask.bitmap = null;
                renderTask.state = PageState.RenderState.Idle;
            }
        }
    }

    /**
     * Re-reads each task's annotation layer, at layerIndex, from its page settings.
     */
    public void updateRenderSources() {
        int count = renderTasks.size();
        for (int i = 0; i < count; i++) {
            PageState renderTask = renderTasks.valueAt(i);
            if (renderTask.source == null)
                continue;
            PageSettings page = renderTask.source.getPage(renderTask.pageNo);
            if (page != null) {
                if (page.annotations == null) {
                    renderTask.annotations = null;
                } else {
                    // An out-of-range layer falls back to layer 0; for example, layerIndex 3 on a
                    // page with 2 layers reads layer 0.
                    if (renderTask.layerIndex >= page.annotations.size()) renderTask.layerIndex = 0;
                    renderTask.annotations = page.annotations.getLayer(renderTask.layerIndex);
                }
            }
        }
    }

    /**
     * Bitmaps are nulled on each PageState before the array is cleared, so jobs or views still
     * holding a PageState also lose its bitmap.
     */
    public synchronized void clearAll() {
        // release rendered bitmaps
        int count = renderTasks.size();
        for (int i = 0; i < count; i++) {
            PageState task = renderTasks.valueAt(i);
            task.bitmap = null;
        }
        renderTasks.clear();
        pageOffsets.clear();
        // pausedFlags has its own monitor, the same one onResult takes.
        synchronized (pausedFlags) {
            pausedFlags.clear();
        }
    }

    public void setScalingEnabled(boolean scalingEnabled) {
        this.scalingEnabled = scalingEnabled;
    }

    /**
     * Forgets loaded sheet data and the missing-file and missing-page records, so the next
     * startPageRender checks files on disk again.
     */
    public void clearCaches() {
        sheetCache.clear();
        missingFiles.clear();
        missingPages.clear();
    }

    public HashMap<PdfHandle, Boolean> getMissingFiles() {
        return missingFiles;
    }

    public synchronized void cancelStaleTasks(boolean renderNext) {
        // drop rendered bitmaps, optionally keeping those next to the current page
        int count = renderTasks.size();
        int currentPage = pageHost.getCurrentPage();
        for (int i = 0; i < count; i++) {
            PageState rt = renderTasks.valueAt(i);
            // With renderNext false every bitmap is dropped. With renderNext true the current page
            // and its direct neighbours keep theirs; for example, current 5 keeps 4, 5 and 6.
            if (rt.bitmap != null && (!renderNext || Math.abs(rt.requestId - currentPage) > 1)) {
                rt.bitmap = null;
                rt.state = PageState.RenderState.Idle;
            }
        }
    }

    public boolean isSheetUnloaded(PdfHandle sheet) {
        return !sheetCache.containsKey(sheet);
    }

    public void setAutoCrop(boolean autocrop) {
        this.autoCrop = autocrop;
    }

    /**
     * Takes a copy of the stored page sizes and of the source tasks that hold a bitmap.
     */
    public void copyStateFrom(PageRenderCache src) {
        pageOffsets = AppUtils.cloneSparseArray(src.pageOffsets);

        int taskCount = src.renderTasks.size();
        for (int i = 0; i < taskCount; i++) {
            int key = src.renderTasks.keyAt(i);
            PageState pageState = src.renderTasks.valueAt(i);
            if (pageState.bitmap != null) {
                PageState temp = new PageState();
                temp.copyFrom(pageState);
                // Each copy is forced to Idle, so schedulePage does not treat it as still
                // rendering.
                temp.state = PageState.RenderState.Idle;
                renderTasks.put(key, temp);
            }
        }
    }

    /**
     * Resolves the song and the in-song page for a view index. A missing file ends the call after
     * showing an error on the page view. Otherwise it fills a reused or new PageState, then either
     * renders at once using a stored size or queues a sizing job first. Pages without a PDF are
     * skipped.
     */
    public synchronized void startPageRender(int index, boolean immediate) {
        PointF storedSize = pageOffsets.get(index);

        int subPage = pageHost.getSubPageCountAt(index);
        Song sheet = pageHost.getSongAt(subPage);
        if (sheet == null) return;
        // Maps the view index to the page number inside the song, which getPage expects.
        int renderIndex = pageHost.getSetlist().toSongOffset(index);
        PageSettings page = sheet.getPage(renderIndex);

        if (page != null && page.pdf != null) {
            if (missingFiles.get(page.pdf) != null) {
                missingPages.put(index, true);
                PageView pv = pageHost.getPageViewAt(index);
                if (pv != null) {
                    // A missing page still needs a tile size for its view, so the whole view size
                    // is used when none is set.
                    if (pv.getPageData().tileOffset == null)
                        pv.getPageData().tileOffset = new Point((int) pageHost.getPageView().getViewWidth(), (int) pageHost.getPageView().getViewHeight());
                    String err = pageHost.getActivity().getString(StringResourceIds.file_does_not_exist, page.pdf.getFileName());
                    pageHost.updatePageData(sheet, index, err, false);
                }
                return;
            } else if ((page.pdf.passwordInfo == null || !page.pdf.passwordInfo.needPassword) &&
                    page.pdf.isLoaded() &&
                    !(page.pdf.getSourceType() == 0 && !page.pdf.getFilePath().contains("/")
                            ? pageHost.getActivity().getFileStreamPath(page.pdf.getFilePath()) : page.pdf.getFile()).exists()) {
                // This branch runs only when no password is pending, the handle reports loaded,
                // and the file does not exist. For source type 0 with a path containing no slash,
                // the path names a file in the app's private files directory (getFileStreamPath);
                // otherwise getFile() is checked.
                missingPages.put(index, true);
                PageView pv = pageHost.getPageViewAt(index);
                if (pv != null) {
                    if (pv.getPageData().tileOffset == null)
                        pv.getPageData().tileOffset = new Point((int) pageHost.getPageView().getViewWidth(), (int) pageHost.getPageView().getViewHeight());
                    String err = pageHost.getActivity().getString(StringResourceIds.file_does_not_exist, page.pdf.getFileName());
                    pageHost.updatePageData(sheet, index, err, false);
                }
                // Recorded so later pages of the same file take the branch above and skip the file
                // check.
                missingFiles.put(page.pdf, true);
                return;
            }

            // Reusing the existing PageState keeps one object per index, so views and jobs already
            // holding it see the new values.
            PageState rt = renderTasks.get(index);
            if (rt == null)
                rt = new PageState();
            else
                rt.reset();

            rt.source = sheet;
            rt.pageIndex = index;
            rt.requestId = index;
            rt.pageNo = renderIndex;
            rt.cropAngle = page.rotation;
            // The host's current sub-page is tried as the annotation layer. If that gives no
            // layer, the last layer is used, or index 0 when the page has no layers.
            rt.layerIndex = pageHost.getSubPage();
            rt.annotations = page.annotations == null ? null : page.annotations.getLayer(rt.layerIndex);
            if (rt.annotations == null) {
                if (page.annotations != null && page.annotations.size() > 0) {
                    rt.layerIndex = page.annotations.size() - 1;
                    rt.annotations = page.annotations.getLayer(rt.layerIndex);
                } else {
                    rt.layerIndex = 0;
                }
            }

            rt.bitmap = null;
            // Read by runRenderTask, where a ready page has the bottom padding taken off the
            // available height.
            rt.ready = pageHost.isRenderable(index);

            if (scalingEnabled && ScoreSettings.allowHighQualityZoom)
                rt.zoomX = pageHost.getZoomScale(sheet, rt.requestId, rt.pageNo);
            else
                rt.zoomX = 1;

            // A stored size is used directly unless the PDF still needs a password and is not
            // open; in that case the sizing job runs instead.
            if (storedSize != null && (page.pdf.passwordInfo == null || !page.pdf.passwordInfo.needPassword || page.pdf.isOpen())) {
                rt.viewSize = new PointF(storedSize.x, storedSize.y);
                runRenderTask(rt, immediate);
            } else {
                RenderRequest request = new RenderRequest();
                request.sheet = sheet;
                request.sheetIndex = subPage;
                request.pageIndex = renderIndex;
                request.viewIndex = index;
                request.listener = this;
                request.offset = storedSize;
                request.renderTask = rt;
                request.page = page;
                beginSizingTask(request);
            }

            // The task is registered whether it was sent to render or is waiting for its size, so
            // later schedulePage calls see its state.
            renderTasks.append(index, rt);
        }
    }

    public HashMap<PdfHandle, TextPageLoader> getSheetCache() {
        return sheetCache;
    }

    /**
     * The task is marked Sizing so schedulePage does not start it twice. If the host refuses the
     * job (scrollToItem returns false), it returns to Idle so it can be scheduled again.
     */
    protected void beginSizingTask(RenderRequest request) {
        // queue a job that determines the page size
        request.renderTask.state = PageState.RenderState.Sizing;

        PageSizeTask sizer = new PageSizeTask(this);
        RenderJob job = new RenderJob(sizer, request.renderTask.requestId, request.renderTask.source, pageHost.hasAnnotationOnPage(request.renderTask.requestId), request.renderTask, request);
        if (!pageHost.scrollToItem(job, true)) {
            request.renderTask.state = PageState.RenderState.Idle;
        }
    }

    /**
     * Works out the render scale and the page region to draw for a task whose page size is known,
     * then queues a PageRenderTask job with the given immediate flag. Without a size it goes back
     * through startPageRender. With no page view, no page or a zero view size, it resets the task
     * to Idle.
     */
    public synchronized void runRenderTask(PageState rt, boolean immediate) {
        AbstractPageView pv = pageHost.getPageView();
        if (pv == null || rt == null || rt.source == null) {
            if (rt != null) rt.state = PageState.RenderState.Idle;
            return;
        }

        if (rt.viewSize == null) {
            startPageRender(rt.requestId, immediate);
        } else {
            PageSettings page = rt.source.getPage(rt.pageNo);

            float vx = pv.getViewWidth();
            float vy = pv.getViewHeight();

            if (page != null && vx != 0 && vy != 0) {
                // Adds the title-bar area back to the available height, converted from pixels to
                // view units as extra * vy / height; for example, extra 100, vy 1000 and height
                // 900 add about 111.1.
                float extra = ScoreSettings.alwaysShowTitleBar ? pageHost.getExtraBottom() * vy / pv.getHeight() :
                        pageHost.getExtraTotal() * vy / pv.getHeight();
                vy += extra;
                if (rt.ready) vy -= pageHost.getBottomPadding();

                rt.state = PageState.RenderState.Rendering;

                float tx = rt.viewSize.x;
                float ty = rt.viewSize.y;

                // With high-quality zoom the scale goes into zoomX, which multiplies the target
                // scale below. Otherwise it goes into zoomY, which this method does not use
                // further.
                if (scalingEnabled) {
                    if (ScoreSettings.allowHighQualityZoom)
                        rt.zoomX = pageHost.getZoomScale(rt.source, rt.requestId, rt.pageNo);
                    else
                        rt.zoomY = pageHost.getZoomScale(rt.source, rt.requestId, rt.pageNo);
                }

                boolean cropped = false;
                // Cropping applies only to loaded PDFs with a stored crop, with auto-crop on, and
                // when the crop does not already cover the whole page at this size.
                if (page.pdf.isLoaded() && page.hasCrop() && autoCrop && !page.isFullPage((int) tx, (int) ty)) {
                    cropped = true;
                }
                if (cropped) {
                    // A crop stored at a pending rotation is recomputed once for this page size, and
                    // the pending rotation is consumed.
                    if (page.cropNeedsUpdate) {
                        // A crop stored with a pending rotation is rotated once for this page
                        // size, and the pending rotation is then cleared so it is not applied
                        // again.
                        page.crop = ViewUtils.rotateRect(page.crop, (int) tx, (int) ty, page.cropRotation, true);
                        page.cropRotation = 0;
                        page.cropNeedsUpdate = false;
                    }

                    // Each edge that lies outside the page or crosses its opposite edge is reset
                    // to the page edge; for example, a right edge of 0 becomes viewSize.x.
                    if (page.crop.left < 0 || page.crop.left > page.crop.right || page.crop.left > rt.viewSize.x)
                        page.crop.left = 0;
                    if (page.crop.right <= 0 || page.crop.right > rt.viewSize.x || page.crop.right <= page.crop.left)
                        page.crop.right = (int) rt.viewSize.x;
                    if (page.crop.top < 0 || page.crop.top > page.crop.bottom || page.crop.top > rt.viewSize.y)
                        page.crop.top = 0;
                    if (page.crop.bottom <= 0 || page.crop.bottom > rt.viewSize.y || page.crop.bottom <= page.crop.top)
                        page.crop.bottom = (int) rt.viewSize.y;

                    // The +1 counts both edges inclusively; for example, a crop from 50 to 549
                    // gives 500.
                    tx = page.crop.width() + 1;
                    ty = page.crop.height() + 1;

                    // make sure not to render more than necessary
                    if (tx > rt.viewSize.x) tx = rt.viewSize.x;
                    if (ty > rt.viewSize.y) ty = rt.viewSize.y;
                }

                // Mode 0 fits the whole page using the smaller ratio, mode 2 fits the height, mode
                // 3 stretches each axis separately, and any other mode fits the width. For a
                // 1000x1500 view and a 500x1000 page: mode 0 and mode 2 give 1.5, other modes give
                // 2, and mode 3 gives 2 across and 1.5 down.
                int pageMode = pageHost.getPageMode(rt.source);
                // calculate scale; mode 3 scales width and height independently
                if (pageMode == 3) {
                    rt.targetWidth = vx / tx;
                    rt.targetHeight = vy / ty;
                } else if (pageMode == 0) {
                    rt.targetWidth = Math.min(vx / tx, vy / ty);
                    rt.targetHeight = rt.targetWidth;
                } else if (pageMode == 2) {
                    rt.targetWidth = vy / ty;
                    rt.targetHeight = rt.targetWidth;
                } else {
                    rt.targetWidth = vx / tx;
                    rt.targetHeight = rt.targetWidth;
                }

                if (scalingEnabled && ScoreSettings.allowHighQualityZoom) {
                    rt.targetWidth *= rt.zoomX;
                    rt.targetHeight *= rt.zoomX;
                }

                // The tile is the rendered page or crop size in pixels; for example, 500x1000 at
                // scale 1.5 gives 750x1500.
                rt.tileOffset = new Point((int) (tx * rt.targetWidth), (int) (ty * rt.targetHeight));

                // Bounds are the crop rectangle scaled into pixels and clamped so they are never
                // larger than the tile.
                if (cropped) {
                    rt.bounds.left = rt.targetWidth * page.crop.left;
                    rt.bounds.right = rt.targetWidth * page.crop.right;
                    rt.bounds.top = rt.targetHeight * page.crop.top;
                    rt.bounds.bottom = rt.targetHeight * page.crop.bottom;

                    if ((int) rt.bounds.width() > rt.tileOffset.x)
                        rt.bounds.right = rt.bounds.left + rt.tileOffset.x;
                    if ((int) rt.bounds.height() > rt.tileOffset.y)
                        rt.bounds.bottom = rt.bounds.top + rt.tileOffset.y;
                } else {
                    rt.bounds.left = 0;
                    rt.bounds.right = rt.tileOffset.x;
                    rt.bounds.top = 0;
                    rt.bounds.bottom = rt.tileOffset.y;
                }

                // Only the first tile size is stored in the view's page data; later renders leave
                // it unchanged.
                PageView targetView = pageHost.getPageViewAt(rt.requestId);
                if (targetView != null && targetView.getPageData().tileOffset == null)
                    targetView.getPageData().tileOffset =
                            new Point(rt.tileOffset.x, rt.tileOffset.y);

                PageRenderTask renderer = new PageRenderTask(this, rt);
                RenderJob job = new RenderJob(renderer, rt.requestId, rt.source, pageHost.hasAnnotationOnPage(rt.requestId), rt);
                // As in beginSizingTask, a refused job returns the task to Idle.
                if (!pageHost.scrollToItem(job, immediate)) {
                    rt.state = PageState.RenderState.Idle;
                }
                return;
            } // missing page or zero view size
            rt.state = PageState.RenderState.Idle;
            return;
        }
    }

    // clear the paused flag for this page
    @Override
    public void onResult(int index) {
        // The flag for this index is cleared under the pausedFlags monitor, not the cache monitor.
        synchronized (pausedFlags) {
            pausedFlags.put(index, false);
        }
    }

    public TextPageLoader getSheetData(PdfHandle sheetToRender) {
        return sheetCache.get(sheetToRender);
    }

    /**
     * Only bitmaps are dropped; task states are left unchanged.
     */
    public synchronized void cancelSheetTasks(Song sheet) {
        int count = renderTasks.size();
        for (int i = 0; i < count; i++) {
            PageState rt = renderTasks.valueAt(i);
            if (rt.source == sheet) {
                rt.bitmap = null;
            }
        }
    }

    /**
     * Inputs for a sizing job: the song, its sub-song index, the in-song page and its settings,
     * the view index, any stored size, the PageState to fill and the callback.
     */
    class RenderRequest {
        public DocumentLoader.ResultCallback listener = null;
        public Song sheet = null;
        public int sheetIndex = -1;
        public PageSettings page = null;
        public int pageIndex = 0;
        public int viewIndex = 0;
        public PointF offset = null;
        public PageState renderTask = null;
    }
}
