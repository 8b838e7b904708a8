/*
 * Lays out the current page and its two neighbours side by side, moves them in response to drags,
 * pinch zoom and page-turn commands, and writes the resulting zoom and pan values into per-page
 * settings and transform matrices. Gesture handlers (onScroll, onScaleEnd, handleTouchUp) only
 * change offsetX/offsetY, pinch flags or stored values and then request a layout. onLayout then
 * recycles far-away views, positions and clamps the current page, places the previous and next
 * pages, and calls applyZoomToPages after a pinch has ended. pageAligned is shared state read by
 * the step, has-page and layout code; it is true while a tall page is shown from its upper part.
 * Stored values go to the database through pageController.execute, so in-memory settings change
 * first.
 */
package com.quabevel.mobilesheetspro.adapter;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;

import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.SheetController;
import com.quabevel.mobilesheetspro.core.TransformMatrix;
import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase2;
import com.quabevel.mobilesheetspro.render.PageRenderCache;
import com.quabevel.mobilesheetspro.render.PageState;
import com.quabevel.mobilesheetspro.settings.ChordSettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.ui.views.PageView;

import java.util.ArrayList;
import java.util.HashSet;

public class PagedScrollView extends PageNavigator {

    /**
     * True while the displayed page is shown from its upper part; drags in split layout and
     * half-page layouts recompute it, and hasNextPage, hasPreviousPage, stepForward and
     * stepBackward branch on it.
     */
    protected boolean pageAligned = true;
    /**
     * The view picked at the first scroll event of a drag; onTouchEnded and handleTouchUp clear
     * it, so each new gesture picks it again.
     */
    protected PageView draggedPage = null;
    /**
     * Set only between beginPageZoom and endPageZoom; it enables the half-page stepping path and
     * makes handleTouchUp record lineIndex/lineCount instead of panning.
     */
    boolean zoomActive = false;
    /**
     * Together with preloadPrevious, controls whether onLayout creates and positions the neighbour
     * page on that side.
     */
    protected boolean preloadNext = true;
    protected boolean preloadPrevious = true;
    /**
     * When true, a vertical drag moves the page only if it is taller than the view.
     */
    protected boolean keepPageInView = true;
    /**
     * Multiplier on the view height that sets how high a page bottom may rise; at 1 the bottom of
     * a tall page can't go above the view's bottom edge.
     */
    protected float fitRatio = 1f;
    /**
     * Scratch outputs of centerView for the current page, the previous page, the next page and the
     * zoom origin, reused on every pass to avoid allocation.
     */
    Point currentOffset = new Point(), previousOffset = new Point(), nextOffset = new Point(), pageOrigin = new Point();
    /**
     * When set, onLayout adds the host's pageCount and pendingLoadCount once to a centered
     * oversized page's position.
     */
    protected boolean cropEnabled = false;
    /**
     * When false, stored page offsets are ignored: adjustPageOffsets zeroes the layout offsets and
     * both offset getters return 0.
     */
    protected boolean offsetsEnabled = true;

    /**
     * Set after a zoom without high-quality rendering so the relaid page keeps its old left/top;
     * the pending flags stay set until scrolling finishes.
     */
    protected int anchorLeft = 0;
    protected boolean anchorLeftPending = false;
    protected int anchorTop = 0;
    protected boolean anchorTopPending = false;

    /**
     * With resetPanAndZoomOnLoad, panning is switched on whenever the effective zoom is above 1.
     */
    protected boolean panOnZoom = true;

    public PagedScrollView(Context context) {
        super(context);
    }

    @Override
    public void onLayoutReady() {
        super.onLayoutReady();
        // A fresh layout always starts at the top of the page.
        pageAligned = true;
    }

    protected boolean turnToPreviousPage() {
        boolean result = retreatPages(1);
        // In split layout, a requested reset after turning back marks the page as not aligned
        // and lays it out again, unless the host is sync connected.
        if (result && resetRequested && pageController.isSplitLayout()) {
            SheetController rc = readerController;
            if (rc == null || !rc.getHost().isSyncConnected()) {
                pageAligned = false;
                requestLayout();
            }
        }
        return result;
    }

    protected boolean turnToNextPage() {
        return advancePages(1);
    }

    /**
     * Starts the two-step page zoom that handleTouchUp finishes: input is locked and the overlay
     * goes to mode 1; if the lower part was showing, canScrollBackward is called first and its
     * result is not used.
     */
    public void beginPageZoom() {
        inputLocked = true;
        zoomActive = true;
        if (!pageAligned)
            pageController.canScrollBackward();
        readerController.getOverlayController().setMode(1);
    }

    public void endPageZoom() {
        inputLocked = false;
        zoomActive = false;
    }

    public boolean isAtPageStart() {
        return pageAligned;
    }

    /**
     * True only in reversed orientation with half-landscape shown; callers then skip top and
     * bottom alignment resets.
     */
    protected boolean isFitWidthActive() {
        return pageController.isReversed() && ScoreSettings.showHalfLandscape;
    }

    protected void applyZoomToPages() {
        boolean isReversed = pageController.isReversed();
        // Without a zoomed page or a source, nothing is stored and only the pinch state is reset.
        if (zoomedPage == null || zoomedPage.getPageData().source == null) {
            pinching = false;
            pinchCancelled = false;
            zoomedPage = null;
            return;
        }

        // Effective zoom is the view zoom times the stored zoomX factor, e.g. 1.5 × 1.2 = 1.8.
        float zoom = zoomedPage.getZoom() * zoomedPage.getPageData().zoomX;
        // When zoom below 100% is not allowed, anything up to 1.05 snaps to exactly 1.0, e.g. 0.8
        // or 1.04 become 1.0; an exact 1.0 later forces zero offsets.
        if (!ScoreSettings.allowZoomLess100 && zoom <= 1.05f)
            zoom = 1.0f;

        // Panning is set before the 3.0 cap; capping a value above 1 keeps it above 1, so the
        // result is the same.
        if (ScoreSettings.resetPanAndZoomOnLoad && panOnZoom)
            setIsPanning(zoom > 1.0f);

        // Zoom is capped at 3.0, stored as 300 percent.
        if (zoom > 3.0f)
            zoom = 3.0f;

        // now store the new zoom
        PageState ps = zoomedPage.getPageData();
        // Values are stored as percentages (1.8 becomes 180); in reset mode only the matrix is
        // compared, and a missing matrix counts as unchanged, which skips everything below.
        boolean changed;
        if (!ScoreSettings.resetPanAndZoomOnLoad)
            changed = ps.source.setZoomValue(ps.pageNo, isReversed, zoom * 100f);
        else {
            TransformMatrix m = pageController.getPageInfo(ps.pageIndex);
            changed = m != null && ((isReversed && zoom * 100f != m.landscapeZoom) || (!isReversed && zoom * 100f != m.zoom));
        }
        if (changed) {
            // Offsets are measured from the centered position and divided by density, e.g. left
            // 100 px, origin 40 px, density 2 gives 30.
            centerView(zoomedPage, pageOrigin);
            boolean resetTop = false, resetHeight = false;

            // Alignment 1 (or a pending reset) measures the top from the centered y; alignment 2
            // pins a short page to the bottom; fit-width turns off both.
            boolean widthFit = !isFitWidthActive();
            if (widthFit && (ScoreSettings.pageAlignment == 1 || resetPending))
                resetTop = true;
            if (widthFit && ScoreSettings.pageAlignment == 2 && !resetPending)
                resetHeight = true;

            float leftSpacing = (zoomedPage.getLeft() - pageOrigin.x) / density;
            float topSpacing = (resetTop ? zoomedPage.getTop() - pageOrigin.y : zoomedPage.getTop()) / density;

            // A page narrower than the view, or at exactly 1.0, keeps no horizontal offset; a
            // shorter page keeps none vertically, or with bottom alignment the gap between view
            // and page heights.
            if (zoomedPage.getWidth() < getViewWidth() || zoom == 1.0f)
                leftSpacing = 0;
            if (zoomedPage.getHeight() < getViewHeight() || zoom == 1.0f) {
                if (resetHeight)
                    topSpacing = getViewHeight() - zoomedPage.getHeight();
                else
                    topSpacing = 0;
            }

            // pdf identifies the document under the zoomed page; pages of other documents are
            // skipped when the scope value is below 2.
            final PdfHandle pdf = ps.source.getSongAt(ps.pageNo);
            final ArrayList<Song> songs;
            int startIndex = 0;
            // Scope 3 covers every song on screen or in the setlist starting at index 0; scope 0
            // starts at this page; scope 1 subtracts pageSettings.x; scope 2 subtracts pageNo,
            // e.g. index 12, pageNo 4 gives 8.
            if (ScoreSettings.applyZoomToAllPages == 3) {
                if (readerController != null)
                    songs = readerController.getCurrentPages();
                else
                    songs = pageController.getSetlist().songs;
            } else {
                songs = new ArrayList<>();
                songs.add(ps.source);
                if (ScoreSettings.applyZoomToAllPages == 0)
                    startIndex = ps.pageIndex;
                else if (ScoreSettings.applyZoomToAllPages == 1) {
                    PageSettings pageSettings = ps.source.getPage(ps.pageNo);
                    startIndex = ps.pageIndex - pageSettings.x;
                } else
                    startIndex = ps.pageIndex - ps.pageNo;
            }

            // With high-quality zoom the renderer is refreshed before the new values are written;
            // optionally every page bitmap is dropped too.
            if (ScoreSettings.allowHighQualityZoom)
                pageController.refreshRender(false);
            if (ScoreSettings.resetBitmapsOnZoom && ScoreSettings.allowHighQualityZoom)
                pageController.getPageView().refreshAllPages();

            final PageRenderCache rc = pageController.getRenderer();
            // pageIndex is the running index into the controller's per-page matrices across all
            // songs in scope.
            int pageIndex = startIndex;
            final ArrayList<HashSet<PageSettings>> pageSets = new ArrayList<>();
            for (Song song : songs) {
                HashSet<PageSettings> pages = new HashSet<>();

                // set the page offsets
                if (ScoreSettings.applyZoomToAllPages != 0) {
                    int offsetIndex = pageIndex;
                    for (PageSettings pageSettings : song.pages) {
                        if (ScoreSettings.applyZoomToAllPages >= 2 || pageSettings.pdf == pdf) {
                            pages.add(pageSettings);
                            TransformMatrix m = pageController.getPageInfo(offsetIndex);
                            // Reversed orientation uses the fine and landscape fields; the other
                            // orientation uses offsetX/offsetY; settings are written only when
                            // values persist across loads.
                            if (isReversed) {
                                if (!ScoreSettings.resetPanAndZoomOnLoad) {
                                    pageSettings.fineOffsetX = leftSpacing;
                                    pageSettings.fineOffsetY = topSpacing;
                                }
                                if (m != null) {
                                    m.landscapeOffsetX = leftSpacing;
                                    m.landscapeOffsetY = topSpacing;
                                }
                            } else {
                                if (!ScoreSettings.resetPanAndZoomOnLoad) {
                                    pageSettings.offsetX = leftSpacing;
                                    pageSettings.offsetY = topSpacing;
                                }
                                if (m != null) {
                                    m.offsetX = leftSpacing;
                                    m.offsetY = topSpacing;
                                }
                            }
                            offsetIndex++;
                        }
                    }
                } else {
                    // Scope 0 touches just the one page at pageNo and its matrix at pageIndex.
                    PageSettings pageSettings = song.getPage(ps.pageNo);
                    TransformMatrix m = pageController.getPageInfo(pageIndex);
                    if (isReversed) {
                        if (!ScoreSettings.resetPanAndZoomOnLoad) {
                            pageSettings.fineOffsetX = leftSpacing;
                            pageSettings.fineOffsetY = topSpacing;
                        }
                        if (m != null) {
                            m.landscapeOffsetX = leftSpacing;
                            m.landscapeOffsetY = topSpacing;
                        }
                    } else {
                        if (!ScoreSettings.resetPanAndZoomOnLoad) {
                            pageSettings.offsetX = leftSpacing;
                            pageSettings.offsetY = topSpacing;
                        }
                        if (m != null) {
                            m.offsetX = leftSpacing;
                            m.offsetY = topSpacing;
                        }
                    }
                    pages.add(pageSettings);
                }

                // The zoom pass walks the same pages again with its own counter, starting at the
                // same index as the offset pass.
                int i = pageIndex;

                if (ScoreSettings.applyZoomToAllPages != 0) {
                    if (ScoreSettings.allowHighQualityZoom) {
                        // With high-quality zoom every child view of the matching document (any
                        // view for scope 2 or 3) gets the new zoom factor directly.
                        int count = childViews.size();
                        for (int ii = 0; ii < count; ++ii) {
                            PageView v = childViews.valueAt(ii);
                            PageState viewState = v.getPageData();
                            if (ScoreSettings.applyZoomToAllPages < 2 && (viewState.source == null || viewState.source.getSongAt(viewState.pageNo) != pdf))
                                continue;
                            v.setPageDataZoom(zoom);
                        }
                    }

                    for (PageSettings pageSettings : song.pages) {
                        if (ScoreSettings.applyZoomToAllPages < 2 && pageSettings.pdf != pdf)
                            continue;
                        pages.add(pageSettings);

                        // set the page data zooms
                        TransformMatrix m = pageController.getPageInfo(i);
                        if (isReversed) {
                            if (!ScoreSettings.resetPanAndZoomOnLoad)
                                pageSettings.zoomY = zoom * 100f;
                            if (m != null) {
                                m.landscapeZoom = zoom * 100f;
                            }
                        } else {
                            if (!ScoreSettings.resetPanAndZoomOnLoad)
                                pageSettings.zoomX = zoom * 100f;
                            if (m != null) {
                                m.zoom = zoom * 100f;
                            }
                        }

                        // Without high-quality zoom the existing render task gets the raw factor,
                        // not the percentage, so it draws at the new zoom.
                        if (!ScoreSettings.allowHighQualityZoom) {
                            PageState pageState = rc.getRenderTask(i);
                            if (pageState != null)
                                pageState.zoomY = zoom;
                        }
                        i += 1;
                    }

                } else {
                    PageSettings pageSettings = song.getPage(ps.pageNo);
                    TransformMatrix m = pageController.getPageInfo(pageIndex);
                    if (isReversed) {
                        if (m != null) {
                            m.landscapeZoom = zoom * 100f;
                        }
                    } else {
                        if (m != null) {
                            m.zoom = zoom * 100f;
                        }
                    }
                    pages.add(pageSettings);
                    // get it to redraw
                    if (!ScoreSettings.allowHighQualityZoom) {
                        PageState pageState = rc.getRenderTask(pageIndex);
                        if (pageState != null)
                            pageState.zoomY = zoom;
                    }
                }
                // The next song's matrices start right after this song's pages; scope 0 leaves the
                // index unchanged.
                if (ScoreSettings.applyZoomToAllPages != 0)
                    pageIndex = i;
                pageSets.add(pages);
            }

            // Without high-quality zoom a full relayout is forced; the displayed view's current
            // left/top become anchors so the page doesn't jump, and the layout request is posted
            // to run after the current pass.
            if (ScoreSettings.allowHighQualityZoom)
                pageController.refreshScroll();
            else {
                layoutPending = true;
                ViewGroup tv = getDisplayedView();
                if (tv != null) {
                    anchorLeftPending = anchorTopPending = true;
                    anchorLeft = tv.getLeft();
                    anchorTop = tv.getTop();
                }
                post(this::requestLayout);
            }

            // songs and pageSets are parallel lists; each song's changed pages are written with
            // the current orientation.
            if (!ScoreSettings.resetPanAndZoomOnLoad) {
                pageController.execute(() -> {
                    int songCount = songs.size();
                    for (int i = 0; i < songCount; ++i) {
                        Song song = songs.get(i);
                        HashSet<PageSettings> pageSet = pageSets.get(i);
                        pageController.getHost().database.updateSetlistPositionsOf(song, pageSet, isReversed);
                    }
                }, true);
            }
        }

        // Every path that gets past the guard clears the pinch state here.
        pinching = false;
        pinchCancelled = false;
        zoomedPage = null;
    }

    @Override
    public boolean hasNextPage() {
        // A next page exists before the last page, or in split layout while the upper part shows;
        // e.g. with 5 pages on page 4 only the second case applies; panning in reset mode blocks
        // it.
        return (pageController.getCurrentPage() < pageController.getPageCount() - 1 || (pageController.isSplitLayout() && pageAligned)) && (!ScoreSettings.resetPanAndZoomOnLoad || !isPanningEnabled());
    }

    @Override
    public boolean hasPreviousPage() {
        // Mirrors hasNextPage: in split layout the upper part of the same page counts as a
        // previous position while the lower part is showing.
        return (pageController.getCurrentPage() > 0 || (pageController.isSplitLayout() && !pageAligned)) && (!ScoreSettings.resetPanAndZoomOnLoad || !isPanningEnabled());
    }

    @Override
    protected void onBackwardMove(int currentPage, int dir) {
        // A missing previous view, or one shorter than this view, is entered aligned; a taller one
        // is entered unaligned. Both scrollers stop before the new scroll starts.
        int nextPage = currentPage - 1;
        ViewGroup v = getPageView(nextPage);
        pageAligned = v == null || v.getHeight() < getHeight();

        scroller.forceFinished(true);
        flingScroller.forceFinished(true);

        scrollToPage(nextPage);
    }

    /**
     * Computes the top position for a neighbour page; a page that fits the view height gets 0, or
     * view height minus its height for bottom alignment, with height read from the tile offset
     * under high-quality zoom.
     */
    protected int getPageTopOffset(PageView pageView) {
        int pageTopOffset = 0;
        PageState pageState = pageView.getPageData();

        if (pageState.source != null && pageState.tileOffset != null && offsetsEnabled) {
            if (ScoreSettings.allowHighQualityZoom) {
                if (pageState.tileOffset.y <= getHeight())
                    return ScoreSettings.pageAlignment == 2 ?
                            getHeight() - pageView.getMeasuredHeight() : 0;
            } else if (pageView.getMeasuredHeight() <= getHeight())
                return ScoreSettings.pageAlignment == 2 ?
                        getHeight() - pageState.tileOffset.y : 0;

            PageSettings p = pageState.source.getPage(pageState.pageNo);
            TransformMatrix m = pageController.getPageInfo(pageState.pageIndex);

            if (p != null && m != null) {
                // In split layout a page before the current one shows its lineCount position and a
                // later one its lineIndex, each times targetWidth times zoomX, e.g. 3 × 100 × 1.5
                // = 450; a zero lineCount uses minus half the tile height.
                if (pageController.isSplitLayout()) {
                    if (pageState.pageIndex < pageController.getCurrentPage()) {
                        if (p.lineCount == 0)
                            pageTopOffset = -pageState.tileOffset.y / 2;
                        else
                            pageTopOffset = (int) ((p.lineCount * pageState.targetWidth) * pageState.zoomX);
                    } else {
                        if (p.lineIndex == 0)
                            pageTopOffset = 0;
                        else
                            pageTopOffset = (int) ((p.lineIndex * pageState.targetWidth) * pageState.zoomX);
                    }
                } else {
                    // Otherwise the stored offset in density-independent units is converted to
                    // pixels and rounded.
                    if (pageController.isReversed())
                        pageTopOffset = Math.round(m.landscapeOffsetY * density);
                    else
                        pageTopOffset = Math.round(m.offsetY * density);
                }
            }
        }

        return pageTopOffset;
    }

    /**
     * Writes the current page's layout offsets; in non-split layout it adds to the existing
     * values, so onLayout zeroes them after each use to stop them piling up.
     */
    public void adjustPageOffsets(PageView pageView) {
        PageState pageState = pageView.getPageData();
        if (pageState.source == null)
            return;

        if (!offsetsEnabled) {
            pageState.layoutOffsetX = 0;
            pageState.layoutOffsetY = 0;
            return;
        }

        PageSettings p = pageState.source.getPage(pageState.pageNo);
        if (p != null) {
            if (pageController.isSplitLayout()) {
                // Split layout: aligned pages with lineIndex 0 keep their current value, unaligned
                // pages use lineCount or minus half the tile height.
                if (pageAligned && p.lineIndex != 0)
                    pageState.layoutOffsetY = (int) ((p.lineIndex * pageState.targetWidth) * pageState.zoomX);
                else if (!pageAligned) {
                    if (p.lineCount != 0)
                        pageState.layoutOffsetY = (int) ((p.lineCount * pageState.targetWidth) * pageState.zoomX);
                    else
                        pageState.layoutOffsetY = -pageState.tileOffset.y / 2;
                }
            } else {
                TransformMatrix m = pageController.getPageInfo(pageState.pageIndex);
                if (m != null) {
                    if (pageController.isReversed()) {
                        pageState.layoutOffsetX += Math.round(m.landscapeOffsetX * density);
                        pageState.layoutOffsetY += Math.round(m.landscapeOffsetY * density);
                    } else {
                        pageState.layoutOffsetX += Math.round(m.offsetX * density);
                        pageState.layoutOffsetY += Math.round(m.offsetY * density);
                    }
                }
            }
        }

        // After the stored offsets, a page that fits the view drops its horizontal offset and is
        // pinned to the top, or to the bottom for alignment 2, overriding the values above.
        if (ScoreSettings.allowHighQualityZoom) {
            if (pageState.tileOffset != null) {
                if (pageState.tileOffset.x <= getViewWidth())
                    pageState.layoutOffsetX = 0;
                if (pageState.tileOffset.y <= getHeight()) {
                    if (ScoreSettings.pageAlignment == 2)
                        pageState.layoutOffsetY = getHeight() - pageState.tileOffset.y;
                    else
                        pageState.layoutOffsetY = 0;
                }
            }
        } else {
            if (pageView.getMeasuredWidth() <= getViewWidth())
                pageState.layoutOffsetX = 0;
            if (pageView.getMeasuredHeight() <= getHeight()) {
                if (ScoreSettings.pageAlignment == 2)
                    pageState.layoutOffsetY = getHeight() - pageState.tileOffset.y;
                else
                    pageState.layoutOffsetY = 0;
            }
        }

    }

    @Override
    protected void onPageSelected(int page) {
        // Selecting a page always shows it from the top.
        pageAligned = true;
    }

    public void scrollToPage(int page) {
        PageView pageView = childViews.get(page);
        // Without a view for the target page a full relayout is forced instead of scrolling.
        if (pageView == null) {
            // try to recover
            layoutPending = true;
            requestLayout();
            return;
        }

        // The distance still left on the running scroller is carried into the new scroll so the
        // move ends at the right place.
        int scrollXFix = scroller.getFinalX() - scroller.getCurrX();
        int scrollYFix = scroller.getFinalY() - scroller.getCurrY();

        // A running fling is cut short and its position frozen so it adds no more movement.
        if (!flingScroller.isFinished()) {
            lastFlingX = lastFlingY = 0;
            flingScroller.forceFinished(true);
            flingScroller.setFinalY(flingScroller.getCurrY());
        }

        centerView(pageView, nextOffset);

        // Horizontal distance that brings the page to its centered x plus its stored left offset,
        // e.g. left 800, centered 20, no offsets gives -780; vertically only the leftover distance
        // is applied.
        int extraX = -(pageView.getLeft() + offsetX + scrollXFix) + getPageLeftOffset(pageView) + nextOffset.x;

        // The scroll starts from (0, 0), so the last applied scroller positions are reset to
        // match.
        lastScrollerX = lastScrollerY = 0;
        if (ScoreSettings.instantPageTurns) {
            offsetX += extraX;
            offsetY += scrollYFix;
            requestLayout();
        } else {
            scroller.startScroll(0, 0, extraX, scrollYFix, getNextTurnDuration());
            scrollRunner.schedule();
        }
    }

    @Override
    public boolean stepForward() {
        // While panning in reset mode, steps are refused and reported as not handled.
        if (ScoreSettings.resetPanAndZoomOnLoad && isPanningEnabled())
            return false;

        // In reversed fit-width with page zoom or half turns, a tall page shown from its top moves
        // to its second half instead of calling turnToNextPage. Returning true reports the press
        // as handled.
        if (ScoreSettings.showHalfLandscape && pageController.isReversed() && (zoomActive || ScoreSettings.useHalfPageTurn) && pageAligned) {
            // figure out if the page is bigger than the view
            // scroll down to the right spot
            ViewGroup tv = getDisplayedView();
            if (tv != null) {
                if (tv.getHeight() < getHeight())
                    return turnToNextPage();

                flingScroller.forceFinished(true);
                scroller.forceFinished(true);

                PageState ps = ((PageView) tv).getPageData();
                if (ps.source != null) {
                    PageSettings p = ps.source.getPage(ps.pageNo);
                    if (p != null) {
                        if (p.lineCount != 0)
                            scrollTo((int) ((p.lineCount * ps.targetWidth) * ps.zoomX), ScoreSettings.instantPageTurns ? 0 : 400);
                        else
                            scrollTo(-ps.tileOffset.y / 2, ScoreSettings.instantPageTurns ? 0 : 400);
                        // Set only once a target was found; with no displayed view the press is
                        // still reported as handled.
                        pageAligned = false;
                    }
                }
            }
            return true;
        }

        return turnToNextPage();
    }

    @Override
    public boolean stepBackward() {
        if (ScoreSettings.resetPanAndZoomOnLoad && isPanningEnabled())
            return false;

        // This mirrors stepForward: from the second half a tall page scrolls back to its first
        // half, and a short one turns with turnToPreviousPage.
        if (ScoreSettings.showHalfLandscape && pageController.isReversed() && !pageAligned && (zoomActive || ScoreSettings.useHalfPageTurn)) {
            ViewGroup tv = getDisplayedView();
            if (tv != null) {
                if (tv.getHeight() < getHeight())
                    return turnToPreviousPage();

                scroller.forceFinished(true);
                flingScroller.forceFinished(true);

                PageState ps = ((PageView) tv).getPageData();
                if (ps.source != null) {
                    PageSettings p = ps.source.getPage(ps.pageNo);
                    if (p != null) {
                        if (p.lineIndex != 0)
                            scrollTo((int) ((p.lineIndex * ps.targetWidth) * ps.zoomX), ScoreSettings.instantPageTurns ? 0 : 300);
                        else
                            scrollTo(0, ScoreSettings.instantPageTurns ? 0 : 300);

                        requestLayout();
                        pageAligned = true;
                    }
                }
            }
            return true;
        }

        return turnToPreviousPage();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // No layout work runs while the controller is missing or busy.
        if (pageController == null || pageController.isBusy())
            return;

        int currentPage = pageController.getCurrentPage();
        // Read once so every decision in this pass uses the same scroll state.
        boolean scrollingDone = scroller.isFinished();

        if (!layoutPending) {
            int numChildren = childViews.size();

            // Only the current page and its two neighbours stay attached; keys are copied to
            // intBuffer first because removing from childViews while walking it by index would
            // shift positions.
            if (numChildren > 0) {
                // remove all views that aren't the current page or the immediately adjacent pages
                intBuffer.ensureCapacity(numChildren);
                for (int i = 0; i < numChildren; i++)
                    intBuffer.values[i] = childViews.keyAt(i);

                for (int i = 0; i < numChildren; i++) {
                    int key = intBuffer.values[i];
                    if (key < currentPage - 1 || key > currentPage + 1) {
                        PageView pv = childViews.get(key);
                        // Overlays are cleared before a view goes back to the reuse pool.
                        pv.clearOverlays();

                        // add this view to the array
                        recycledViews.add(pv);
                        removeViewInLayout(pv);
                        childViews.remove(key);
                    }
                }
            }
        } else {
            // A pending relayout recycles every view so all of them are rebuilt below.
            layoutPending = false;

            // recycle every view
            int childCount = childViews.size();
            for (int i = 0; i < childCount; ++i) {
                PageView c = childViews.valueAt(i);
                c.clearOverlays();

                // add this view to the array
                recycledViews.add(c);
                removeViewInLayout(c);
            }
            childViews.clear();
            scrollRunner.schedule();
        }

        // now redo the current page
        PageView pageView = getOrCreatePageView(currentPage);

        PageState ps = pageView.getPageData();
        int pageWidth = pageView.getMeasuredWidth();
        int pageHeight = pageView.getMeasuredHeight();

        centerView(pageView, currentOffset);
        int realLeft = currentOffset.x;
        int realTop = 0;

        // the fit-width case is excluded from the top reset
        boolean resetTop = false, resetHeight = false;
        // resetTop starts the page at its centered y; resetHeight (bottom alignment) is also
        // allowed in fit-width mode for pages shorter than the view.
        if ((!pageController.isReversed() || !ScoreSettings.showHalfLandscape) && (ScoreSettings.pageAlignment == 1 || resetPending)) {
            resetTop = true;
            realTop = currentOffset.y;
        }
        if ((pageHeight < getHeight() || !pageController.isReversed() || !ScoreSettings.showHalfLandscape) &&
                ScoreSettings.pageAlignment == 2 && !resetPending)
            resetHeight = true;

        if (!pageView.isReady()) {
            // if scrolling finished, we put the page at its centered position
            if (scrollingDone) {
                realLeft = currentOffset.x;
                realTop = 0;
                if (ScoreSettings.pageAlignment == 1 || resetPending)
                    realTop = currentOffset.y;
                int vh = bottom - top;
                if (getViewHeight() > vh)
                    realTop = (vh - pageView.getMeasuredHeight()) / 2;
            } else {
                // add whatever offsets it currently has so the drawing won't jump all over the place
                realLeft = pageView.getLeft() + offsetX;
                realTop = pageView.getTop() + offsetY;
            }
        } else {
            // else we check the scroll finished bit, and see if we need to correct for left offsets
            boolean centered = pageView.isCentered();
            // A ready page gets its stored offsets once, on the first pass after scrolling stops
            // or after a size change.
            if (scrollingDone && (!centered || changed)) {
                int targetLeft = 0;
                int targetTop = 0;
                if (centered) {
                    targetLeft = pageView.getLeft();
                    targetTop = pageView.getTop();
                }

                adjustPageOffsets(pageView);
                realLeft += ps.layoutOffsetX;
                if (resetTop)
                    realTop += ps.layoutOffsetY;
                else
                    realTop = ps.layoutOffsetY;

                // adjust our page data objects
                ps.layoutOffsetX = 0;
                ps.layoutOffsetY = 0;

                pageView.setIsCentered(true);
                // The offset flag is cleared unless reversed half-page turns are in use.
                if (!pageController.isReversed() || !ScoreSettings.useHalfPageTurn)
                    pageView.setIsOffset(false);

                // adjust here
                if (centered) {
                    int differenceX = targetLeft - realLeft;
                    int differenceY = targetTop - realTop;
                    realLeft += differenceX + realLeft > 0 ? 0 : differenceX;
                    int vh = bottom - top;
                    realTop += differenceY + realTop > 0 ? 0 : differenceY;
                    // Clamp with fitRatio: a tall page's bottom can't rise above vh × fitRatio,
                    // e.g. vh 1000, page 1500, top -700 becomes -500; a short page can't go above
                    // (fitRatio - 1) × vh.
                    if (pageHeight > vh && realTop + pageHeight < vh * fitRatio)
                        realTop = (int) ((float) vh * fitRatio - pageHeight);
                    else if (realTop < (fitRatio - 1.0f) * (float) vh && pageHeight <= vh)
                        realTop = (int) ((float) vh * (fitRatio - 1.0f));
                }
            } else {
                realLeft = pageView.getLeft() + offsetX;
                realTop = pageView.getTop() + offsetY;
            }

            if (cropEnabled) {
                CoreApplication app = pageController.getHost();
                // The host values are added once and then zeroed; only sides where the page
                // exceeds the view are shifted, and the bottom is kept at or below the view
                // bottom.
                if (pageView.isCentered() && (app.pageCount != 0 || app.pendingLoadCount != 0)) {
                    int vh = bottom - top;
                    if (pageHeight > vh || pageWidth > right - left) {
                        if (pageWidth > right - left)
                            realLeft += app.pageCount;

                        if (pageHeight > vh) {
                            realTop += app.pendingLoadCount;
                            if (realTop + pageHeight < vh)
                                realTop = vh - pageHeight;
                        }

                        app.pageCount = 0;
                        app.pendingLoadCount = 0;
                    }
                }
            }
        }

        // Drag offsets are applied at most once per layout pass.
        offsetX = offsetY = 0;

        int actualRight = realLeft + pageWidth;
        int actualBottom = realTop + pageHeight;

        // Anchors override the computed position and stay pending until scrolling has finished.
        if (anchorTopPending) {
            realTop = anchorTop;
            actualBottom = realTop + pageView.getMeasuredHeight();
            anchorTopPending = !scrollingDone;
        }

        if (anchorLeftPending) {
            realLeft = anchorLeft;
            actualRight = realLeft + pageView.getMeasuredWidth();
            anchorLeftPending = !scrollingDone;
        }

        // Once settled: a narrow page sticking out on either side is recentered; a wide page
        // leaving a gap at the left gets its left edge at 0; a gap at the right pins its right
        // edge, e.g. vw 1000, width 1400, left -500 becomes -400.
        if (pageView.isReady() && scrollingDone && (!pinching || pinchCancelled)) {
            float vw = getViewWidth();
            if (pageWidth < vw && ((actualRight < vw && realLeft < 0) || (realLeft > 0 && actualRight > vw))) {
                realLeft = currentOffset.x;
                actualRight = realLeft + pageWidth;
            }
            // a page wider than the view keeps covering it
            else if (realLeft > 0 && actualRight > vw) {
                realLeft = 0;
                actualRight = pageWidth;
            } else if (actualRight < vw && realLeft < 0) {
                actualRight = (int) vw;
                realLeft = actualRight - pageWidth;
            }

            int vh = bottom - top;
            // Vertical rules in order: top-reset pages shorter than the view go to the centered y;
            // after a pinch a short unaligned page goes to 0; a bottom above vh × fitRatio is
            // pinned there; otherwise a gap above the page is removed.
            if (resetTop && actualBottom - realTop < vh) {
                realTop = currentOffset.y;
                actualBottom = realTop + pageHeight;
            } else if (!resetTop && pinchCancelled && realTop != 0 && actualBottom - realTop < vh) {
                actualBottom = pageHeight;
                realTop = 0;
            } else if (actualBottom < vh * fitRatio && (resetHeight || actualBottom - realTop > vh)) {
                actualBottom = (int) (vh * fitRatio);
                realTop = actualBottom - pageHeight;
            } else if (!resetHeight && realTop > 0) {
                actualBottom = pageHeight;
                realTop = 0;
            }
        }

        // check if we've scrolled fully through the page
        if (scrollingDone && pageView.isReady() && ScoreSettings.showHalfLandscape && pageController.isReversed() && ScoreSettings.useHalfPageTurn) {
            // For a page over 1.5 views tall, it counts as aligned while less than a quarter of
            // its height is above the top, e.g. vh 1000, height 2000, top -400 gives aligned.
            if (actualBottom - realTop > 1.50 * (bottom - top))
                pageAligned = realTop * -1 < (actualBottom - realTop) * 0.25;
        }

        pageView.layout(realLeft, realTop, actualRight, actualBottom);
        // Panning follows the page's effective zoom after every layout when reset mode and
        // panOnZoom are on.
        if (ScoreSettings.resetPanAndZoomOnLoad && panOnZoom)
            setIsPanning(pageView.getZoom() * pageView.getPageData().zoomX > 1.0f);

        // Clamped because currentOffset.x is the base margin for both neighbour pages.
        if (currentOffset.x < 0)
            currentOffset.x = 0;

        // layout the previous and next pages
        if (currentPage > 0 && preloadPrevious) {
            PageView previousView = getOrCreatePageView(currentPage - 1);
            centerView(previousView, previousOffset);
            if (previousOffset.x < 0)
                previousOffset.x = 0;

            // The previous page's right edge sits left of the current page by its own centering
            // margin, the page gap and the current margin.
            int pageLeft = (previousOffset.x + pageGap) + currentOffset.x;
            previousView.setIsCentered(false);

            int pageTop = 0;
            if (previousView.isReady()) {
                // A neighbour already offset keeps its top unless the size changed; otherwise its
                // top is computed once and the flag set.
                if (previousView.isOffset() && !changed)
                    pageTop = previousView.getTop();
                else {
                    if (resetTop)
                        pageTop = previousOffset.y + getPageTopOffset(previousView);
                    else
                        pageTop = getPageTopOffset(previousView);
                    previousView.setIsOffset(true);
                }
            } else if (resetTop)
                pageTop = previousOffset.y;

            int pageBottom = pageTop + previousView.getMeasuredHeight();

            // Under resetTop a previous page shorter than the view is centered vertically.
            if (resetTop && pageBottom - pageTop < getViewHeight()) {
                pageTop = previousOffset.y;
                pageBottom = pageTop + previousView.getMeasuredHeight();
            }

            // While a pinch is in progress the left edge is doubled to push the previous page
            // further away.
            if (pinching && !pinchCancelled)
                realLeft *= 2;

            previousView.layout(realLeft - previousView.getMeasuredWidth() - pageLeft, pageTop, realLeft - pageLeft, pageBottom);
        }

        if (preloadNext && currentPage + 1 < pageController.getPageCount()) {
            PageView nextView = getOrCreatePageView(currentPage + 1);
            centerView(nextView, nextOffset);
            if (nextOffset.x < 0)
                nextOffset.x = 0;

            // The next page is placed to the right of the current page's right edge, with the same
            // margins and gap.
            int pageLeft = currentOffset.x + pageGap + nextOffset.x;
            nextView.setIsCentered(false);

            int pageTop = 0;
            if (nextView.isReady()) {
                if (nextView.isOffset() && !changed) {
                    pageTop = nextView.getTop();
                } else {
                    if (resetTop)
                        pageTop = nextOffset.y + getPageTopOffset(nextView);
                    else
                        pageTop = getPageTopOffset(nextView);
                    nextView.setIsOffset(true);
                }
            } else if (resetTop)
                pageTop = nextOffset.y;

            int pageBottom = pageTop + nextView.getMeasuredHeight();
            // Under resetTop a next page shorter than the view is centered vertically.
            if (resetTop && nextView.getMeasuredHeight() < getViewHeight()) {
                pageTop = nextOffset.y;
                pageBottom = pageTop + nextView.getMeasuredHeight();
            }

            // While a pinch is in progress the right edge is doubled to push the next page further
            // away.
            if (pinching && !pinchCancelled)
                actualRight *= 2;

            nextView.layout(actualRight + pageLeft, pageTop, actualRight + nextView.getMeasuredWidth() + pageLeft, pageBottom);
        }

        // onScaleEnd sets pinchCancelled after a pinch that changed zoom or position, so the zoom
        // is stored here and the pages laid out again.
        if (pinching && pinchCancelled && !touchZooming) {
            applyZoomToPages();
            requestLayout();
        }

        // run the pending runnables
        if (pendingRunnables.size() > 0 && scrollingDone && flingScroller.isFinished()) {
            for (int i = 0; i < pendingRunnables.size(); ++i) {
                Runnable r = pendingRunnables.get(i);
                if (r != null)
                    r.run();
            }

            pendingRunnables.clear();
        }

        invalidate();
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // During touch zoom the pinch is dropped with no zoom stored.
        if (touchZooming) {
            offsetY = offsetX = 0;
            pinchCancelled = false;
            pinching = false;
            return;
        }

        Song s = zoomedPage.getPageData().source;
        // For a locked song, behaviour 1 ends the pinch and saves its first entry's display
        // settings; behaviour 0 returns with the pinch state untouched.
        if (s != null && s.hasLockedSong()) {
            if (ChordSettings.scaleBehavior == 1) {
                pinching = false;
                zoomedPage = null;

                SongDatabase2 sdb = pageController.getHost().database;
                sdb.saveFileDisplaySettings(s.index, s.songs.get(0), true);
                sdb.touchSong(s);

                return;
            } else if (ChordSettings.scaleBehavior == 0)
                return;
        }

        offsetY = offsetX = 0;

        lastScaleEndTime = System.currentTimeMillis();
        // Only a pinch that changed zoom or position since it began leads to applyZoomToPages on
        // the next layout; otherwise the pinch is just cleared.
        if (zoomedPage != null && (zoomAtScaleStart != zoomedPage.getZoom() || zoomPageLeft != zoomedPage.getLeft() || zoomPageTop != zoomedPage.getTop())) {
            pinchCancelled = true;
            requestLayout();
        } else {
            pinching = false;
            zoomedPage = null;
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Every scroll event is consumed; scale gestures take priority over dragging.
        if (scaling || pinching) return true;

        if (e1 != null && e2 != null) {
            if (longPressPending && super.onScroll(e1, e2, distanceX, distanceY))
                return true;

            // A drag picks its page only on the first event, and not while a tap is pending or the
            // scroller is still moving.
            if (draggedPage == null) {
                if (tapPending || !scroller.isFinished())
                    return true;
                draggedPage = getDisplayedView();
            }
            tapPending = true;

            if (readerController != null && readerController.hasOverlayContent())
                return true;

            float rightEdgeX = getWidth() - edgeWidth;
            // Without panning, drags that start or end in the edge strips are swallowed.
            if (!isPanningEnabled() && (e1.getX() < edgeWidth || e2.getX() < edgeWidth || e1.getX() > rightEdgeX || e2.getX() > rightEdgeX)) {
                return true;
            }

            if (draggedPage != null) {
                // Horizontal movement applies only to pages wider than the view, clamped to the
                // edges, e.g. left -100, distanceX -150 gives offsetX 100 so the left edge stops
                // at 0.
                if (shouldBlockGesture(e2)) {
                    int left = draggedPage.getLeft();

                    int vw = getWidth();
                    int pageWidth = draggedPage.getRight() - left;
                    if (pageWidth > vw) {
                        float lo = offsetX + left - distanceX;
                        if (lo > 0)
                            distanceX = left;
                        else if (pageWidth + lo < vw)
                            distanceX = left + pageWidth - vw;

                        offsetX -= distanceX;
                    }
                }

                int height = getHeight();
                int top = draggedPage.getTop();
                int pageHeight = draggedPage.getBottom() - top;

                if (!keepPageInView || pageHeight > height) {
                    boolean resetHeight = false;
                    if (!isFitWidthActive() && ScoreSettings.pageAlignment == 2 && !resetPending)
                        resetHeight = true;

                    // tmpY is the proposed top; a page can't move below the top (unless
                    // bottom-aligned), a short bottom-aligned page can't sink below the bottom,
                    // and the bottom can't rise above height × fitRatio.
                    float tmpY = offsetY + top - distanceY;
                    if (tmpY > 0 && !resetHeight) {
                        // lock the view if we're going off the top
                        distanceY = top;
                    } else if (resetHeight && pageHeight < height && pageHeight + tmpY > height)
                        distanceY = tmpY - (height - pageHeight);
                    else if (tmpY + pageHeight < height * fitRatio)
                        distanceY = top + pageHeight - (int) (height * fitRatio);

                    offsetY -= distanceY;

                    // In split layout the page stays aligned while less than a quarter of its
                    // height has been scrolled past the top.
                    if (pageController.isSplitLayout()) {
                        // check if we should go next or previous page
                        pageAligned = (top + offsetY) * -1 < pageHeight * 0.25;
                    }
                }

                if (offsetX != 0 || offsetY != 0)
                    requestLayout();
            }
        }

        return true;
    }

    @Override
    protected void onSwipeDown() {
        super.onSwipeDown();
        // A swipe down always shows the page from the top before the hook runs.
        pageAligned = true;
        onSwipeDownHook();
    }

    protected void onSwipeDownHook() {
        // Overridable step run after a swipe down; in split layout with swipe turns it calls
        // canScrollBackward and ignores the result.
        if (pageController.isSplitLayout() && touchActions.getSwipeToTurnEnabled())
            pageController.canScrollBackward();
    }

    @Override
    protected void onSwipeUp() {
        if (pageController.isSplitLayout() && touchActions.getSwipeToTurnEnabled())
            pageController.canScrollForward();
    }

    @Override
    protected void onForwardMove(int currentPage, int dir) {
        // Moving forward always lands at the top of the new page; both scrollers stop before the
        // new scroll.
        pageAligned = true;

        flingScroller.forceFinished(true);
        scroller.forceFinished(true);

        scrollToPage(currentPage + dir);
    }

    /**
     * Returns 0 for a page that fits the view width, otherwise the stored pixel offset, e.g. 12.5
     * × density 2 = 25.
     */
    protected int getPageLeftOffset(PageView pageView) {
        int pageLeftOffset = 0;
        PageState pageState = pageView.getPageData();

        if (pageState.source != null && pageState.tileOffset != null && offsetsEnabled) {
            if (ScoreSettings.allowHighQualityZoom && pageState.tileOffset.x <= getViewWidth())
                return 0;
            else if (!ScoreSettings.allowHighQualityZoom && pageView.getMeasuredWidth() <= getViewWidth())
                return 0;

            PageSettings p = pageState.source.getPage(pageState.pageNo);

            if (p != null) {
                TransformMatrix m = pageController.getPageInfo(pageState.pageIndex);
                if (m != null) {
                    if (pageController.isReversed())
                        pageLeftOffset += Math.round(m.landscapeOffsetX * density);
                    else
                        pageLeftOffset += Math.round(m.offsetX * density);
                }
            }

        }

        return pageLeftOffset;
    }

    /**
     * This stores the panned position of draggedPage as offsets for the pages in offsetApplyScope,
     * using the same index rules as applyZoomToPages. It saves them unless zoom is temporary.
     */
    protected void updatePageZoom(PageState ps) {
        if (ps == null || ps.source == null)
            return;

        boolean isReversed = pageController.isReversed();

        // Same offset math as applyZoomToPages, except that a zoom of exactly 1.0 does not force
        // zero offsets here.
        centerView(draggedPage, pageOrigin);
        boolean resetTop = false, resetHeight = false;

        boolean widthFit = !isFitWidthActive();
        if (widthFit && (ScoreSettings.pageAlignment == 1 || resetPending))
            resetTop = true;
        if (widthFit && ScoreSettings.pageAlignment == 2 && !resetPending)
            resetHeight = true;

        float leftSpacing = (draggedPage.getLeft() - pageOrigin.x) / density;
        float topSpacing = (resetTop ? draggedPage.getTop() - pageOrigin.y : draggedPage.getTop()) / density;

        if (draggedPage.getWidth() < getViewWidth())
            leftSpacing = 0;
        if (draggedPage.getHeight() < getViewHeight())
            topSpacing = resetHeight ? getViewHeight() - draggedPage.getHeight() : 0;

        final PdfHandle pdf = ps.source.getSongAt(ps.pageNo);
        int startIndex = 0;
        final ArrayList<Song> songs;
        final ArrayList<HashSet<PageSettings>> pageSets = new ArrayList<>();
        if (ScoreSettings.applyPanToAllPages == 3) {
            if (readerController != null)
                songs = readerController.getCurrentPages();
            else
                songs = pageController.getSetlist().songs;
        } else {
            songs = new ArrayList<>();
            songs.add(ps.source);
            if (ScoreSettings.applyPanToAllPages == 0)
                startIndex = ps.pageIndex;
            else if (ScoreSettings.applyPanToAllPages == 1) {
                PageSettings pageSettings = ps.source.getPage(ps.pageNo);
                startIndex = ps.pageIndex - pageSettings.x;
            } else
                startIndex = ps.pageIndex - ps.pageNo;
        }

        int pageIndex = startIndex;
        for (Song song : songs) {
            HashSet<PageSettings> pageSet = new HashSet<>();

            if (ScoreSettings.applyPanToAllPages != 0) {
                for (PageSettings pageSettings : song.pages) {
                    // The matrix is fetched before the document filter, but pageIndex moves only
                    // on included pages.
                    TransformMatrix m = pageController.getPageInfo(pageIndex);

                    if (ScoreSettings.applyPanToAllPages < 2 && pageSettings.pdf != pdf)
                        continue;
                    pageSet.add(pageSettings);

                    if (!ScoreSettings.resetPanAndZoomOnLoad) {
                        if (isReversed) {
                            pageSettings.fineOffsetX = leftSpacing;
                            pageSettings.fineOffsetY = topSpacing;
                        } else {
                            pageSettings.offsetX = leftSpacing;
                            pageSettings.offsetY = topSpacing;
                        }
                    }
                    if (m != null) {
                        if (isReversed) {
                            m.landscapeOffsetX = leftSpacing;
                            m.landscapeOffsetY = topSpacing;
                        } else {
                            m.offsetX = leftSpacing;
                            m.offsetY = topSpacing;
                        }
                    }

                    pageIndex += 1;
                }
            } else {
                PageSettings pageSettings = song.getPage(ps.pageNo);
                TransformMatrix m = pageController.getPageInfo(pageIndex);

                if (!ScoreSettings.resetPanAndZoomOnLoad) {
                    if (isReversed) {
                        pageSettings.fineOffsetX = leftSpacing;
                        pageSettings.fineOffsetY = topSpacing;
                    } else {
                        pageSettings.offsetX = leftSpacing;
                        pageSettings.offsetY = topSpacing;
                    }
                }
                if (m != null) {
                    if (isReversed) {
                        m.landscapeOffsetX = leftSpacing;
                        m.landscapeOffsetY = topSpacing;
                    } else {
                        m.offsetX = leftSpacing;
                        m.offsetY = topSpacing;
                    }
                }

                pageSet.add(pageSettings);
            }
            pageSets.add(pageSet);
        }

        // Stored values go to the database per song with the current orientation, unless pan and
        // zoom reset on load.
        if (!ScoreSettings.resetPanAndZoomOnLoad) {
            pageController.execute(() -> {
                int songCount = songs.size();
                for (int i = 0; i < songCount; ++i) {
                    Song song = songs.get(i);
                    HashSet<PageSettings> pageSet = pageSets.get(i);
                    pageController.getHost().database.updateSetlistPositionsOf(song, pageSet, isReversed);
                }
            }, true);
        }
    }

    @Override
    protected void onTouchEnded(MotionEvent e, boolean pointerUp) {
        super.onTouchEnded(e, pointerUp);
        // The dragged page is cleared after the base handling so a new gesture picks its page
        // again.
        draggedPage = null;
    }

    @Override
    protected void handleTouchUp(MotionEvent e) {
        // Touch-ups that never became a drag do nothing here.
        if (draggedPage == null)
            return;

        if (readerController != null) {
            float rightEdgeX = getWidth() - edgeWidth;
            float ex = e.getX();
            float ey = e.getY();
            float xd = Math.abs(ex - downX);
            float yd = Math.abs(ey - downY);

            // if the page zoom is ending
            PageState ps = draggedPage.getPageData();
            if (zoomActive && ps != null && ps.source != null) {
                PageSettings pd = ps.source.getPage(ps.pageNo);

                // In page zoom the first touch-up records the top line, e.g. top -450 / (100 ×
                // 1.5) = -3, and moves the overlay to mode 2; a taller page also calls
                // canScrollForward.
                if (pageAligned && readerController.getOverlayController().getMode() <= 1) {
                    pd.lineIndex = (int) (draggedPage.getTop() / (ps.targetWidth * ps.zoomX));
                    if (draggedPage.getHeight() > getHeight())
                        pageController.canScrollForward();
                    readerController.getOverlayController().setMode(2);
                } else {
                    // The next touch-up records lineCount, resets the overlay, saves the page and
                    // ends the zoom.
                    pd.lineCount = (int) (draggedPage.getTop() / (ps.targetWidth * ps.zoomX));
                    readerController.getOverlayController().setMode(0);

                    commitPageState(ps.source, pd);
                    endPageZoom();
                }
            } else if (!isPanningEnabled()) {
                // Taps are handled only if no page turn fired and movement stayed within tapSlop
                // on both axes.
                if (!pageTurnTriggered) {
                    // a tap while overlay content is shown goes to the tap handler
                    if (readerController.hasOverlayContent() && xd < tapSlop && yd < tapSlop) {
                        isPageTouchHandled(e);
                        draggedPage = null;
                        return;
                    }
                    // Make sure we're inside the strip
                    if ((ex < edgeWidth || ex > rightEdgeX) && xd < tapSlop && yd < tapSlop)
                        onSingleTapUp(e);
                }
            } else
                updatePageZoom(ps);
        }

        draggedPage = null;
    }

    protected boolean shouldBlockGesture(MotionEvent e2) {
        // Overridable check; here horizontal drags move the page only while panning is on.
        return isPanningEnabled();
    }

    private void commitPageState(Song song, PageSettings pd) {
        // The half-page settings are saved through pageController.execute after the in-memory
        // values have changed.
        pageController.execute(() -> pageController.getHost().database.saveHalfPageSettings(song, pd), true);
    }

    @Override
    protected boolean isTextureLimited() {
        // Always reports a texture limit for this navigator.
        return true;
    }
}
