/*
 * Drives a paged sheet-music view: it holds the loaded setlist in a PageManager, moves between
 * pages, songs and annotation layers, and keeps rendering and native document memory in step with
 * the visible page. Loads run on a bounded thread pool through execute and then post a message
 * through the MessageRelay, so onMessage finishes them on the handler thread in loadPage. The busy
 * flag is set during loads and relayouts, and while it is set refreshScroll, getRenderData and
 * scrollToItem do nothing. renderAhead and renderBehind set the window of pages kept rendered
 * around the current one. attach must run first, since initViews creates the helpers that most
 * methods dereference.
 */
package com.quabevel.mobilesheetspro.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.radaee.pdf.Document;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.settings.PedalSettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.database.AnnotationIterator;
import com.quabevel.mobilesheetspro.database.AnnotationLayers;
import com.quabevel.mobilesheetspro.database.PageLayout;
import com.quabevel.mobilesheetspro.database.PageMarker;
import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.database.SetlistSongEntry;
import com.quabevel.mobilesheetspro.common.PdfLibrary;
import com.quabevel.mobilesheetspro.common.PdfRenderLibrary;
import com.quabevel.mobilesheetspro.common.PdfRenderHandle;
import com.quabevel.mobilesheetspro.common.MessageRelay;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.render.PageState;
import com.quabevel.mobilesheetspro.render.PageRenderCache;
import com.quabevel.mobilesheetspro.render.RenderJobQueue;
import com.quabevel.mobilesheetspro.render.RenderJob;
import com.quabevel.mobilesheetspro.render.PageLoader;
import com.quabevel.mobilesheetspro.adapter.AbstractPageView;
import com.quabevel.mobilesheetspro.adapter.PageAdapter;
import com.quabevel.mobilesheetspro.adapter.PagedScrollView;
import com.quabevel.mobilesheetspro.chordpro.ChordProDocument;
import com.quabevel.mobilesheetspro.chordpro.TextPageLoader;
import com.quabevel.mobilesheetspro.ui.annotations.StampAnnotation;
import com.quabevel.mobilesheetspro.ui.annotations.Annotation;
import com.quabevel.mobilesheetspro.ui.views.PageView;
import com.quabevel.mobilesheetspro.export.DocumentIo;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.ViewUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implements the relay listener so that work finished on executor threads can be completed on the
 * handler thread through onMessage.
 */
public class SheetController implements MessageRelay.MessageListener
{
    CoreApplication host;
    /**
     * A weak reference does not keep the activity from being collected; onMessage and
     * updateScreenSize return early when it has been cleared, while getActivity, attach and
     * insertSong use it directly.
     */
    WeakReference<Context> contextRef;
    PageManager state;
    /**
     * Read once when the class loads and used only to size the first executor's core and maximum
     * thread counts.
     */
    private static int cpuCount = Runtime.getRuntime().availableProcessors();

    /**
     * When true, getZoomScale uses the landscape zoom, getPageMode returns the row count, and in
     * view mode 0 with half-landscape display the page height used for measuring is doubled.
     */
    boolean reverseLayout = false;
    /**
     * Reported by isScrollEnabled; both setters invalidate the child page views so they redraw
     * with the new value.
     */
    boolean autoFit = true;

    /**
     * Starts true, so nothing is scheduled and getRenderData returns null before the first load
     * completes; loadSongAsync and recalculateLayout set it, and loadPage or the relayout callback
     * clear it.
     */
    boolean busy = true;

    /**
     * Pages rendered ahead of the current page; getRenderLimit adds renderBehind and the current
     * page, so the defaults give 5 + 3 + 1 = 9.
     */
    int renderAhead = 5;
    /**
     * attach lowers both counts on low-memory devices and reduceRenderQuality decrements them, but
     * setSongList restores 5 and 3 unless setRenderCounts has locked them.
     */
    int renderBehind = 3;
    /**
     * Stays -1 until set; the code branches on modes 0, 1, 2, 3 and 9, and showEmptyView forces 0.
     */
    protected int viewMode = -1;

    /**
     * Set by setRenderCounts so that setSongList stops resetting the render window to its
     * defaults.
     */
    boolean cacheSizeLocked = false;
    /**
     * True while refreshAnnotations re-imports changed files; it keeps the layout request to one
     * per pass and is exposed through isUpdatingLayout.
     */
    boolean updatingLayout = false;

    /**
     * Filled by updateScreenSize, which stores the adjusted height value in x and the adjusted
     * width value in y.
     */
    protected Point viewSize = new Point();
    /**
     * Display size in pixels, from the full screen size when the status bar is hidden and from the
     * display metrics otherwise; getPageSize and refreshPageAnnotation measure against it.
     */
    protected Point screenSize = new Point();

    /**
     * When false, refreshScroll schedules no render jobs even after a load has finished.
     */
    boolean fitToScreen = true;

    /**
     * When set, attachPageView skips running applyPendingRefresh on the new view's layout.
     */
    boolean alignPending = false;

    /**
     * Extra space set by setExtraSpace; getPageHeight adds each part only under its own condition.
     */
    int extraTop = 0;
    int extraBottom = 0;

    /**
     * Set by reduceRenderQuality; resumeAfterMemory relays out all pages once and then clears it.
     */
    boolean lowMemory = false;

    /**
     * Fallback column and row counts used by getPageMode when a song has no layout settings or its
     * layout shows a footer.
     */
    int overrideWidth = 0;
    int overrideHeight = 0;

    /**
     * Passed to refreshRender at the start of each async load, so when true native document memory
     * is released as well.
     */
    boolean pendingRefresh = false;
    /**
     * Every sync message sent from page moves and show or hide events requires this flag and a
     * connected sync session.
     */
    boolean syncHost = false;

    /**
     * Index of the selected annotation layer, wrapped by moveSubPage into the range 0 to
     * subPageCount - 1; subPageCount is the largest layer count on any page of the current song,
     * at least 1.
     */
    int subPage = 0;
    int subPageCount = 1;

    PageListener pageListener = null;

    /**
     * Run at the end of every loadPage after the listener is notified; it stays set, so it runs
     * again on each later load until replaced.
     */
    Runnable pendingAction;

    boolean pinching = false;
    /**
     * Receives the absolute page position each time notifyPageListener runs after a page change.
     */
    public interface PageListener
    {
        void onPageChanged(int page);
    }

    /**
     * Returns the manager's pendingLayout field, not the layout that getSetlist returns.
     */
    public Setlist getSongBook() {
        return state.pendingLayout;
    }

    public int getRenderAhead() {
        return renderAhead;
    }

    public void toggleAutoFit() {
        autoFit = !autoFit;
        if(pageView != null)
            pageView.invalidateChildViews();
    }

    public int getRenderBehind() {
        return renderBehind;
    }

    /**
     * True only in view mode 0 with a reversed layout and both half-landscape display and
     * half-page turns enabled; goToPage then never uses single-step animated turns.
     */
    public boolean isSplitLayout() {
        return viewMode == 0 && reverseLayout && ScoreSettings.showHalfLandscape &&
                ScoreSettings.useHalfPageTurn;
    }

    public int getSubPage() {
        return subPage;
    }

    public Point getScreenSize() {
        return screenSize;
    }

    public ViewGroup getContainer() {
        return container;
    }

    /**
     * Overridable id of the container that attach looks up; attachPageView inserts the page view
     * into that container.
     */
    protected int getSongRenderLayoutId() {
        return ViewIds.songRenderLayout;
    }

    ViewGroup container = null;

    /**
     * Holds at most 10 waiting tasks; with DiscardOldestPolicy a full queue drops its oldest
     * waiting task to admit a new one instead of rejecting the new one.
     */
    ArrayBlockingQueue<Runnable> taskQueue = new ArrayBlockingQueue<Runnable>(10);

    /**
     * Core threads are max(2, cpuCount) and the maximum is max(2 × cpuCount, 4); with 4 processors
     * that gives 4 core and 8 maximum threads, idle threads ending after 60 seconds.
     */
    ThreadPoolExecutor executor = new ThreadPoolExecutor(
                Math.max(2, cpuCount),
                Math.max(cpuCount * 2, 4),
                60,
                TimeUnit.SECONDS,
                taskQueue,
                new ThreadPoolExecutor.DiscardOldestPolicy());

    public RenderJobQueue getNavigator() {
        return navigator;
    }

    public Point getViewSize() {
        return viewSize;
    }

    /**
     * The job queue, render cache and page loader stay null until initViews runs from attach.
     */
    RenderJobQueue navigator = null;
    PageRenderCache renderer = null;
    PageLoader scrollHelper = null;

    public PageManager getState() {
        return state;
    }

    DocumentLoader renderManager = null;

    /**
     * Relays messages posted from worker threads back to onMessage.
     */
    MessageRelay handler;

    /**
     * Set by attachPageView; many methods dereference it without a null check and so need a view
     * attached first.
     */
    AbstractPageView pageView = null;

    /**
     * Returns null when no page view has been attached yet.
     */
    public PageView getPageViewAt(int i) {
        if(pageView != null) {
            return pageView.getPageView(i);
        }

        return null;
    }

    /**
     * Starts from the view height, adds extraTop unless the title bar is always shown, and adds
     * extraBottom when the view is offset from its parent's top outside view mode 3. For example a
     * 1000 px view with extraTop 60, extraBottom 40 and a non-zero top gives 1100.
     */
    public int getPageHeight() {
        int cur = (int) pageView.getViewHeight();

        if(!ScoreSettings.alwaysShowTitleBar)
            cur += extraTop;
        if(pageView.getTop() != 0 && viewMode != 3)
            cur += extraBottom;

        return cur;
    }

    public int getPageWidth() {
        return (int) pageView.getViewWidth();
    }

    public int getExtraTop() {
        return extraTop;
    }

    public int getExtraTotal() {
        return extraTop + extraBottom;
    }

    public int getPageCount() {
        return state.getPageCount();
    }

    public int getRenderLimit() {
        return renderAhead + renderBehind + 1;
    }

    public int getPageTurnMode() {
        return pageView.getPageTurnMode();
    }

    /**
     * On the song's last page, view mode 3 only scrolls to a top offset of 0 or 400 depending on
     * alignFirstToTop and other modes do nothing; otherwise the view is told its layout is ready
     * and the jump is made relative to the song's first page.
     */
    public void goToLastPage() {
        Song song = getCurrentSong();
        if (song == null)
            return;

        if (getCurrentSubPage() == song.totalPages - 1) {
            if(viewMode == 3) {
                pageView.scrollTo(0, ScoreSettings.alignFirstToTop?0:400);
            }
        } else {
            pageView.onLayoutReady();
            goToRelativePage(song.totalPages - 1, true);
        }
    }

    /**
     * Searches forward from the page after the current one, wrapping to page 0, for the first page
     * whose settings have a listEntry, and jumps there. The search ends on reaching the current
     * page again, so the current page itself is never chosen. For example with 5 pages and current
     * page 3 it checks 4, 0, 1, 2.
     */
    public boolean gotoNextContentPage() {
        Song song = getCurrentSong();
        int curPage = getCurrentSubPage();

        if (song != null) {
            int fLoop = curPage + 1;
            if (fLoop >= song.totalPages)
                fLoop = 0;

            while (fLoop != curPage) {
                PageSettings ps = song.pages.get(fLoop);

                if (ps != null) {
                    if (ps.listEntry != null) {
                        goToRelativePage(fLoop, true);
                        return true;
                    }
                }
                fLoop++;

                if (fLoop >= song.totalPages)
                    fLoop = 0;
            }
        }
        return false;
    }

    /**
     * Performs a forward step on the page view rather than only testing, and returns whether the
     * step happened.
     */
    public boolean canScrollForward() {
        return pageView.stepForward();
    }

    /**
     * Mirror of gotoNextContentPage searching backward with wrap-around; with 5 pages and current
     * page 1 it checks 0, 4, 3, 2 and never the current page.
     */
    public boolean gotoPreviousContentPage() {
        Song song = getCurrentSong();
        int curPage = getCurrentSubPage();

        if (song != null) {
            int bLoop = curPage - 1;
            if (bLoop < 0)
                bLoop = song.totalPages - 1;

            while (bLoop != curPage) {
                PageSettings ps = song.pages.get(bLoop);
                if (ps != null) {
                    if (ps.listEntry != null) {
                        goToRelativePage(bLoop, true);
                        return true;
                    }
                }

                bLoop--;
                if (bLoop < 0)
                    bLoop = song.totalPages - 1;
            }
        }

        return false;
    }

    /**
     * Performs a backward step on the page view and returns whether it happened.
     */
    public boolean canScrollBackward() {
        return pageView.stepBackward();
    }

    /**
     * The jump target is the absolute position minus the sub index, the song's first page; for
     * example position 12 at sub index 3 goes to 9. On the first page, mode 3 only rescrolls to
     * its top offset.
     */
    public void goToFirstPage() {
        if (getCurrentSong() == null)
            return;

        int cur = getCurrentSubPage();
        if (cur == 0) {
            if(viewMode == 3) {
                pageView.scrollTo(0, ScoreSettings.alignFirstToTop?0:400);
            }
        } else {
            pageView.onLayoutReady();
            goToPage(getCurrentPage() - cur, true);
        }
    }

    /**
     * Only single-file ChordPro or text songs are remeasured. The base computePageSizeAndCheck always
     * returns false.
     */
    protected void refreshPendingPages() {
        // Tracks whether any song's page size changed so the layout is rebuilt at most once after
        // the loop.
        boolean refreshed = false;

        SongList layout = state.layout;
        if (layout != null) {
            for (Song song : layout.songs) {
                // Only songs made of exactly one file qualify; createRenderer lays the file out
                // and caches its loader, and may return null, which is passed on to
                // computePageSizeAndCheck as it is.
                if (song.songs.size() == 1) {
                    PdfHandle pdf = song.songs.get(0);
                    if (pdf.isChordProFile() || pdf.isTextFile()) {
                        refreshed |= computePageSizeAndCheck(song, createRenderer(pdf));
                    }
                }
            }
        }

        if (refreshed)
            state.refreshLayout();
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Builds only the relay and the page manager; views, caches and loaders come later from
     * attach.
     */
    public SheetController(CoreApplication host, Context context) {
        contextRef = new WeakReference<Context>(context);
        this.host = host;

        handler = new MessageRelay(this);

        state = new PageManager(host);
    }

    /**
     * Dispatches on msg.what: 1 and 3 show the bundle's message text as a long toast or a dialog,
     * 2 a fixed invalid-song toast, 4 and 5 finish an async load, 6 shows a load error on a page
     * view, 7 and 8 step the view, and -999 shows an OK dialog.
     */
    @Override
    public void onMessage(Message msg) {
        // Messages arriving after the context has been collected are dropped.
        Context context = contextRef.get();
        if (context == null)
            return;

        switch (msg.what) {
            case 1:
            {
                // A missing message key yields an empty string.
                String text = AppUtils.getStringOrDefault(msg.getData(), "message", "");
                AppUtils.showLongToast(context, text);
                break;
            }
            case 2:
            {
                AppUtils.showLongToast(context, context.getString(StringResourceIds.invalid_song));
                break;
            }
            case 3:
            {
                String text = AppUtils.getStringOrDefault(msg.getData(), "message", "");
                AppUtils.showMessageDialog(context, text);
                break;
            }
            case 4:
            {
                showPageOffset(msg.getData().getInt("page"));
                break;
            }
            case 5:
            {
                loadSongPage(msg.getData().getInt("songIndex"), msg.getData().getInt("page"));
                break;
            }
            case 6:
            {
                // The page index travels in arg1, as posted by requestPage.
                int page = msg.arg1;
                PageView v = pageView.getPageView(page);
                if (v != null) {
                    // getSubPageCountAt maps the absolute page to a song index through the page
                    // manager, so the error is shown with the song that owns that page.
                    v.showLoadError(null, getSongAt(getSubPageCountAt(page)));
                }
                break;
            }
            case 7:
            {
                // Posted by requestNextSong; handled as one forward step of the page view.
                canScrollForward();
                break;
            }
            case 8:
            {
                // Posted by requestPrevSong; handled as one backward step of the page view.
                canScrollBackward();
                break;
            }
            case -999:
            {
                // The OK handler compares identity, so only the host's current activity that is
                // also this controller's context gets finished.
                AppUtils.showOkDialog(context, AppUtils.getStringOrDefault(msg.getData(), "message", ""), (dialog, which) -> {
                    Activity activity = host.currentActivity;

                    if (activity != null && activity ==  context) {
                        activity.finish();
                    }
                });
                break;
            }
        }
    }

    public boolean isReversed()
    {
        return reverseLayout;
    }

    // loads a Song book
    protected void loadSongAsync(Setlist songBook, boolean sameSong, int pageOffset, int toPage) {
        final Setlist currentSongBook = songBook;
        final boolean currentSong = sameSong;

        // Blocks render scheduling and render-data lookups until loadPage clears it on the handler
        // thread.
        busy = true;
        // Each load starts on the first annotation layer.
        subPage = 0;

        state.clearState();

        for(Song song : songBook.songs)
        {
            host.database.loadSongData(song);
            host.annotationCache.updateAnnotations(song);
        }

        setSongList(songBook);
        pageView.resetOffsets();
        onSongLoaded();
        int toPageFinal = pageOffset >= 0? pageOffset : 0;

        execute(() -> {
            renderer.clearCaches();
            refreshRender(pendingRefresh);

            // The layout is rebuilt only when some file was re-imported.
            if (refreshAnnotations(currentSongBook)) {
                state.refreshLayout();
            }

            // wait until the page view has some dimensions
            try {
                // Polls every 10 ms with no time limit, so this worker thread waits until the page
                // view has been measured; an interrupt ends the wait early and the load continues.
                while (pageView.getWidth() <= 0) {
                    Thread.sleep(10);
                }
            } catch (InterruptedException ie) {
            }

            refreshPendingPages();

            // Same-song loads go to showPageOffset with an absolute page; others go to
            // loadSongPage with a song index and a page within that song.
            Message msgTask = handler.getHandler().obtainMessage(
                    currentSong ? 4 : 5);

            if (!currentSong)
                msgTask.getData().putInt("songIndex", toPageFinal);
            msgTask.getData().putInt("page", toPage);

            handler.post(msgTask);
        }, true);
    }

    public boolean isScrollEnabled() {
        return autoFit;
    }

    /**
     * Per-page transform with zoom percentages and offsets, held by the page manager.
     */
    public TransformMatrix getPageInfo(int page) {
        return state.getPage(page);
    }

    public int getCurrentPage() {
        return state.currentPosition;
    }

    /**
     * True for view modes 1 and 9.
     */
    public boolean isSinglePageView() {
        return viewMode == 1 ||
                viewMode == 9;
    }

    /**
     * With pending content it starts a full asynchronous relayout; otherwise it only reschedules
     * render jobs. Returns whether a relayout was started, and false when there is no manager.
     */
    public boolean applyPendingRefresh() {
        PageManager manager = state;
        if (manager == null)
            return false;

        boolean changed = manager.hasPendingContent();
        if (changed) {
            recalculateLayout(false);
        } else {
            refreshScroll();
        }
        return changed;
    }

    public boolean isPinching() {
        return pinching;
    }

    /**
     * Recycles the shared annotation cache, then clears the bitmap of every stamp annotation on
     * every page of the loaded setlist. Any exception ends the pass silently, leaving the
     * remaining stamps untouched.
     */
    public void clearAnnotationBitmaps() {
        try {
            if (host.database != null && host.database.annotationCache != null) {
                host.database.annotationCache.recycleAll();
            }

            SongList list = getSetlist();
            if (list == null)
                return;

            Iterator<Song> iterator = list.songs.iterator();
            while (iterator.hasNext()) {
                for (PageSettings page : iterator.next().pages) {
                    if (page.annotations != null) {
                        AnnotationIterator annotations = page.annotations.annotationIterator();
                        while (annotations.hasNext()) {
                            Annotation annotation = annotations.next();
                            // type 3 annotations hold a bitmap
                            if (annotation.getType() == 3) {
                                ((StampAnnotation) annotation).setBitmap(null);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public void releaseAnnotations() {
        clearAnnotationBitmaps();
    }

    /**
     * Does nothing when the value is unchanged. Otherwise the screen size is recomputed first,
     * since the reversed half-landscape width depends on the new value, and with a view attached
     * all rendering is reset and applyPendingRefresh is queued for the view's next layout.
     */
    public void changeReverseLayout(boolean reversed) {
        if (reversed != reverseLayout) {
            reverseLayout = reversed;
            updateScreenSize();

            if (pageView != null) {
                refreshRender(false);
                pageView.refreshAllPages();
                postLayout(this::applyPendingRefresh);
            }
        }
    }

    /**
     * Creates the document loader, the job queue, the page loader built on that queue, and the
     * render cache; called from attach, so none of these exist before it.
     */
    protected void initViews() {
        renderManager = new DocumentLoader(null, host, contextRef.get());
        navigator = new RenderJobQueue(this);
        scrollHelper = new PageLoader(navigator);
        renderer = new PageRenderCache(this);
    }

    /**
     * Clears page manager state and both native caches. An UnsatisfiedLinkError marks the quality
     * render library unavailable so later calls skip it; other failures are ignored.
     */
    public void releaseResources() {
        state.clearState();
        try {
            PdfLibrary.releaseCache();
            if (PdfRenderLibrary.available)
                PdfRenderLibrary.releaseCache();
        } catch (Exception | ExceptionInInitializerError e) {
        } catch (UnsatisfiedLinkError ule) {
            PdfRenderLibrary.available = false;
        }
    }

    /**
     * Forces view mode 0 and attaches a new scroll view with a new adapter; needs the container
     * from attach and a live context.
     */
    public void showEmptyView() {
        viewMode = 0;
        attachPageView(new PagedScrollView(contextRef.get()),
                createAdapter(), true);
    }

    /**
     * With moveIfNeeded, a current page past the end moves to the last page, then to page 0, and
     * if both moves fail the position and sub index are set to 0 directly. For example with 6
     * pages and position 8 it tries page 5 first.
     */
    public void refreshView(boolean moveIfNeeded) {
        refreshRender(false);
        if(moveIfNeeded) {
            PageManager manager = state;
            if (manager != null) {
                // make sure we're on a valid page
                manager.refreshLayout();

                if(getCurrentPage() >= getPageCount()) {
                    if(!goToPage(getPageCount() - 1, false))
                        if(!goToPage(0, false))
                        {
                            state.currentPosition = 0;
                            state.currentSubIndex = 0;
                        }
                }
            }
        }

        if(pageView != null)
            pageView.refreshAllPages();

        refreshScroll();
    }

    /**
     * A sync host sends its song index and sub page, while a client reports playback as started;
     * nothing is sent unless syncHost is set and a session is connected.
     */
    void syncHostOnShow() {
        if (syncHost && host.isSyncConnected()) {
            if (host.syncManager.isHosting())
                host.syncManager.sendPageRange(getCurrentSongIndex(),
                        getCurrentSubPage(), true);
            else
                host.syncManager.sendPlaybackState(true);
        }
    }

    protected PageAdapter createAdapter() {
        return new PageAdapter(getActivity(), this);
    }

    /**
     * Same as syncHostOnShow, except that a client reports playback as stopped.
     */
    void syncHostOnHide() {
        if (syncHost && host.isSyncConnected()) {
            if (host.syncManager.isHosting())
                host.syncManager.sendPageRange(getCurrentSongIndex(),
                        getCurrentSubPage(), true);
            else
                host.syncManager.sendPlaybackState(false);
        }
    }

    /**
     * Posts message 6 with the page in arg1 so the load error is shown on the handler thread.
     */
    public void requestPage(int index) {
        Message msg = handler.getHandler().obtainMessage(
                6, index, -1);
        handler.post(msg);
    }

    /**
     * Removes the song's style entry keyed by the song's own index field, removes the song and
     * rebuilds the page map before resetting rendering and releasing native documents. The cache
     * is resized only when the removed song had loaded pages, and updateSongAt then moves to the
     * song now at the same index.
     */
    public void removeSong(int index) {
        Setlist layout = state.layout;
        if (layout != null) {
            Song toRemove = layout.getSongAt(index);
            if (toRemove == null)
                return;

            SparseArray<SetlistSongEntry> songStyles = state.layout.songStyles;
            if (songStyles != null)
                songStyles.remove(toRemove.index);
            layout.removeSong(toRemove);
            state.rebuildPageMap();

            refreshRender(false);
            releaseNativeMemory();

            if (PageManager.hasLoadedPages(toRemove)) {
                renderManager.configureCache(state.layout, getRenderLimit());
            }

            updateSongAt(toRemove, index);
        }
    }

    /**
     * Rebuilds the layout and rendering, then, past the end, moves to the last page; for example
     * with 7 pages and position 7 it moves to 6. Otherwise the listener is notified directly.
     */
    public void clampPageToCount()
    {
        state.refreshLayout();
        refreshRender(false);

        int count = state.getPageCount();

        if(getCurrentPage() >= count) {
            count--;
            moveToPage(count);
        }
        else {
            notifyPageListener();
        }
    }

    /**
     * Unchecked cast; returns null once the context is collected and throws ClassCastException if
     * the context is not an Activity.
     */
    public Activity getActivity() {
        return (Activity) contextRef.get();
    }

    /**
     * Shrinks the render window by one page on each side without letting renderBehind fall below
     * 1. If renderAhead reaches 0 it is set back to 1 and the method returns before touching the
     * cache. For example 5 and 3 become 4 and 2, a limit of 7, while 1 and 1 stay 1 and 1.
     */
    public void reduceRenderQuality() {
        renderAhead--;
        renderBehind--;

        if(renderBehind < 1)
            renderBehind = 1;

        if(renderAhead == 0) {
            renderAhead = 1;
            return;
        }

        Log.d("mbs_pro", "Out of memory, adjusting pages to render to: " + getRenderLimit());

        // The cache is resized to the smaller limit, native documents are released and stale
        // render tasks cancelled, then lowMemory is set for resumeAfterMemory.
        renderManager.configureCache(state.layout, getRenderLimit());
        releaseNativeMemory();
        renderer.cancelStaleTasks(true);

        lowMemory = true;
    }

    public AbstractPageView getPageView() {
        return pageView;
    }

    /**
     * Reschedules render jobs before telling the listener the new absolute position.
     */
    protected void notifyPageListener() {
        refreshScroll();

        if(pageListener != null)
            pageListener.onPageChanged(state.currentPosition);
    }

    /**
     * With use set and the pedal song-change guard on, nothing happens while PedalController
     * reports the page at an edge. Mode 2 goes back one page, and modes 1 and 9 step once or jump
     * back two pages by turn mode. Otherwise it makes a 200 ms backward step and queues a second
     * one on the view; the start message appears when either step cannot move.
     */
    public void prevPage(boolean use) {
        if(use && PedalSettings.preventPedalChangeSong
                && PedalController.isPageAtEdge(this))
            return;

        if (viewMode == 2) {
            goToPage(getCurrentPage() - 1, true);
            return;
        }
        if (viewMode == 1 || viewMode == 9) {
            if (pageView.getPageTurnMode() == 1) {
                pageView.stepBackward();
                return;
            }
            if (pageView.getPageTurnMode() == 2) {
                goToPage(getCurrentPage() - 2, true);
                return;
            }
        }

        pageView.setTurnDuration(200);
        if(pageView.stepBackward()) {
            // The queued step rechecks the pedal guard, since the first step may have reached an
            // edge.
            pageView.addPendingRunnable(() -> {
                if(use && PedalSettings.preventPedalChangeSong
                        && PedalController.isPageAtEdge(SheetController.this))
                    return;

                pageView.setTurnDuration(200);
                if(!pageView.stepBackward())
                {
                    pageView.showStartMessage();
                }
            });
        }
        else
            pageView.showStartMessage();
    }

    /**
     * Acts only after reduceRenderQuality set lowMemory, relaying out all pages once and
     * rescheduling jobs.
     */
    public void resumeAfterMemory() {
        if(lowMemory) {
            lowMemory = false;
            if(pageView != null)
                pageView.relayoutAllPages();

            refreshScroll();
        }
    }

    /**
     * Mirror of prevPage moving forward: the pedal guard uses PedalController.canAdvanceLink, mode
     * 2 adds one page, modes 1 and 9 step or add two, and otherwise two 200 ms forward steps are
     * made, showing the end message when a step cannot move.
     */
    public void nextPage(boolean use) {
        if(use && PedalSettings.preventPedalChangeSong
                && PedalController.canAdvanceLink(this))
            return;

        if (viewMode == 2) {
            goToPage(getCurrentPage() + 1, true);
            return;
        }
        if (viewMode == 1 || viewMode == 9) {
            if (pageView.getPageTurnMode() == 1) {
                pageView.stepForward();
                return;
            }
            if (pageView.getPageTurnMode() == 2) {
                goToPage(getCurrentPage() + 2, true);
                return;
            }
        }

        pageView.setTurnDuration(200);
        if(pageView.stepForward()) {
            // The queued step rechecks the pedal guard before moving again.
            pageView.addPendingRunnable(() -> {
                if(use && PedalSettings.preventPedalChangeSong
                        && PedalController.canAdvanceLink(SheetController.this))
                    return;

                pageView.setTurnDuration(200);
                if(!pageView.stepForward())
                {
                    pageView.showEndMessage();
                }
            });
        }
        else
            pageView.showEndMessage();
    }

    public int getExtraBottom() {
        return extraBottom;
    }

    /**
     * Cancels pending loads and jobs and stops the page loader without restarting it.
     */
    public void reload() {
        resetRendering();
    }

    /**
     * In mode 1 a scroll in progress is stopped first; then pending loads and queued jobs are
     * dropped and native documents released, while the layout stays.
     */
    public void pauseRendering() {
        if (viewMode == 1) {
            if (pageView != null)
                pageView.stopScrolling();
        }

        renderManager.clearPending();
        navigator.cancelAll();
        releaseNativeMemory();
    }

    public int getCurrentSubPage() {
        return state.currentSubIndex;
    }

    /**
     * Schedules render jobs only when no load is in progress and fit-to-screen is on; calls during
     * a load do nothing.
     */
    public void refreshScroll() {
        if (!busy && fitToScreen)
            navigator.scheduleJobs();
    }

    public Song getCurrentSong() {
        return state.currentSheet;
    }

    /**
     * Finds the largest annotation layer count on any page of the current song, at least 1, and
     * clamps subPage into range. For example pages with 1, 3 and 2 layers give 3, and a subPage of
     * 4 becomes 2.
     */
    public void updateSubPageCount() {
        Song song = getCurrentSong();

        if (song != null) {
            int max = 1;
            for (PageSettings ps : song.pages) {
                AnnotationLayers layers = ps.annotations;
                if (layers != null && layers.size() > max) {
                    max = ps.annotations.size();
                }
            }

            subPageCount = max;
        } else
            subPageCount = 1;

        if (subPage >= subPageCount)
            subPage = subPageCount - 1;
    }

    public int getCurrentSongIndex() {
        return state.currentSheetIndex;
    }

    /**
     * Resets zoom through shouldZoomIn with the scope from applyZoomToAllPages, and so changes
     * state rather than only testing.
     */
    public boolean canZoomIn() {
        return shouldZoomIn(ScoreSettings.applyZoomToAllPages);
    }

    public PageRenderCache getRenderer() {
        return renderer;
    }

    public void rebuildLayout() {
        scrollHelper.startLoader();
        refreshScroll();
    }

    public int getOverrideHeight() {
        return overrideHeight;
    }

    /**
     * Posted so the step happens on the handler thread.
     */
    public void requestNextSong() {
        handler.postEmpty(7);
    }

    public int getOverrideWidth() {
        return overrideWidth;
    }

    public void requestPrevSong() {
        handler.postEmpty(8);
    }

    public ThreadPoolExecutor getExecutor() {
        return executor;
    }

    /**
     * Cancels all pending work, then empties the render cache without restarting the page loader.
     */
    public void recalculateAndRender() {
        resetRendering();
        renderer.clearAll();
    }

    public DocumentLoader getRenderManager() {
        return renderManager;
    }

    /**
     * Drops pending document loads, cancels queued jobs and stops the background page loader;
     * refreshRender follows it by clearing the cache and restarting the loader.
     */
    public void resetRendering() {
        renderManager.clearPending();
        navigator.cancelAll();
        scrollHelper.stopLoader();
        navigator.cancelAll();
    }

    /**
     * Animated moves apply only outside modes 2 and 3 and split layout: a distance of exactly one
     * page becomes a view step, anything else a direct jump. After a successful move, a sync host
     * sends its song and sub page while a client sends the requested page, and a client also
     * reports the new song index when the move crossed songs.
     */
    public boolean goToPage(int pageNum, boolean flingVisual) {
        int song;
        boolean result;

        if (flingVisual && viewMode != 2 &&
                viewMode != 3 && !isSplitLayout()) {
            int diff = pageNum - getCurrentPage();

            // The song index is read before the move so a song change can be detected afterwards.
            song = getCurrentSongIndex();

            if (diff == 1) {
                result = pageView.stepForward();
            } else if (diff == -1) {
                result = pageView.stepBackward();
            } else {
                result = pageView.goToPage(pageNum);
            }
        } else {
            song = getCurrentSongIndex();
            result = pageView.goToPage(pageNum);
        }

        if (result) {
            if (syncHost && host.isSyncConnected()) {
                if (host.syncManager.isHosting()) {
                    host.syncManager.sendPageRange(getCurrentSongIndex(), getCurrentSubPage(), true);
                } else {
                    host.syncManager.sendPageSelection(pageNum, flingVisual);
                }
            }

            // if in sync client mode and a song change occurred, notify the host
            if (song != getCurrentSongIndex() && syncHost && host.isSyncConnected() && !host.syncManager.isHosting()) {
                host.syncManager.sendPageIndex(getCurrentSongIndex());
            }
        }

        return result;
    }

    public Song getSongAt(int sheetIndex) {
        return state.getSheet(sheetIndex);
    }

    /**
     * With release, rendering and page views are reset first. The worker relays out each song for
     * which hasLockedSong is true and a loader is cached for its first file; the handler then
     * returns to the same song and sub page, clamped to the song's last page. When a layout
     * changed, that return waits 250 ms and clampPageToCount runs first.
     */
    public void recalculateLayout(boolean release) {
        if (release) {
            refreshRender(false);
            if (pageView != null)
                pageView.refreshAllPages();
        }

        busy = true;

        execute(() -> {
            // Size, song and position are captured before the relayout so the handler can return
            // to the same place afterwards.
            int width = getPageWidth();
            int height = getPageHeight();
            Song song = getCurrentSong();
            int songIndex = getCurrentSongIndex();
            int subIndex = getCurrentSubPage();
            SongList layout = state.layout;
            boolean changed = false;

            if (layout != null) {
                for (Song item : layout.songs) {
                    if (item.hasLockedSong()) {
                        TextPageLoader loader = renderer.getSheetData(item.songs.get(0));
                        if (loader != null) {
                            loader.relayout(width, height);
                            changed |= computePageSizeAndCheck(item, loader);
                            // Render tasks for that song are cancelled once it has been relaid
                            // out.
                            renderer.cancelSheetTasks(item);
                        }
                    }
                }
            }

            // Copied into an effectively final local so the posted lambda can capture it.
            boolean layoutChanged = changed;
            handler.getHandler().post(() -> {
                if (layoutChanged) {
                    pageView.postDelayed(() -> {
                        busy = false;
                        pageView.refreshAllPages();
                        Setlist current = state.layout;
                        if (current != null && song != null) {
                            int start = current.getStartOffset(songIndex);
                            int pages = song.totalPages;
                            // For example a song starting at 10 with 4 pages and a saved sub index
                            // of 6 goes to page 13.
                            goToPage(start + (subIndex >= pages ? pages - 1 : subIndex), false);
                        }
                        refreshScroll();
                    }, 250L);
                    clampPageToCount();
                } else {
                    busy = false;
                    refreshScroll();
                    Setlist current = state.layout;
                    if (current != null && song != null) {
                        int start = current.getStartOffset(songIndex);
                        int pages = song.totalPages;
                        goToPage(start + (subIndex >= pages ? pages - 1 : subIndex), false);
                    }
                }
            });
        }, true);
    }

    public void setAutoFit(boolean autoFit) {
        this.autoFit = autoFit;
        if (pageView != null)
            pageView.invalidateChildViews();
    }

    public void setPinching(boolean pinching) {
        this.pinching = pinching;
    }

    public void setReverseLayout(boolean reversed) {
        reverseLayout = reversed;
    }

    public void setViewMode(int mode) {
        viewMode = mode;
    }

    public boolean isUpdatingLayout() {
        return updatingLayout;
    }

    /**
     * Returns null while busy, so callers such as updatePage skip their work during a load.
     */
    public PageState getRenderData(int index) {
        if (busy)
            return null;

        return renderer.getRenderTask(index);
    }

    /**
     * Resets zoom and pan and returns true whenever a song and page view exist. Mode 3 resets the
     * song's vertical zoom, or every song's for scope 3 and above; mode 1 resets the displayed
     * view or the next page's view; other modes except 0 and 9 return at once. Modes 0 and 9 reset
     * the current page for scope 0, the song's pages for scopes 1 and 2, and the whole setlist
     * beyond that; saves run on the executor.
     */
    public boolean shouldZoomIn(int scope) {
        Song song = getCurrentSong();
        int subIndex = getCurrentSubPage();

        if (song == null || pageView == null)
            return false;

        HashSet<PageSettings> changedPages = new HashSet<>();
        int mode = getViewMode();
        boolean refresh;

        if (mode != 0 && mode != 9) {
            if (mode == 3) {
                if (scope >= 3) {
                    Setlist list = getSetlist();
                    refresh = false;
                    for (Song item : list.songs) {
                        // A song needs resetting when the zoom in use differs from 1: zoomLevel
                        // without resetPanAndZoomOnLoad, scaleFactor with it; both are then set to
                        // 1.
                        if (!ScoreSettings.resetPanAndZoomOnLoad && item.zoomLevel != 1.0f ||
                                ScoreSettings.resetPanAndZoomOnLoad && item.scaleFactor != 1.0f) {
                            item.scaleFactor = 1.0f;
                            item.zoomLevel = 1.0f;
                            refresh = true;
                        }
                    }
                    if (refresh) {
                        execute(() -> getHost().database.resetVerticalZoom(list), true);
                    }
                } else if (!ScoreSettings.resetPanAndZoomOnLoad && song.zoomLevel != 1.0f ||
                        ScoreSettings.resetPanAndZoomOnLoad && song.scaleFactor != 1.0f) {
                    song.scaleFactor = 1.0f;
                    song.zoomLevel = 1.0f;
                    execute(() -> getHost().database.saveVerticalZoom(song, 1.0f), true);
                    refresh = true;
                } else {
                    refresh = false;
                }
            } else {
                if (mode != 1)
                    return true;

                // Falls back to the next page's view when nothing is displayed or the displayed
                // view is not zoomed.
                PageView displayedView = pageView.getDisplayedView();
                if (displayedView == null || displayedView.getZoom() == 1.0f) {
                    displayedView = pageView.getPageView(getCurrentPage() + 1);
                }
                if (displayedView != null && displayedView.getZoom() > 1.0f) {
                    displayedView.setZoom(1.0f);
                    pageView.setIsPanning(false);
                    pageView.refreshAllPages();
                }
                refresh = false;
            }
        } else {
            if (scope == 0) {
                PageSettings page = song.getPage(subIndex);
                // The cached render state's horizontal zoom returns to 1 whether or not anything
                // is saved.
                PageState pageState = renderer.getRenderTask(getCurrentPage());
                if (pageState != null) {
                    pageState.zoomX = 1.0f;
                }
                // Without resetPanAndZoomOnLoad only the in-memory transform is reset, to 100
                // percent zoom and zero offsets, and nothing is stored.
                if (!ScoreSettings.resetPanAndZoomOnLoad) {
                    TransformMatrix matrix = getPageInfo(getCurrentPage());
                    matrix.landscapeOffsetX = 0.0f;
                    matrix.landscapeOffsetY = 0.0f;
                    matrix.offsetX = 0.0f;
                    matrix.offsetY = 0.0f;
                    matrix.zoom = 100.0f;
                    matrix.landscapeZoom = 100.0f;
                    refresh = true;
                } else {
                    // With resetPanAndZoomOnLoad the stored page settings are reset only when the
                    // page has zoom, and that page alone is saved in the background.
                    if (page.hasZoom()) {
                        TransformMatrix matrix = getPageInfo(getCurrentPage());
                        page.fineOffsetX = 0.0f;
                        page.fineOffsetY = 0.0f;
                        page.offsetX = 0.0f;
                        page.offsetY = 0.0f;
                        page.zoomX = 100.0f;
                        page.zoomY = 100.0f;
                        matrix.landscapeOffsetX = 0.0f;
                        matrix.landscapeOffsetY = 0.0f;
                        matrix.offsetX = 0.0f;
                        matrix.offsetY = 0.0f;
                        matrix.zoom = 100.0f;
                        matrix.landscapeZoom = 100.0f;
                        changedPages.add(page);
                    }
                    refresh = false;
                }
                if (changedPages.size() > 0) {
                    execute(() -> getHost().database.savePageZoom(song, false, changedPages), true);
                    refresh = true;
                }
            } else if (scope < 3) {
                PdfHandle pdf = song.getSongAt(subIndex);
                // Scope 2 resets pages from every file of the song, scope 1 only pages from the
                // file at the current sub index. The counter starts at the song's first absolute
                // page, so position 12 at sub index 2 starts at 10, and advances once per page
                // setting.
                boolean allFiles = scope == 2;
                int page = getCurrentPage() - subIndex;
                refresh = false;
                for (PageSettings settings : song.pages) {
                    PageState pageState = renderer.getRenderTask(page);
                    if (pageState != null) {
                        pageState.zoomX = 1.0f;
                    }
                    if (!ScoreSettings.resetPanAndZoomOnLoad) {
                        TransformMatrix matrix = getPageInfo(page);
                        matrix.landscapeOffsetX = 0.0f;
                        matrix.landscapeOffsetY = 0.0f;
                        matrix.offsetX = 0.0f;
                        matrix.offsetY = 0.0f;
                        matrix.zoom = 100.0f;
                        matrix.landscapeZoom = 100.0f;
                        refresh = true;
                    } else if ((allFiles || settings.pdf == pdf) && settings.hasZoom()) {
                        TransformMatrix matrix = getPageInfo(page);
                        settings.fineOffsetX = 0.0f;
                        settings.fineOffsetY = 0.0f;
                        settings.offsetX = 0.0f;
                        settings.offsetY = 0.0f;
                        settings.zoomX = 100.0f;
                        settings.zoomY = 100.0f;
                        matrix.landscapeOffsetX = 0.0f;
                        matrix.landscapeOffsetY = 0.0f;
                        matrix.offsetX = 0.0f;
                        matrix.offsetY = 0.0f;
                        matrix.zoom = 100.0f;
                        matrix.landscapeZoom = 100.0f;
                        changedPages.add(settings);
                    }
                    page++;
                }
                if (changedPages.size() > 0) {
                    execute(() -> getHost().database.savePageZoom(song, false, changedPages), true);
                    refresh = true;
                }
            } else {
                // Scopes 3 and above walk every song's pages with one absolute counter starting at
                // 0, and save the whole list in the background after the walk in every case.
                Setlist list = getSetlist();
                Iterator<Song> iterator = list.songs.iterator();
                refresh = false;
                int page = 0;
                while (iterator.hasNext()) {
                    for (PageSettings settings : iterator.next().pages) {
                        PageState pageState = renderer.getRenderTask(page);
                        if (pageState != null) {
                            pageState.zoomX = 1.0f;
                        }
                        TransformMatrix matrix = getPageInfo(page);
                        if (!ScoreSettings.resetPanAndZoomOnLoad) {
                            matrix.landscapeOffsetX = 0.0f;
                            matrix.landscapeOffsetY = 0.0f;
                            matrix.offsetX = 0.0f;
                            matrix.offsetY = 0.0f;
                            matrix.zoom = 100.0f;
                            matrix.landscapeZoom = 100.0f;
                            refresh = true;
                        } else if (settings.hasZoom()) {
                            settings.fineOffsetX = 0.0f;
                            settings.fineOffsetY = 0.0f;
                            settings.offsetX = 0.0f;
                            settings.offsetY = 0.0f;
                            settings.zoomX = 100.0f;
                            settings.zoomY = 100.0f;
                            matrix.landscapeOffsetX = 0.0f;
                            matrix.landscapeOffsetY = 0.0f;
                            matrix.offsetX = 0.0f;
                            matrix.offsetY = 0.0f;
                            matrix.zoom = 100.0f;
                            matrix.landscapeZoom = 100.0f;
                            refresh = true;
                        }
                        page++;
                    }
                }
                execute(() -> getHost().database.saveEverything(list), true);
            }
            // Panning is turned off in modes 0 and 9 whatever the scope.
            pageView.setIsPanning(false);
        }

        // With high-quality zoom the render cache is rebuilt before the views refresh and jobs are
        // rescheduled after them; otherwise only the views refresh.
        if (refresh) {
            if (ScoreSettings.allowHighQualityZoom)
                refreshRender(false);

            getPageView().refreshAllPages();

            if (ScoreSettings.allowHighQualityZoom)
                refreshScroll();
        }

        return true;
    }

    /**
     * Matches the current song's markers on the absolute page from getCurrentPage and on the given
     * position.
     */
    public boolean hasAnnotationOnPage(int index) {
        Song sheet = getCurrentSong();
        int page = getCurrentPage();

        if (sheet == null)
            return false;

        for (PageMarker marker : sheet.markers) {
            if (marker.page == page && marker.position == index) {
                return true;
            }
        }

        return false;
    }

    /**
     * Converts a page within the current song to an absolute page; for example position 12 at sub
     * index 3 with pageNum 1 goes to 10.
     */
    public boolean goToRelativePage(int pageNum, boolean flingVisual) {
        return goToPage(getCurrentPage() - getCurrentSubPage() + pageNum, flingVisual);
    }

    public boolean isPageLoaded(int index) {
        return pageView.isCurrentPage(index);
    }

    /**
     * Returns the song index the page manager maps to the given absolute page, as onMessage uses
     * it.
     */
    public int getSubPageCountAt(int sheetIndex) {
        return state.getSheetIndexForPage(sheetIndex);
    }

    /**
     * With refreshRenderer the views refresh before the render cache is emptied; either way child
     * views are invalidated. Nothing happens without a page view.
     */
    public void refreshPageView(boolean refreshRenderer) {
        if(pageView != null) {
            if(refreshRenderer) {
                pageView.refreshAllPages();
                renderer.clearAll();
            }

            pageView.invalidateChildViews();
        }
    }

    /**
     * Also closes the open documents; the layout stays. All errors from the native libraries are swallowed.
     */
    public void releaseNativeMemory() {
        state.resetDocumentFlags();
        try {
            PdfLibrary.releaseCache();
            if (PdfRenderLibrary.available)
                PdfRenderLibrary.releaseCache();
        } catch (Exception e) {
        } catch (ExceptionInInitializerError ee) {
        } catch (UnsatisfiedLinkError ule) {
        }
    }

    /**
     * Resets to the first annotation layer and recounts layers for the new current song.
     */
    public void onLayoutChanged(boolean reload) {
        subPage = 0;

        updateSubPageCount();
    }

    /**
     * Runs the task on the pool, rebuilding the pool and trying once more if it was rejected.
     */
    public boolean executeTask(Runnable task) {
        return execute(task, true);
    }

    /**
     * Keeps documents for pages from current - renderBehind up to, but not including, current +
     * renderAhead, and closes documents of pages outside it unless a kept page shares them. For
     * example at page 10 with ahead 5 and behind 3, pages 7 to 14 are kept, 0 to 6 are checked for
     * closing and the last loop starts at 16.
     */
    public void recycleDistantPages() {
        try {
            Setlist sb = getSetlist();
            if(sb == null)
                return;

            // Two lists because a file's view-library document and render-library document are
            // tracked and closed separately.
            ArrayList<Object> currentDocs = new ArrayList<Object>();
            ArrayList<Object> keepDocs = new ArrayList<Object>();
            int toMax = getRenderAhead();
            int toMin = getRenderBehind();
            int max = getPageCount();
            int start = getCurrentPage();

            int firstKept = start - toMin;
            int released = 0;
            int currentIndex = Math.max(0, firstKept);
            int lastKept = toMax + start;
            int end = Math.min(lastKept, max);

            // collect the documents of the pages that stay rendered
            for (; currentIndex < end; currentIndex++)
            {
                // Each absolute position maps to its song, then to the file at that song's page
                // offset.
                PdfHandle page = sb.getSongForPosition(currentIndex).getSongAt(sb.toSongOffset(currentIndex));

                if(page != null) {
                    if(page.getDocument() != null && !currentDocs.contains(page.getDocument()))
                        currentDocs.add(page.getDocument());

                    if(page.getRenderDocument() != null && !keepDocs.contains(page.getRenderDocument()))
                        keepDocs.add(page.getRenderDocument());
                }
            }

            for (; released < firstKept; released++)
            {
                PdfHandle page = sb.getSongForPosition(released).getSongAt(sb.toSongOffset(released));

                if(page != null) {
                    if(page.getDocument() != null && !currentDocs.contains(page.getDocument()))
                        PdfLibrary.closeDocument(page);

                    if(page.getRenderDocument() != null && !keepDocs.contains(page.getRenderDocument()))
                        PdfRenderLibrary.closeDocument(page);
                }
            }

            while(++lastKept < max)
            {
                PdfHandle page = sb.getSongForPosition(lastKept).getSongAt(sb.toSongOffset(lastKept));

                if(page != null) {
                    if(page.getDocument() != null && !currentDocs.contains(page.getDocument()))
                        PdfLibrary.closeDocument(page);

                    if(page.getRenderDocument() != null && !keepDocs.contains(page.getRenderDocument()))
                        PdfRenderLibrary.closeDocument(page);
                }
            }
        }
        catch(Exception e) {

        }
    }

    /**
     * Builds a new single-song setlist named with the unnamed string and loads it as the same
     * song; index becomes the absolute page shown once loading finishes.
     */
    public void insertSong(Song song, int index) {
        if (pageView == null) {
            showEmptyView();
        }

        releaseAnnotations();

        Setlist newSB = new Setlist(song, contextRef.get().getString(StringResourceIds.unnamed));
        loadSongAsync(newSB, true, 0, index);
    }

    public Setlist getSetlist() {
        return state.layout;
    }

    /**
     * Selects the page in the manager; when that lands in another song, the annotation layer state
     * is reset. The listener is notified only when the selection succeeded.
     */
    public boolean moveToPage(int index) {
        PageManager manager = state;
        int songIndex = manager.currentSheetIndex;

        if (manager.selectPage(index)) {
            if (songIndex != state.currentSheetIndex) {
                onLayoutChanged(state.currentSubIndex == 0);
            }
            notifyPageListener();
            return true;
        }

        return false;
    }

    public CoreApplication getHost() {
        return host;
    }

    public void setExtraSpace(int top, int bottom) {
        extraTop = top;
        extraBottom = bottom;
    }

    public void setFitToScreen(boolean fitToScreen) {
        this.fitToScreen = fitToScreen;
    }

    /**
     * Must precede any loading: it creates the helpers and finds the container. The render window
     * shrinks on small large-memory classes: under 50 MB it becomes 2 ahead and 1 behind, up to
     * 128 MB 4 and 2, and larger devices keep 5 and 3. Without an ActivityManager 512 MB is
     * assumed.
     */
    public void attach(View view, boolean showEmpty) {
        initViews();
        container = (ViewGroup) view.findViewById(getSongRenderLayoutId());

        // The string is the value of Context.ACTIVITY_SERVICE.
        ActivityManager activityManager = (ActivityManager) contextRef.get().getSystemService("activity");
        int largeMemoryClass;
        if (activityManager != null) {
            largeMemoryClass = activityManager.getLargeMemoryClass();
        } else {
            largeMemoryClass = 512;
        }

        // render fewer pages on devices with little memory
        if (largeMemoryClass < 50) {
            renderAhead = 2;
            renderBehind = 1;
        } else if (largeMemoryClass <= 128) {
            renderAhead = 4;
            renderBehind = 2;
        }

        // Lets idle core threads end after the pool's 60-second keep-alive time.
        executor.allowCoreThreadTimeOut(true);

        if (showEmpty) {
            showEmptyView();
        }
    }

    /**
     * Installs the setlist and drops pending loads; unless setRenderCounts locked the window, it
     * resets it to 5 ahead and 3 behind and sizes the cache for 9 pages.
     */
    public void setSongList(Setlist songBook) {
        state.setLayout(songBook);
        renderManager.clearPending();

        if (!cacheSizeLocked) {
            renderAhead = 5;
            renderBehind = 3;
            renderManager.configureCache(songBook, getRenderLimit());
        }
    }

    public int getViewMode() {
        return viewMode;
    }

    /**
     * Locks the counts so later setSongList calls keep them; the cache is not resized here.
     */
    public void setRenderCounts(int ahead, int behind) {
        renderAhead = ahead;
        renderBehind = behind;
        cacheSizeLocked = true;
    }

    void showPageOffset(int index) {
        loadPage(index);
    }

    /**
     * ChordPro files get a ChordPro loader, and other files get a plain TextPageLoader. A loader that
     * loads is cached. If loading fails or throws and the file is gone, it is recorded as missing.
     * Returns null on failure.
     */
    public TextPageLoader createRenderer(PdfHandle handle) {
        TextPageLoader handler;

        if (handle.isChordProFile()) {
            handler = new ChordProDocument(getActivity());
        } else {
            handler = new TextPageLoader(getActivity());
        }

        try {
            // Layout uses the current page width and height, so a page view must already be
            // attached.
            if (handler.layoutDocument(handle, getPageWidth(), getPageHeight())) {
                renderer.getSheetCache().put(handle, handler);
                return handler;
            }

            if (!handle.getFile().exists()) {
                renderer.getMissingFiles().put(handle, true);
            }
        } catch (Exception e) {
            if (!handle.getFile().exists()) {
                renderer.getMissingFiles().put(handle, true);
            }
        }

        return null;
    }

    /**
     * The screen size is refreshed before the view is wired to its adapter and controller and
     * inserted as the container's first child filling it. With a setlist loaded the page loader
     * starts, and unless alignPending is set applyPendingRefresh runs on the view's layout.
     */
    public void attachPageView(AbstractPageView pageView, PageAdapter adapter, boolean fittingPortrait) {
        updateScreenSize();

        this.pageView = pageView;
        pageView.setAdapter(adapter);
        pageView.attachController(this, fittingPortrait);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(pageView, 0, params);

        if (state.layout != null) {
            scrollHelper.startLoader();
            if (!alignPending) {
                ViewUtils.runOnLayout(pageView, this::applyPendingRefresh, 0);
            }
        }
    }

    /**
     * At the first song, repeat mode wraps to the last song and calls onSongBoundary; without
     * repeat it returns false. Otherwise it jumps to the previous song's first page with an
     * animated turn where allowed.
     */
    public boolean goToPreviousSong(boolean flipping) {
        boolean result = false;

        Setlist sb = getSetlist();
        if (sb == null) {
            return false;
        }

        int currentIndex = getCurrentSongIndex();
        int previousSongIndex = currentIndex - 1;

        if (previousSongIndex < 0) {
            if (ScoreSettings.repeatMode) {
                previousSongIndex = sb.songs.size() - 1;
                onSongBoundary();
            }
            else if ((flipping || LibrarySettings.autoLoadNextSong) && !allowPrevSongFallback()) {
                return result;
            } else {
                return result;
            }
        }

        result = goToPage(sb.getStartOffset(previousSongIndex), true);

        return result;
    }

    /**
     * Empty hook called when repeat mode wraps between the first and last songs.
     */
    public void onSongBoundary() {
    }

    /**
     * Past the last song, repeat mode wraps to song 0 and calls onSongBoundary; without repeat it
     * returns false. Otherwise it jumps to the next song's first page.
     */
    public boolean goToNextSong(boolean flipping) {
        boolean result = false;

        Setlist sb = getSetlist();
        if (sb == null) {
            return false;
        }

        int currentIndex = getCurrentSongIndex();
        int nextSongIndex = currentIndex + 1;

        if (nextSongIndex >= sb.songs.size()) {
            nextSongIndex = 0;

            if (!ScoreSettings.repeatMode) {
                if ((flipping || LibrarySettings.autoLoadNextSong) && !allowNextSongFallback()) {
                    return result;
                }

                return result;
            }
            onSongBoundary();
        }

        result = goToPage(sb.getStartOffset(nextSongIndex), true);

        return result;
    }

    /**
     * True when a setlist exists and the current song index is above 0; repeat mode is not
     * considered.
     */
    public boolean hasPreviousSong() {
        SongList sb = getSetlist();
        if(sb == null)
            return false;

        int currentIndex = getCurrentSongIndex();
        int previousIndex = currentIndex -1;

        if(previousIndex >=0)
            return true;

        return false;
    }

    /**
     * With a current song, render jobs are rescheduled; with none, the view moves to page 0.
     */
    protected void onSongChanged(Song current) {
        if (getCurrentSong() != null) {
            refreshScroll();
        } else {
            goToPage(0, false);
        }

    }

    /**
     * True when a setlist exists and a song follows the current one; repeat mode is not
     * considered.
     */
    public boolean hasNextSongFlag() {
        SongList sb = getSetlist();
        if(sb == null)
            return false;

        int currentIndex = getCurrentSongIndex();
        int nextSongIndex = currentIndex + 1;

        if(nextSongIndex < sb.songs.size())
            return true;

        return false;
    }

    /**
     * Hook consulted by goToNextSong at the end of the list; returns false here.
     */
    protected boolean allowNextSongFallback() {
        return false;
    }

    /**
     * Hook consulted by goToPreviousSong at the start of the list; returns false here.
     */
    protected boolean allowPrevSongFallback() {
        return false;
    }

    /**
     * Compares each file of every song with its stored modification time. A stored time of 0 means
     * no stats were saved, so the current size and time are recorded and the file is skipped. A
     * differing time triggers one layout request per pass and a re-import through
     * DocumentIo.updatePages; returns true if any import reported a change.
     */
    protected boolean refreshAnnotations(Setlist songBook) {
        // One options object is shared across every file in the pass.
        DocumentIo.PageOptions cache = new DocumentIo.PageOptions();
        boolean changed = false;

        for (Song song : songBook.songs) {
            for (int i = 0; i < song.songs.size(); i++) {
                PdfHandle pdf = song.songs.get(i);
                long savedModDate = pdf.getLastModified();
                File f = pdf.getFile();

                if (savedModDate == 0) {
                    if(f.exists())
                        host.database.saveFileStats(pdf, f.length(), f.lastModified());
                    continue;
                }

                // if the file still exists and the last modified values never matched,
                // the file must have changed
                if(f.exists() && f.lastModified() != savedModDate) {
                    // Only the first changed file posts a layout request; the flag is cleared once
                    // the pass ends.
                    if(!updatingLayout) {
                        updatingLayout = true;
                        handler.getHandler().post(() -> pageView.requestLayout());
                    }

                    boolean imported = DocumentIo.updatePages(
                                    handler.getHandler(), contextRef.get(), host.database, song, pdf, cache, false, this);

                    changed |= imported;
                }
            }
        }

        updatingLayout = false;
        return changed;
    }

    /**
     * With songs left, render jobs are rescheduled, the song index is set to -1 and the view jumps
     * to the first page of the song now at songIndex; with none, only the index is set to -1.
     */
    protected void updateSongAt(Song song, int songIndex) {
        if (state.layout.songs.size() == 0) {
            state.currentSheetIndex = -1;
        } else {
            refreshScroll();

            state.currentSheetIndex = -1;
            goToPage(state.layout.getStartOffset(songIndex), false);
        }
    }

    public Bitmap renderPageBitmap(PageState state) {
        return scrollHelper.renderPage(this, state);
    }

    /**
     * Moves through annotation layers with wrap-around: with 3 layers, -1 from 0 gives 2 and +1
     * from 2 gives 0, while a larger delta past the end gives 0. The new layer is then applied to
     * the current page.
     */
    public void moveSubPage(int delta, boolean notify) {
        Song song = getCurrentSong();

        if (song == null)
            return;

        subPage = subPage + delta;

        if (subPage < 0) {
            subPage = subPageCount - 1;
        } else if (subPage >= subPageCount) {
            subPage = 0;
        }

        updatePage(song, notify, getCurrentPage());
    }

    public void setPendingAction(Runnable pendingAction) {
        this.pendingAction = pendingAction;
    }

    public void setOverrideSize(int width, int height) {
        overrideWidth = width;
        overrideHeight = height;
    }

    /**
     * Follows the moved song at the same sub page: after the move the page map is rebuilt and the
     * view goes to the first page of toIndex plus the old sub index, so sub index 2 with the song
     * now starting at 20 lands on 22.
     */
    public void reorderSong(int fromIndex, int toIndex) {
        if (state.layout != null) {
            int offset = getCurrentSubPage();

            state.layout.moveSong(fromIndex, toIndex);
            state.rebuildPageMap();

            refreshRender(false);
            releaseNativeMemory();

            moveToPage(state.layout.getStartOffset(toIndex) + offset);
            pageView.refreshAllPages();
            refreshScroll();
        }
    }

    /**
     * On rejection the pool is shut down, which drops its queued tasks, and replaced by a 2-core,
     * 4-maximum pool with a new 10-slot queue; with retry the task is submitted once more without
     * retry, so at most two attempts are made. Returns whether the task was accepted.
     */
    public boolean execute(Runnable task, boolean retry) {
        boolean executed = false;

        try {
            executor.execute(task);
            executed = true;
        } catch (RejectedExecutionException e) {
            executor.shutdownNow();

            taskQueue = new ArrayBlockingQueue<Runnable>(
                    10);

            executor = new ThreadPoolExecutor(2, 4, 60, TimeUnit.SECONDS,
                    taskQueue, new ThreadPoolExecutor.DiscardOldestPolicy());

            if(retry)
                executed = execute(task, false);
        }

        return executed;
    }

    /**
     * Creates an empty view first if none is attached and clears stamp bitmaps, then loads in the
     * background; songIndex and pageOffset come back in message 5.
     */
    public void loadSong(Setlist list, int songIndex, int pageOffset) {
        if (pageView == null) {
            showEmptyView();
        }
        releaseAnnotations();

        loadSongAsync(list, false, songIndex, pageOffset
        );
    }

    /**
     * Finishes a load on the handler thread: busy is cleared first because moveSubPage reaches
     * updatePage, which gets nothing from getRenderData while busy is set. It then selects the
     * page, applies and resets the layer state, notifies the listener, runs any pending action,
     * and refreshes all pages, or only requests layout on page 0.
     */
    void loadPage(int pageIndex) {
        busy = false;

        scrollHelper.startLoader();
        state.selectPage(pageIndex);

        moveSubPage(0, false);
        onLayoutChanged(true);

        notifyPageListener();

        if (pendingAction != null) {
            pendingAction.run();
        }

        if (state.currentPosition != 0) {
            pageView.refreshAllPages();
        } else {
            pageView.requestLayout();
        }
    }

    /**
     * Converts a song index and a page within it to an absolute page; without a setlist it loads
     * page 0.
     */
    void loadSongPage(int songIndex, int pageIndex) {
        Setlist sb = getSetlist();
        if (sb != null) {
            int page = sb.getStartOffset(songIndex);
            loadPage(page + pageIndex);
        } else {
            loadPage(0);
        }

    }

    /**
     * Cancels all work, empties the render cache and restarts the page loader; with recycle,
     * native documents are released last.
     */
    public void refreshRender(boolean recycle) {
        resetRendering();

        renderer.clearAll();
        scrollHelper.startLoader();

        if (recycle) {
            releaseNativeMemory();
        }
    }

    /**
     * When the view's width equals its height, including an unmeasured 0 by 0 view, the runnable
     * is posted to the view's queue; otherwise it waits for the next layout change through a
     * LayoutChangeRunner.
     */
    public void postLayout(Runnable runnable) {
        boolean sizeMatch = pageView.getWidth() == pageView.getHeight();

        if (sizeMatch) {
            pageView.post(runnable);
        } else {
            pageView.addOnLayoutChangeListener(new LayoutChangeRunner(
                    this, runnable));
        }
    }

    /**
     * In landscape with a reversed half-landscape layout in view mode 0, the width becomes 2h²/w;
     * for a display reported as 1920 by 1080 that is 2 × 1080 × 1080 / 1920 = 1215. In portrait
     * the two values are swapped before being stored.
     */
    protected void updateScreenSize() {
        Context context = contextRef.get();
        if (context == null)
            return;

        Point disSize = ViewUtils.getScreenSize(context, false);
        int width = disSize.x;
        int height = disSize.y;

        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if(isReversed() && ScoreSettings.showHalfLandscape && viewMode == 0) {
                float h = height;
                width = (int)(2.0f * h * (h / width));
            }
        } else {
            int tmp = height;
            height = width;
            width = tmp;
        }

        viewSize.x = height;
        viewSize.y = width;

        // With a hidden status bar the full display size is used; otherwise the resource display
        // metrics.
        if(ScoreSettings.hideStatusBar) {
            screenSize.x = disSize.x;
            screenSize.y = disSize.y;
        }
        else
        {
            DisplayMetrics display = context.getResources().getDisplayMetrics();
            screenSize.x = display.widthPixels;
            screenSize.y = display.heightPixels;
        }
    }

    /**
     * In a reversed half-page layout the height is doubled. ChordPro and text files take the view
     * size. A negative size reopens the PDF with the active library and queries once more.
     */
    public synchronized PointF getPageSize(Song song, PageSettings page) {
        int width = screenSize.x;
        int height = screenSize.y;

        if (isReversed() && ScoreSettings.showHalfLandscape && viewMode == 0) {
            double h = height;
            height = (int) (h * 2.0);
        }

        // Measured against the screen size with whichever rendering library is active.
        PointF size = renderManager.getPageSize(page, width, height, AppSettings.usesQualityRender());
        if (page.pdf.isChordProFile() || page.pdf.isTextFile()) {
            size.x = getPageWidth();
            size.y = getPageHeight();
        }

        if (size != null && (size.x < 0.0f || size.y < 0.0f) && page.pdf.isPdf()) {
            // the size is unknown, so reopen the file and measure again
            if (AppSettings.usesQualityRender()) {
                PdfRenderLibrary.resetDocument(page.pdf);
                renderPdfPage(page.pdf, song, page.pdf.getPath(), false, null, 0);
            } else {
                PdfLibrary.resetDocument(page.pdf);
                openPdfDocument(page.pdf, song, page.pdf.getPath(), false, false, null, 0);
            }
            // Queried once more after reopening; a still-negative size is returned as it is.
            return renderManager.getPageSize(page, width, height, AppSettings.usesQualityRender());
        }

        return size;
    }

    /**
     * Returns false for an index outside the setlist; the page is not checked against the song's
     * length.
     */
    public boolean goToSongPage(int songIndex, int page, boolean flingVisual) {
        Setlist sb = getSetlist();
        if (sb != null && songIndex < sb.songs.size() && songIndex >= 0) {
            return goToPage(sb.getStartOffset(songIndex) + page, flingVisual);
        }
        return false;
    }

    /**
     * Synchronized on the controller, like openPdfDocument and getPageSize, so only one of them
     * runs at a time. A render status of -2 after the first attempt leads to one retry, made only
     * if the page manager unloaded distant pages within the timeout.
     */
    public synchronized PdfRenderHandle renderPdfPage(PdfHandle pdf, Song song, String password,
                                                      boolean high, DocumentLoader.ResultCallback callback, int timeout){
        PdfRenderHandle result = renderManager.loadRender(pdf, song, password, high, false, callback, timeout);

        if(pdf.getRenderStatus() == -2 && state.unloadDistantPages(timeout)) {
            return renderManager.loadRender(pdf, song, password, high, false, callback, timeout);
        }

        return result;
    }

    /**
     * Same retry rule as renderPdfPage, keyed on the document status of the view library.
     */
    public synchronized Document openPdfDocument(PdfHandle pdf, Song song, String password, boolean partial,
                                                 boolean simple, DocumentLoader.ResultCallback callback, int timeout) {
        Document result = renderManager.loadDocument(pdf, song, password, partial, simple, callback, timeout);

        if(pdf.getDocumentStatus() == -2 && state.unloadDistantPages(timeout)) {
            return renderManager.loadDocument(pdf, song, password, partial, simple, callback, timeout);
        }

        return result;
    }

    /**
     * Refused while busy or when the queue declines the job; an accepted job wakes the page
     * loader.
     */
    public boolean scrollToItem(RenderJob task, boolean forcePrev) {
        if (task != null && !busy && navigator.enqueue(task, forcePrev)) {
            scrollHelper.wakeLoader();
            return true;
        }

        return false;
    }

    public int getPageScrollOffset(int offset, boolean isPrev) {
        return pageView.computeTurnMode(offset, isPrev);
    }

    public void renderPageState(PageState pageState) {
        if(pageView != null)
            pageView.updatePageData(pageState);
    }

    /**
     * Cancels jobs for the file, resets and reopens it with whichever library is active, and
     * schedules rendering only if it opened.
     */
    public void addSongPage(Song song, int songIndex, PdfHandle pdf) {
        navigator.cancelJobsFor(song, songIndex, pdf);

        if (AppSettings.usesQualityRender()) {
            PdfRenderLibrary.resetDocument(pdf);
            renderPdfPage(pdf, song, pdf.getPath(), false, null, 0);
        } else {
            PdfLibrary.resetDocument(pdf);
            openPdfDocument(pdf, song, pdf.getPath(), false, false, null, 0);
        }

        if (pdf.isOpen()) {
            navigator.scheduleJobs();
        }
    }

    /**
     * Shifts the annotation layer like moveSubPage, then applies it to every page of the given
     * song from its first absolute page; force decides whether each view is redrawn.
     */
    public void moveSongPagesBy(Song song, int songIndex, int pageDelta, boolean force) {
        if (song == null)
            return;

        Setlist sb = getSetlist();
        if (sb == null)
            return;

        subPage = subPage + pageDelta;

        if (subPage < 0) {
            subPage = subPageCount - 1;
        } else if (subPage >= subPageCount) {
            subPage = 0;
        }

        int songStartOffset = sb.getStartOffset(songIndex);

        for (int p = 0; p < song.totalPages; p++)
            updatePage(song, force, songStartOffset + p);
    }

    /**
     * layerIndex holds the selected annotation layer. For example, subPage 4 on a page with 2 layers
     * selects layer 1. Any exception is swallowed.
     */
    public void updatePage(Song song, boolean showListener, int pageOffset) {
        if (song == null)
            return;

        try {
            // Returns without change while a load is in progress, since getRenderData gives null
            // then.
            PageState state = getRenderData(pageOffset);

            if (state == null)
                return;

            PageSettings page = song.getPage(state.pageNo);
            if (page == null) {
                state.annotations = null;
                return;
            }

            // A state without a layer gets layer 0 first; if even that is absent, nothing else
            // changes.
            if (state.annotations == null) {
                state.annotations = page.annotations.getLayer(0);

                if (state.annotations == null)
                    return;
            }

            // Clamped to the page's layer range, so a page with fewer layers shows its last one.
            state.layerIndex = subPage;

            if (state.layerIndex < 0) {
                state.layerIndex = 0;
            } else if (state.layerIndex >= page.annotations.size()) {
                state.layerIndex = page.annotations.size() - 1;
            }

            state.annotations = page.annotations.getLayer(state.layerIndex);

            if (state.annotations == null)
                return;

            PageView view = pageView.getPageView(pageOffset);

            if(view != null) {
                // The view's page data gets the same layer object and is redrawn only when
                // showListener is set.
                view.getPageData().annotations = state.annotations;

                if(showListener) {
                    view.invalidate();
                }
            }
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Without sharedZoom, mode 3 uses the song's scale factor and modes 1 and 2 are always 1.0.
     * With sharedZoom, mode 3 uses zoomLevel and other modes use the page transform. For
     * example, a transform zoom of 150 gives 1.5, and reverseLayout picks landscapeZoom.
     */
    public float getZoomScale(Song song, int page, int aliasZoom) {
        // aliasZoom is passed straight to the song's getZoom together with reverseLayout.
        if (song != null && ScoreSettings.resetPanAndZoomOnLoad) {
            if (viewMode == 3)
                return song.scaleFactor;
            else if (viewMode != 2 && viewMode != 1)
                return song.getZoom(aliasZoom, reverseLayout);
            else
                return 1.0f;
        }

        if (viewMode == 3 && song != null) {
            return song.zoomLevel;
        }

        TransformMatrix info = state.getPage(page);
        if (info != null) {
            return (reverseLayout ? info.landscapeZoom : info.zoom) / 100.0f;
        }

        return 1.0f;
    }

    /**
     * Re-points the weak context; onMessage's finish check and getActivity then use this activity.
     */
    public void setActivity(androidx.appcompat.app.AppCompatActivity activity) {
        contextRef = new WeakReference<Context>(activity);
    }

    /**
     * Loads stored data only for unlocked songs, appends for a negative index or inserts
     * otherwise, and rebuilds the page map; needs a loaded setlist. The cache is resized only when
     * the song has loaded pages.
     */
    public void addSong(Song song, int index) {
        if (!song.locked) {
            host.database.loadSongData(song);
        }

        Setlist sb = state.layout;
        if (index < 0) {
            sb.addSong(song);
        } else {
            sb.insertSong(song, index);
        }

        state.rebuildPageMap();

        if (PageManager.hasLoadedPages(song)) {
            renderManager.configureCache(sb, getRenderLimit());
        }

        onSongChanged(song);
    }

    /**
     * Rows and columns come from the song's layout unless it is absent or shows a footer, when the
     * override size is used. Mode 2 returns 3 for one row when reversed or two columns when not,
     * and mode 1 returns 3 for two unreversed columns; otherwise rows are returned when reversed
     * and columns when not, so mode 0 unreversed with 2 rows and 3 columns returns 3.
     */
    public int getPageMode(Song song) {
        int desiredRows;
        int desiredCross;

        PageLayout layout = song.layoutSettings;

        if (layout != null && !layout.showFooter) {
            desiredRows = layout.rows;
            desiredCross = layout.columns;
        } else {
            desiredRows = overrideHeight;
            desiredCross = overrideWidth;
        }

        if (viewMode == 2) {
            if (desiredRows == 1 && reverseLayout) {
                return 3;
            }
            if (desiredCross == 2 && !reverseLayout) {
                return 3;
            }
        } else if (viewMode == 1 && !reverseLayout && desiredCross == 2) {
            return 3;
        }

        return (reverseLayout ? desiredRows : desiredCross);
    }

    /**
     * Shows the load error at once on the update thread, otherwise posts it to the handler; does
     * nothing without a page view or a view for that page.
     */
    public void updatePageData(Song song, int page, String info, boolean isUpdateThread) {
        if (pageView == null)
            return;

        PageView v = pageView.getPageView(page);
        if (v == null)
            return;

        if (isUpdateThread)
            v.showLoadError(info, song);
        else {
            handler.getHandler().post(() -> v.showLoadError(info, song));
        }
    }

    public void setPageListener(PageListener listener) {
        this.pageListener = listener;
    }

    /**
     * Only ChordPro and text files are prepared. The height is doubled for a reversed half-page
     * layout.
     */
    public void refreshPageAnnotation(PdfHandle pdfHandle) {
        if (!pdfHandle.isChordProFile() && !pdfHandle.isTextFile())
            return;

        int height = screenSize.y;
        int renderHeight = isReversed() && ScoreSettings.showHalfLandscape && viewMode == 0 ? height * 2 : height;

        // Laid out at the screen width and chosen height, then a full asynchronous relayout
        // follows.
        TextPageLoader.showDocumentAt(getActivity(), pdfHandle, screenSize.x, renderHeight);

        recalculateLayout(false);
    }

    /**
     * Hook returning 0 here.
     */
    public int getBottomPadding() {
        return 0;
    }

    /**
     * Empty hook for drawing over a rendered page.
     */
    public void drawOverlay(Canvas canvas, PageView pageView, PageState state) {
    }

    /**
     * Hook whose false result means no size change to refreshPendingPages and recalculateLayout,
     * so neither rebuilds the layout because of it.
     */
    public boolean computePageSizeAndCheck(Song song, TextPageLoader loader) {
        return false;
    }

    /**
     * Hook returning false here.
     */
    public boolean isRenderable(int position) {
        return false;
    }

    /**
     * Empty hook called by loadSongAsync after the setlist is installed and offsets reset, before
     * the background work starts.
     */
    protected void onSongLoaded() {
    }
}
