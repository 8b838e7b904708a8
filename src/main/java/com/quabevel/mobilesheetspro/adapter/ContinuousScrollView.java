/*
 * Shows a song's pages as one vertical column separated by pageGap, with drag, fling, page-turn
 * commands and pinch zoom feeding a single layout pass. Each scroll source adds its movement to
 * offsetY, either directly or through the fling or regular scroller. onLayout applies that
 * movement to the current page, clamps it to the alignment rules, stacks the following and
 * preceding pages around it, and recycles views that are no longer near the screen. When the
 * current page has moved far enough, onLayout posts a runnable that changes the controller's
 * current page and lays out again. stepForward and stepBackward either scroll part of a screen or
 * move to the adjacent page, and handle song and setlist boundaries.
 */
package com.quabevel.mobilesheetspro.adapter;

import android.content.Context;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.view.ViewCompat;

import com.quabevel.mobilesheetspro.common.ResourceIds2;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.core.SheetController;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase2;
import com.quabevel.mobilesheetspro.render.PageRenderCache;
import com.quabevel.mobilesheetspro.render.PageState;
import com.quabevel.mobilesheetspro.settings.ChordSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.ui.views.PageView;

public class ContinuousScrollView extends AbstractPageView {
    /**
     * Set from the touch actions' density each time a controller is attached.
     */
    float lastScale = 0;
    /**
     * Uptime in milliseconds of the last "start" and "end" toasts. stepBackward and stepForward
     * show another one only after more than 3000 ms have passed, so repeated turns at a boundary
     * do not stack toasts.
     */
    long lastStartToastTime = 0;
    long lastEndToastTime = 0;

    // The page touched on down press
    PageView touchedPage = null;

    // Save the x and y position of the initial scroll start
    float scrollStartX = 0;
    float scrollStartY = 0;

    /**
     * Filled by centerView for each layout slot, and only the x value is used as that page's left
     * edge. The previous-previous and next-next points are reused for every page two or more
     * positions away.
     */
    Point currentPageOffset = new Point();
    Point previousPageOffset = new Point();
    Point nextPageOffset = new Point();
    Point previousPreviousPageOffset = new Point();
    Point nextNextPageOffset = new Point();

    /**
     * Set by goToPage for jumps of at most two pages. The next onLayout then puts the current page
     * at the top, or bottom-aligns a short first page under fill alignment, unless a pending
     * scroll takes precedence.
     */
    boolean centerNextLayout = false;

    /**
     * Set when a scroll is applied instantly rather than animated, so the next onLayout still
     * checks whether to switch pages even though no fling is running.
     */
    boolean needsRelayout = false;
    /**
     * Page most recently reached by an explicit step. onLayout makes no automatic page switch
     * while the current page equals it. It goes back to -1 on a full relayout, at the start of a
     * new drag, and once all scrolling has stopped.
     */
    int lastScrolledPage = -1;

    /**
     * Top of the zoomed page, captured before a high-quality re-render that draws highlights
     * behind. onLayout turns it into a pending scroll once the current page's data is dirty, then
     * clears it. A value of 0 means nothing is saved.
     */
    int savedTop = 0;

    /**
     * Pixel slack read from a dimension resource. Pages up to the screen size plus this amount are
     * treated as fitting, and it is the base threshold for snapping a page's top into place.
     */
    int scrollAllowance;

    public ContinuousScrollView(Context context) {
        super(context);
        // Both vertical fling thresholds are tripled here, so a vertical fling needs a longer and
        // faster gesture than the inherited values require.
        minFlingDistanceY *= 3;
        minFlingVelocityY *= 3;
        scrollAllowance = context.getResources().getDimensionPixelSize(ResourceIds2.vertical_scroll_allowance);
    }

    /**
     * Turns a finished pinch into a stored zoom. The new level is the page view's gesture zoom
     * times the page data's zoomX. For example, a gesture zoom of 1.5 on zoomX 2.0 gives 3.0. The
     * level is saved to the song, then applied either by re-rendering the children in place or by
     * resetting every cached render task and relaying out from scratch. Pinch state is cleared
     * even when there was no page or source to commit.
     */
    protected void commitZoom() {
        if( zoomedPage != null && zoomedPage.getPageData().source != null ) {
            float newLevel = zoomedPage.getZoom() * zoomedPage.getPageData().zoomX;
            final PageState pageData = zoomedPage.getPageData();

            // When pan and zoom are kept between loads, the level goes into zoomLevel, which is
            // also the value persisted below. Otherwise it goes into scaleFactor.
            if( !ScoreSettings.resetPanAndZoomOnLoad )
                pageData.source.zoomLevel = newLevel;
            else
                pageData.source.scaleFactor = newLevel;

            // The cap applies only to the value pushed to the views and render tasks below. The
            // song fields have already been assigned at this point.
            if( newLevel > 3 )
                newLevel = 3;

            if( ScoreSettings.allowHighQualityZoom ) {
                pageController.refreshRender(false);
                if( ScoreSettings.drawHighlightBehind ) {
                    // The top is kept so onLayout can restore the scroll position once the
                    // re-rendered page data is marked dirty.
                    savedTop = zoomedPage.getTop();
                    pageController.getPageView().resetOffsets();
                }

                int count = childViews.size();
                for( int n = 0; n < count; n++ ) {
                    PageView pageView = childViews.valueAt(n);
                    // Only views backed by a song get the new zoom.
                    if( pageView.getPageData().source != null )
                        pageView.setPageDataZoom(newLevel);
                }
            } else {
                // Makes the next onLayout recycle every child view, so all pages are measured
                // again at the new zoom.
                layoutPending = true;
                int pageCount = pageController.getPageCount();
                PageRenderCache cache = pageController.getRenderer();
                for( int n = 0; n < pageCount; n++ ) {
                    // Every page index in the controller's range is visited. Indices with no
                    // render task are skipped.
                    PageState pageState = cache.getRenderTask(n);
                    if( pageState != null )
                        pageState.zoomY = newLevel;
                }

                // Adjust our scroll point, so that scrolling will be as consistent
                // as possible between before and after a zoom
                View displayed = getDisplayedView();
                if( displayed != null ) {
                    // The displayed page's current top becomes the pending offset, so after
                    // relayout the current page starts at the same screen position.
                    scrollPending = true;
                    pendingScrollOffset = displayed.getTop();
                }
            }

            if( ScoreSettings.allowHighQualityZoom )
                pageController.refreshPageView(true);
            else {
                // Posted rather than called, because commitZoom can run from inside onLayout. The
                // layout request is deferred until that pass has finished.
                post(() -> requestLayout());
            }

            if( !ScoreSettings.resetPanAndZoomOnLoad ) {
                // Persisting the zoom runs through the controller's execute call and does nothing
                // if the host or its database is gone.
                pageController.execute(() -> {
                    if( pageController.getHost() != null && pageController.getHost().database != null )
                        pageController.getHost().database.saveVerticalZoom(pageData.source, pageData.source.zoomLevel);
                }, true);
            }
        }
        pinching = false;
        pinchCancelled = false;
        zoomedPage = null;
    }

    /**
     * Reports whether the displayed page's bottom is close enough to the screen bottom. The screen
     * height is the controller's screen x when reversed. The result is false with no song, and
     * true when no page is displayed or the page fits entirely on screen. Example with a screen of
     * 1200: limit is 600 and atTop is 799. A page at top -400 with height 1600 has bottom 1200,
     * and 1200 - 799 = 401 < 600 gives true. The same page at top 0 gives 801, so false.
     */
    public boolean isNearBottom() {
        if( pageController.getCurrentSong() == null )
            return false;

        View page = getDisplayedView();

        int screenMaxSize;
        if (pageController.isReversed())
            screenMaxSize = pageController.getScreenSize().x;
        else
            screenMaxSize = pageController.getScreenSize().y;

        boolean result = true;
        if( page != null ) {
            int top = page.getTop();
            int height = page.getHeight();
            int limit = (int) (screenMaxSize / 2);
            int atTop = (int)(screenMaxSize * 0.6666);
            // Normal test
            if( height >= screenMaxSize || top < 0 || top + height >= screenMaxSize ) {
                if( height + top - atTop >= limit )	// If the current page is not yet nearly at the bottom
                    result = false;
            }
        }
        return result;
    }

    /**
     * Reports whether the displayed page's top is close to the screen top. It is false on the
     * first page or with no song or displayed page, and true when the page fits entirely on
     * screen. Otherwise the test is top - 100 + atTop > limit. On a 1200 screen that means top >
     * -99: a top of -50 gives 649 > 600 (true), a top of -300 gives 399 (false).
     */
    public boolean isNearTop() {
        int curPage = pageController.getCurrentPage();

        // Immediate check to see if we're on the first page
        if( curPage == 0 )
            return false;

        if( pageController.getCurrentSong() == null )
            return false;

        View page = getDisplayedView();
        int screenMaxSize;
        if (pageController.isReversed())
            screenMaxSize = pageController.getScreenSize().x;
        else
            screenMaxSize = pageController.getScreenSize().y;

        boolean result = false;
        int limit = (int)(screenMaxSize / 2);
        if( page != null ) {
            int top = page.getTop();
            int atTop = (int)(screenMaxSize * 0.6666);
            int height = page.getHeight();
            // Normal test
            if( height >= screenMaxSize || top < 0 || top + height >= screenMaxSize ) {
                if( top - 100 + atTop > limit )	// If the current page is nearly at the top
                    result = true;
            } else {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void attachController(SheetController controller, boolean freePrevious) {
        super.attachController(controller, freePrevious);
        // The density is read after the base class has attached the controller and its touch
        // actions.
        lastScale = touchActions.getDensity();
    }

    @Override
    public boolean hasPreviousPage() {
        if( pageController.getCurrentPage() > 0 )
            return true;
        else
            return false;
    }

    /**
     * Only clears the touched page, except that with overlay content shown, a release within
     * tapSlop of the down point on both axes is handed on as a tap. Its return value is not used.
     */
    @Override
    protected void handleTouchUp(MotionEvent e) {
        float ex = e.getX();
        float ey = e.getY();

        float dx = Math.abs(ex-downX);
        float dy = Math.abs(ey-downY);

        touchedPage = null;

        if( this.readerController.hasOverlayContent() && dx < tapSlop && dy < tapSlop )
            isPageTouchHandled(e);
    }

    @Override
    public boolean isPastTop() {
        // Any page after the first always allows scrolling back toward earlier content.
        int curPage = pageController.getCurrentPage();
        if( curPage > 0 )
            return true;

        // If we're set to start from the beginning of the first page, ensure that
        // the user can only go past top if they are reading a page that is the
        // first page of the song. That way, they can still go to previous songs
        // (page alignment: 1 = centered, 2 = fill)
        if( ScoreSettings.pageAlignment == 2 && curPage == 0 && !ScoreSettings.alignFirstToTop ) {
            PageView displayedView = getDisplayedView();
            if( displayedView == null )
                return false;
            int offset = 0;
            // A running fling has not yet moved the view by its remaining distance, so that
            // distance is added to predict where the page will settle.
            if( !this.flingScroller.isFinished() )
                offset = this.flingScroller.getFinalY() - this.flingScroller.getCurrY();
            // A short page is past the top only while its predicted top is above the
            // bottom-aligned position. Example: view 1000, page 800 gives position 200, and a top
            // of 150 with 30 px of fling left (180) gives true. Taller pages fall through to the
            // base class.
            if( displayedView.getHeight() < this.getHeight() ) {
                if( displayedView.getTop() + offset >= this.getHeight() - displayedView.getHeight() )
                    return false;
                else
                    return true;
            }
        }
        return super.isPastTop();
    }

    /**
     * Applies the same clamps as scrollByDelta without scrolling, and reports whether any movement
     * would remain. A positive offset moves content down toward earlier pages and needs isPastTop.
     * A negative offset needs isPastBottom. Example: page 0 at top -30 asked for +100 is clamped
     * to +30, which gives true. The same page at top 0 is clamped to 0, which gives false.
     */
    protected boolean canScrollBy(int offset) {
        if( isReady() ) {
            // Make sure that the scroll will be forward or backward depending on the
            // scroll requested
            if( (offset >= 0 || isPastBottom()) && (offset <= 0 || isPastTop()) ) {
                PageView displayedView = getDisplayedView();
                if( displayedView == null )
                    return false;

                // Downward moves on the first page stop with its top at 0, unless fill alignment
                // applies to it. Every other case, including downward moves under fill alignment,
                // is checked against the last page instead.
                if( offset > 0 && ( ScoreSettings.pageAlignment != 2 || (displayedView.getPageData().pageNo == 0 && ScoreSettings.alignFirstToTop) ) ) {
                    if( pageController.getCurrentPage() == 0 ) {
                        if( displayedView.getTop() + offset > 0 )
                            offset = -displayedView.getTop();
                    }
                } else {
                    if( pageController.getCurrentPage() == pageController.getPageCount() - 1 ) {
                        int componentHeight = this.getHeight();
                        if( displayedView.getHeight() < componentHeight ) {
                            // Scroll to the bottom of the view
                            if( ScoreSettings.pageAlignment != 2 ) {
                                if( displayedView.getTop() + offset < 0 )
                                    offset = displayedView.getTop();
                            } else if( displayedView.getBottom() < getViewHeight() ) {
                                // Under fill alignment, a short last page whose bottom is above
                                // the view's bottom gets an offset that lines its bottom up with
                                // the component bottom, whatever was requested.
                                offset = componentHeight - displayedView.getBottom();
                            }
                        } else if( (pageController.getCurrentPage() == pageController.getPageCount() - 1) && (displayedView.getTop() + displayedView.getHeight() + offset) < componentHeight ) {
                            offset = componentHeight - displayedView.getBottom();
                        }
                    }
                }

                if( offset != 0 )
                    return true;
            }
        }
        return false;
    }

    @Override
    public float getViewHeight() {
        // Uses the view's own laid-out height, not the controller's screen size.
        return getHeight();
    }

    /**
     * With alignFirstToTop, stops the first page (key 0) from moving below the top edge. If it is
     * laid out and top + delta would be positive, the delta becomes -top. Example: top -20 with
     * delta 50 gives 20. A page already sitting at top 5 is pulled back by -5 even for a delta of
     * 0.
     */
    int clampScrollDelta( int scrollDelta ) {
        if( ScoreSettings.alignFirstToTop ) {
            PageView pv = childViews.get(0);
            if( pv != null )
                if( pv.getTop() + scrollDelta > 0 ) {
                    scrollDelta = -pv.getTop();
                }
        }
        return scrollDelta;
    }

    /**
     * Handles one forward page-turn command. If the displayed page fits or its bottom is near the
     * screen bottom, the method snaps the page to its aligned top, finishes the last page, or
     * moves to the next page. Otherwise it scrolls up two thirds of a screen or snaps. The result
     * is false with no song, at a song or setlist end with nothing else to do, or when next-song
     * fallback is allowed. Otherwise it is true.
     */
    @Override
    public boolean stepForward() {
        int songPage = pageController.getCurrentSubPage();
        int curPage = pageController.getCurrentPage();
        Song song = pageController.getCurrentSong();
        if( song == null )
            return false;

        PageView page = getDisplayedView();

        int screenMaxSize;
        if (pageController.isReversed())
            screenMaxSize = pageController.getScreenSize().x;
        else
            screenMaxSize = pageController.getScreenSize().y;

        // Two thirds of the screen is both the partial-scroll step and part of the near-bottom
        // test.
        int heightThreshold = (int) (screenMaxSize * 0.6666);
        int top = 0;
        int height;
        boolean scrollUp = true;
        int alignmentAdjust = 0;
        int screenThreshold = scrollAllowance;
        int limit = (int) (screenMaxSize / 2);
        if( page != null ) {
            top = page.getTop();
            height = page.getHeight();
            // Normal test: true if the current page fits or is nearly at the bottom
            scrollUp = (height < screenMaxSize && top >= 0 && top + height < screenMaxSize) ||
                    top + height - heightThreshold < limit;
            if( ScoreSettings.pageAlignment == 2 && page.getHeight() <= (screenMaxSize + scrollAllowance) && (!ScoreSettings.alignFirstToTop || (page.getPageData().pageIndex > 0)) ) {
                // Under fill alignment, a page that roughly fits rests bottom-aligned at top =
                // view height - page height. That gap raises the snap threshold by the same
                // amount.
                alignmentAdjust = this.getHeight() - height;
                screenThreshold += alignmentAdjust;
            }
        }
        if( scrollUp ) {
            // First try to jump the screen up one full screen
            if( page != null && page.getTop() > screenThreshold && page.getHeight() < screenMaxSize+scrollAllowance )
                scrollByDelta(-(page.getTop() - alignmentAdjust), !ScoreSettings.instantPageTurns ? getNextTurnDuration() : 0);
            else if( page != null && curPage == pageController.getPageCount()-1 && page.getBottom() > screenMaxSize )
                scrollByDelta(-(page.getBottom() - screenMaxSize), !ScoreSettings.instantPageTurns?400:0);
            else {
                // Only on the last sub-page of a song does the boundary handling below apply.
                if( songPage == song.totalPages-1 ) {
                    if( !pageController.hasNextSongFlag() ) {
                        // Repeat mode wraps to setlist page 0. Both scrollers are stopped first so
                        // no old animation carries onto the new layout. resetRequested is set only
                        // for songs of at most two pages.
                        if( ScoreSettings.repeatMode && pageController.getSetlist().totalLength > 1 ) {
                            pageController.onSongBoundary();
                            this.scroller.forceFinished(true);
                            this.flingScroller.forceFinished(true);
                            pageController.goToPage(0, true);
                            resetRequested = song.totalPages > 2 ? false : true;
                            return true;
                        } else if( LibrarySettings.autoLoadNextSong && this.readerController != null && this.readerController.allowNextSongFallback() ) {
                            // Returning false here leaves the move to the next song to the caller.
                            return false;
                        } else if( SystemClock.uptimeMillis() - lastEndToastTime > 3000 ) {
                            lastEndToastTime = SystemClock.uptimeMillis();
                            // A setlist of several songs reports its end. A single song reports
                            // its end only when it has more than one page. A one-page single song
                            // gets no toast.
                            if( pageController.getSetlist().songs.size() > 1 ) {
                                AppUtils.showToast(getContext(), getContext().getString(StringResourceIds.end_of_setlist), Toast.LENGTH_SHORT);
                            } else if( song.totalPages > 1 ) {
                                AppUtils.showToast(getContext(), getContext().getString(StringResourceIds.end_of_song), Toast.LENGTH_SHORT);
                            }
                        }
                        return false;
                    } else if( this.readerController != null && this.readerController.getOverlayController().hasActiveLink() ) {
                        AppUtils.showLongToast(this.getContext(), this.getContext().getString(StringResourceIds.end_of_song_link));
                        return false;
                    }
                }

                // A page whose bottom reaches more than scrollAllowance below the screen is
                // scrolled up by two thirds of a screen instead of turning.
                if( page != null && page.getBottom() > screenMaxSize+scrollAllowance ) {
                    scrollByDelta(-heightThreshold, !ScoreSettings.instantPageTurns ? getNextTurnDuration() : 0);
                } else {
                    // otherwise load the next page and start from position 0
                    this.scroller.forceFinished(true);
                    this.flingScroller.forceFinished(true);
                    // Recorded before moving, so onLayout does not also switch pages automatically
                    // for this step.
                    lastScrolledPage = curPage + 1;
                    pageController.moveToPage(lastScrolledPage);
                    // Transfer the scroll start to the new page
                    scrollToPage(curPage, lastScrolledPage, true);
                    requestLayout();
                }
            }
        } else {
            // page is non-null on this branch, because scrollUp can only be false after the
            // displayed page was examined.
            if( page.getTop() > screenThreshold && page.getHeight() < screenMaxSize + scrollAllowance ) {
                scrollByDelta(-(page.getTop() - alignmentAdjust), !ScoreSettings.instantPageTurns ? getNextTurnDuration() : 0);
            } else {
                scrollByDelta(-heightThreshold, !ScoreSettings.instantPageTurns ? getNextTurnDuration() : 0);
            }
        }

        return true;
    }

    /**
     * Mirror of stepForward for turning back. It snaps a page whose top is above the screen, moves
     * to the previous page, or scrolls down two thirds of a screen. Song and setlist start
     * boundaries are handled the same way as the ends going forward. With no displayed page,
     * scrollDown stays false, and the else branch scrolls down by a full screen, because
     * heightThreshold keeps its default.
     */
    @Override
    public boolean stepBackward() {
        int songPage = this.pageController.getCurrentSubPage();
        int curPage = this.pageController.getCurrentPage();
        Song song = this.pageController.getCurrentSong();
        if( song == null )
            return false;

        PageView page = getDisplayedView();

        int screenMaxSize;
        if (this.pageController.isReversed())
            screenMaxSize = this.pageController.getScreenSize().x;
        else
            screenMaxSize = this.pageController.getScreenSize().y;

        int top = 0;
        boolean scrollDown = false;
        int heightThreshold = screenMaxSize;
        int alignmentAdjust = 0;
        int screenThreshold = scrollAllowance;
        int limit = (int)(screenMaxSize / 2);
        if( page != null ) {
            top = page.getTop();
            heightThreshold = (int) (screenMaxSize * 0.6666);
            int height = page.getHeight();
            // Normal test: true if the current page fits or is nearly at the top
            scrollDown = (height < screenMaxSize && top >= 0 && top + height < screenMaxSize) || top - 100 + heightThreshold > limit;
            if( ScoreSettings.pageAlignment == 2 && page.getHeight() <= (screenMaxSize+scrollAllowance) && (!ScoreSettings.alignFirstToTop || (page.getPageData().pageIndex > 0)) ) {
                alignmentAdjust = this.getHeight() - height;
                screenThreshold += alignmentAdjust;
            }
        }
        if( scrollDown ) {
            // Try to jump the screen up one full screen
            if( (page != null && top < -screenThreshold && page.getHeight() < screenMaxSize+scrollAllowance) || (curPage == 0 && top < 0) )
                scrollByDelta(-(top - alignmentAdjust), !ScoreSettings.instantPageTurns ? getNextTurnDuration() : 0);
            else {
                if( songPage == 0 ) {
                    if( !this.pageController.hasPreviousSong() ) {
                        if( ScoreSettings.repeatMode && this.pageController.getSetlist().totalLength > 1) {
                            this.pageController.onSongBoundary();
                            this.scroller.forceFinished(true);
                            this.flingScroller.forceFinished(true);
                            // Repeat mode wraps to the setlist's last page.
                            pageController.goToPage(this.pageController.getSetlist().totalLength - 1, true);
                            resetRequested = song.totalPages > 2 ? false : true;
                            return true;
                        } else if( LibrarySettings.autoLoadNextSong && this.readerController != null && this.readerController.allowPrevSongFallback() ) {
                            return false;
                        } else if( SystemClock.uptimeMillis() - lastStartToastTime > 3000 ) {    // Display toast to inform user they are at the beginning
                            lastStartToastTime = SystemClock.uptimeMillis();
                            if( this.pageController.getSetlist().songs.size() > 1 ) {
                                AppUtils.showToast(getContext(), getContext().getString(StringResourceIds.start_of_setlist), Toast.LENGTH_SHORT);
                            } else if( song.totalPages > 1 ) {
                                AppUtils.showToast(getContext(), getContext().getString(StringResourceIds.start_of_song), Toast.LENGTH_SHORT);
                            }
                        }
                        return false;
                    } else if( this.readerController != null && this.readerController.getOverlayController().hasActiveLink() ) {
                        AppUtils.showLongToast(this.getContext(), this.getContext().getString(StringResourceIds.start_of_song_link));
                        return false;
                    }
                }

                ViewGroup targetView = getPageView(curPage-1);
                // Under fill alignment, the previous page's bottom-align gap widens the threshold,
                // matching how stepForward treats the current page.
                if( targetView != null && ScoreSettings.pageAlignment == 2 && targetView.getHeight() <= (screenMaxSize+scrollAllowance) && (!ScoreSettings.alignFirstToTop || (curPage-1) > 0) )
                    screenThreshold += this.getHeight() - targetView.getHeight();
                // The previous page is already on screen near the top and fits. The view switches
                // to it and scrolls its top to 0, or to the bottom-aligned position under fill
                // alignment.
                if( targetView != null && targetView.getTop() < screenThreshold && targetView.getHeight() < screenMaxSize+scrollAllowance ) {
                    this.lastScrolledPage = curPage-1;
                    pageController.moveToPage(lastScrolledPage);
                    int offset = 0;
                    if( ScoreSettings.pageAlignment == 2 )
                        offset = this.getHeight() - targetView.getHeight();
                    // In fill mode the offset places the previous page bottom-aligned on screen.
                    scrollByDelta(-(targetView.getTop() - offset), !ScoreSettings.instantPageTurns ? getNextTurnDuration() : 0);
                } else if( targetView != null && targetView.getTop() < screenThreshold &&
                        ((heightThreshold+scrollAllowance) > targetView.getHeight() ||
                                (top == 0 && targetView.getHeight() <= (screenMaxSize+scrollAllowance)) ) ) {
                    // Transfer the scroll start to the new page
                    this.scroller.forceFinished(true);
                    this.flingScroller.forceFinished(true);
                    lastScrolledPage = curPage-1;
                    pageController.moveToPage(lastScrolledPage);
                    scrollToPage(curPage, lastScrolledPage, true);
                } else {
                    // Otherwise the content moves down two thirds of a screen within the current
                    // song.
                    scrollByDelta(heightThreshold, !ScoreSettings.instantPageTurns ? getNextTurnDuration() : 0);
                }
            }
        } else {
            // A top scrolled more than the threshold above the screen, but still within one step
            // of its aligned position, snaps back to that position. Otherwise the content moves
            // down two thirds of a screen.
            if( -top > screenThreshold && (top + heightThreshold + scrollAllowance) > 0 ) {
                scrollByDelta(-(top - alignmentAdjust), !ScoreSettings.instantPageTurns ? getNextTurnDuration() : 0);
            }
            else {
                scrollByDelta(heightThreshold, !ScoreSettings.instantPageTurns ? getNextTurnDuration() : 0);
            }
        }

        return true;
    }

    // Compute the dimensions and layout position of the next and previously visible views
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Lays out the current page at its previous top plus any pending offsets, applies the
        // alignment clamps, stacks the neighbouring pages, recycles the rest, and finally decides
        // whether the current page should change.
        super.onLayout(changed, l, t, r, b);

        // Nothing is positioned while the controller is in the middle of its own layout update.
        if( pageController == null || pageController.isUpdatingLayout() )
            return;

        int curPage = pageController.getCurrentPage();

        // A full reset recycles every child, so each page is created and measured again. This
        // happens after a zoom change or a jump of more than two pages.
        if( layoutPending ) {
            this.lastScrolledPage = -1;
            layoutPending = false;
            int count = childViews.size();
            for( int n = 0; n < count; n++ ) {
                PageView pageView = childViews.valueAt(n);
                pageView.clearOverlays();
                pageView.layout(0, 0, pageView.getWidth(), pageView.getHeight());
                recycledViews.add(pageView);
                removeViewInLayout(pageView);
            }
            childViews.clear();
            // Pending scroll animation work is scheduled after the children are cleared.
            scrollRunner.schedule();
        }

        boolean hasNextPage = false;
        int posX;
        int posY;
        int count = adapter.getCount();

        // Start by creating the current page if it does not already exist
        PageView currentPage = getOrCreatePageView(curPage);
        // centerView stores the page's left position in currentPageOffset.
        centerView(currentPage, currentPageOffset);

        // A page that is not ready is positioned from scratch when no animation runs: centred
        // horizontally, and bottom-aligned if it is short under fill alignment. During an
        // animation it keeps its left edge plus offsetX.
        if( !currentPage.isReady() ) {
            if( scroller.isFinished() ) {
                posX = currentPageOffset.x;
                // With fill alignment, align the bottom of a short page with the bottom of the screen
                if( ScoreSettings.pageAlignment == 2 && currentPage.getMeasuredHeight() <= this.getHeight() && (curPage > 0 || !ScoreSettings.alignFirstToTop))
                    posY = this.getHeight()-currentPage.getMeasuredHeight();
                else
                    posY = currentPage.getTop();
            }
            else {
                posX = currentPage.getLeft() + offsetX;
                posY = currentPage.getTop();
            }

            posY += offsetY;
        } else {
            posY = currentPage.getTop();

            // A ready page is re-centred only when idle and either not yet centred or the layout
            // bounds changed. Otherwise it keeps its left edge.
            if( scroller.isFinished() && (!currentPage.isCentered() || changed) ) {
                posX = currentPageOffset.x;
                currentPage.setIsCentered(true);
                // A short first page under fill alignment moves to the bottom when it sits at 0,
                // or when it is the only page and does not end at b.
                if( curPage == 0 && (posY == 0 || (count == 1 && (currentPage.getMeasuredHeight() + posY) != b)) &&
                        ScoreSettings.pageAlignment == 2 && currentPage.getMeasuredHeight() <= (b - t) && !ScoreSettings.alignFirstToTop ) {
                    posY = this.getHeight() - currentPage.getMeasuredHeight();
                } else if( curPage == 0 && ScoreSettings.pageAlignment == 1 && pageController.getPageCount() == 1 ) {
                    if( currentPage.getMeasuredHeight() < b - t ) {
                        // Centre alignment with a single short page centres it vertically.
                        // Example: height 1000 with a page of 600 gives posY 200.
                        posY = ((b - t) - currentPage.getMeasuredHeight()) / 2;
                    }
                }
            }
            else
                posX = currentPage.getLeft();

            posX += offsetX;
            posY += offsetY;
        }

        // The offsets are consumed here, so each scroll delta moves the layout exactly once.
        offsetX = 0;
        offsetY = 0;

        // Check to see where the bottom of this page is
        int pageBottom = posY + currentPage.getMeasuredHeight();
        int pageRight = posX + currentPage.getMeasuredWidth();

        // If this page's data has just changed, we need to reset the manual scroll
        if( savedTop != 0 && currentPage.getPageData().dirty ) {
            scrollPending = true;
            pendingScrollOffset = savedTop;
            savedTop = 0;
        }

        // If a scroll is pending perform scroll based on pendingScrollOffset and update pageBottom
        if( scrollPending ) {
            // A pending scroll is an absolute top for the current page, not a relative move, and
            // it cancels any centring request.
            posY = pendingScrollOffset;
            pageBottom = posY + currentPage.getMeasuredHeight();
            scrollPending = false;
            centerNextLayout = false;
        } else if( centerNextLayout ) {
            if( curPage == 0 && ScoreSettings.pageAlignment == 2 && currentPage.getMeasuredHeight() <= this.getHeight() && !ScoreSettings.alignFirstToTop )
                posY = this.getHeight() - currentPage.getMeasuredHeight();
            else
                posY = 0;

            pageBottom = posY + currentPage.getMeasuredHeight();
            centerNextLayout = false;
        }

        int height = pageBottom - posY;
        int fixedHeight = (b-t);

        // Scroll any page back to the top if possible
        if( curPage == 0 && posY > 0 && (ScoreSettings.pageAlignment != 2 || currentPage.getMeasuredHeight() > getViewHeight() || ScoreSettings.alignFirstToTop) ) {
            if( ScoreSettings.pageAlignment != 1 || pageController.getPageCount() > 1 || currentPage.getMeasuredHeight() > getViewHeight() ) {
                posY = 0;
                pageBottom = posY + currentPage.getMeasuredHeight();
            }
        }
        // Scroll the screen to the largest the page can display
        else if( curPage == 0 && ScoreSettings.pageAlignment == 2 && currentPage.getMeasuredHeight() < this.getHeight() && posY > getViewHeight()-currentPage.getMeasuredHeight() && !ScoreSettings.alignFirstToTop ) {
            posY = (int)(getViewHeight() - currentPage.getMeasuredHeight());
            pageBottom = posY + currentPage.getMeasuredHeight();
        }
        else {
            // The last page when it is not also the first. A short page with a negative top is put
            // back at 0. A tall page, or any page under fill alignment, whose bottom has risen
            // above b minus the bottom padding is pulled down to it. Either way a running fling is
            // stopped there.
            if( curPage > 0 && curPage == count-1 ) {
                // if the height is smaller than the screen, align even with the top
                if( height <= fixedHeight && posY < 0 ) {
                    posY = 0;
                    pageBottom = posY + height;
                    if( !flingScroller.isFinished() ) {
                        lastFlingX = 0;
                        lastFlingY = 0;
                        flingScroller.forceFinished(true);
                    }
                } else if( (height > fixedHeight || ScoreSettings.pageAlignment == 2) && pageBottom < b - pageController.getBottomPadding() ) {
                    posY = b - pageController.getBottomPadding() - currentPage.getMeasuredHeight();
                    pageBottom = posY + currentPage.getMeasuredHeight();
                    if( !flingScroller.isFinished() ) {
                        lastFlingX = 0;
                        lastFlingY = 0;
                        flingScroller.forceFinished(true);
                    }
                }
            }
        }
        // Now that we have the position for the current page set, we need to determine where
        // to put the next pages, in case there is any remaining space on the bottom of the screen
        // nextIndex is the first page after the ones laid out below the current page
        int nextIndex = curPage + 1;
        if( curPage+1 < count ) {
            PageView nextPageView = getOrCreatePageView(curPage+1);
            centerView(nextPageView, nextPageOffset);
            // The next page starts one pageGap below the current page's bottom.
            int nextBottom = pageBottom + pageGap + nextPageView.getMeasuredHeight();

            // With fill alignment, push the last pages down so they end at the bottom of the screen
            if( ScoreSettings.pageAlignment == 2 && curPage >= count-2 && nextBottom < b ) {
                int diff = b - nextBottom;
                nextBottom += diff;
                pageBottom += diff;
                posY += diff;
            }

            int nextPosX = nextPageOffset.x;
            nextPageView.layout(nextPosX, pageBottom+pageGap, nextPosX+nextPageView.getMeasuredWidth(), nextBottom);
            // True only when the page after the current one is the last page and ends exactly at
            // the layout height. This triggers a move to the next page below.
            hasNextPage = curPage > 0 && curPage+1 == count-1 && nextBottom == fixedHeight;
            nextIndex = curPage + 2;
            if( curPage+2 < count ) {
                PageView nextNextPageView = getOrCreatePageView(curPage+2);
                centerView(nextNextPageView, nextNextPageOffset);
                int nextNextBottom = nextBottom + pageGap + nextNextPageView.getMeasuredHeight();
                int nextNextPosX = nextNextPageOffset.x;
                nextNextPageView.layout(nextNextPosX, nextBottom+pageGap, nextNextPosX + nextNextPageView.getMeasuredWidth(), nextNextBottom);
                nextIndex = curPage + 3;

                // Fill remaining space with more pages
                if( curPage + 3 < count && (nextNextBottom + pageGap < b || childViews.get(curPage+3) != null) ) {
                    int lastBottom = nextNextBottom;
                    for( int n = curPage+3; n < count; n++ ) {
                        PageView nextView = getOrCreatePageView(n);
                        centerView(nextView, nextNextPageOffset);
                        int nextViewBottom = lastBottom + pageGap + nextView.getMeasuredHeight();
                        int nextViewPosX = nextNextPageOffset.x;
                        nextView.layout(nextViewPosX, lastBottom + pageGap, nextViewPosX + nextView.getMeasuredWidth(), nextViewBottom);
                        lastBottom = nextViewBottom;
                        nextIndex = n + 1;
                        // Continues while the screen is not yet filled, or, when idle, while the
                        // following page already has a view to keep in place.
                        if( nextViewBottom + pageGap < b || (!isBusy() && scroller.isFinished() && childViews.get(n + 1) != null) )
                            continue;
                        else
                            break;
                    }
                }
            }
        }
        // The current page is placed only now, because the fill adjustment above may have shifted
        // posY and pageBottom.
        currentPage.layout(posX, posY, pageRight, pageBottom);
        // Now layout the previous pages if there is space left at the top of the current page
        // and they exist
        // Keep in mind we are endeavoring to only layout that we actually need to since this
        // can get expensive, it is best to only layout views in the top of the screen plus or
        // minus up to one page in either direction
        // prevIndex is the first page before the ones laid out above the current page
        boolean hasPrevPage = false;
        int prevIndex = curPage - 1;
        if( curPage > 0 ) {
            PageView prevPage = getOrCreatePageView(curPage-1);
            centerView(prevPage, previousPageOffset);
            int prevTop = posY - pageGap - prevPage.getMeasuredHeight();
            int prevPosX = previousPageOffset.x;
            prevPage.layout(prevPosX, prevTop, prevPosX + prevPage.getMeasuredWidth(), posY - pageGap);
            // A previous page whose top lands exactly at 0 makes the layout switch back to it
            // below.
            if( prevTop == 0 )
                hasPrevPage = true;
            prevIndex = curPage - 2;

            if( curPage > 1 ) {
                PageView prevPrevPage = getOrCreatePageView(curPage-2);
                centerView(prevPrevPage, previousPreviousPageOffset);
                int prevPrevBottom = prevTop - pageGap;
                prevTop = prevPrevBottom - prevPrevPage.getMeasuredHeight();
                int prevPrevPosX = previousPreviousPageOffset.x;
                prevPrevPage.layout(prevPrevPosX, prevTop, prevPrevPosX+prevPrevPage.getMeasuredWidth(), prevPrevBottom);
                prevIndex = curPage - 3;
                // Fill any remaining space with more pages, if the childViews array contains them
                if( curPage -3 >= 0 && (prevTop > pageGap || childViews.get(curPage-3) != null) ) {
                    for( int n = curPage-3; n >= 0; n-- ) {
                        prevPrevPage = getOrCreatePageView(n);
                        centerView(prevPrevPage, previousPreviousPageOffset);
                        prevPrevBottom = prevTop - pageGap;
                        prevTop = prevPrevBottom - prevPrevPage.getMeasuredHeight();
                        prevPrevPosX = previousPreviousPageOffset.x;
                        prevPrevPage.layout(prevPrevPosX, prevTop, prevPrevPosX + prevPrevPage.getMeasuredWidth(), prevPrevBottom);
                        prevIndex = n - 1;

                        // Continues while space remains above, or while a scroll animation is
                        // running, the view is not busy, and the next earlier page already has a
                        // view.
                        if( prevTop > pageGap || (!isBusy() && !scroller.isFinished() && childViews.get(n - 1) != null) )
                            continue;
                        else
                            break;
                    }
                }
            }
        }

        // Remove any child views that were not used this layout
        int childCount = childViews.size();
        if( childCount > 0 ) {
            // The keys are copied first, because removing entries from childViews while walking it
            // by position would skip entries.
            intBuffer.ensureCapacity(childCount);
            for( int n = 0; n < childCount; n++ ) {
                intBuffer.values[n] = childViews.keyAt(n);
            }
            for( int n = 0; n < childCount; n++ ) {
                int k = intBuffer.values[n];
                // Any page outside the indices laid out above, whether below prevIndex or at or
                // past nextIndex, is cleared and put in the recycle list.
                if( k <= prevIndex || k >= nextIndex ) {
                    PageView recycledChild = childViews.get(k);
                    recycledChild.clearOverlays();
                    recycledChild.layout(0, 0, recycledChild.getWidth(), recycledChild.getHeight());
                    recycledViews.add(recycledChild);
                    removeViewInLayout(recycledChild);
                    childViews.remove(k);
                }
            }
        }

        // onScaleEnd requests a layout with pinchCancelled set, so a changed pinch is committed
        // here after the pages have been positioned.
        if( pinching && pinchCancelled && !touchZooming )
            commitZoom();

        // Deferred actions run only once both scrollers have stopped, then they are dropped.
        if( pendingRunnables.size() > 0 && scroller.isFinished() && flingScroller.isFinished() ) {
            for( int n = 0; n < pendingRunnables.size(); n++ ) {
                Runnable runnable = pendingRunnables.get(n);
                if( runnable != null )
                    runnable.run();
            }
            pendingRunnables.clear();
        }

        invalidate();

        // Page switching is evaluated only while something is moving or a relayout was requested.
        // It is skipped when the current page was just chosen by an explicit step.
        if( needsRelayout || tapPending || !flingScroller.isFinished() || hasNextPage || hasPrevPage ) {
            needsRelayout = false;
            if( curPage != lastScrolledPage ) {
                // The view moves forward when hasNextPage is set, or when the current page's
                // bottom has risen above the middle of the screen (not at the first page's top).
                // Example: height 1000 with pageBottom 450 posts nextPageRunnable.
                if( !hasNextPage && ((b-t)/2 <= pageBottom || curPage >= count || (curPage <= 0 && posY >= 0)) ) {
                    if( hasPrevPage ) {
                        // If the previous page starts at the top of the screen, switch to it
                        removeCallbacks(previousPageRunnable);
                        // removeCallbacks first makes sure only one switch is queued per
                        // direction.
                        ViewCompat.postOnAnimation(this, previousPageRunnable);
                    }
                    // If the top of the page is well below the middle of the screen, switch to the previous page
                    else if( (b-t)/2 < posY - 100 && curPage > 0 && !(curPage == count-1 && pageBottom <= b) ) {
                        removeCallbacks(previousPageRunnable);
                        ViewCompat.postOnAnimation(this, previousPageRunnable);
                    }
                } else {
                    removeCallbacks(nextPageRunnable);
                    ViewCompat.postOnAnimation(this, nextPageRunnable);
                }
            }
        }

        // Reset the last scrolled page if we've completely stopped scrolling
        if( !tapPending && flingScroller.isFinished() && scroller.isFinished() ) {
            lastScrolledPage = -1;
        }
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // During touch zooming the pinch is only reset here, and no zoom is committed.
        if( touchZooming ) {
            pinching = false;
            pinchCancelled = false;
            offsetY = 0;
            offsetX = 0;
            return;
        }

        // Check to see if this is a chord that should be added to a set list
        Song song = zoomedPage.getPageData().source;
        if( song != null && song.hasLockedSong() ) {
            // With this behaviour the pinch saves display settings for the song's first entry and
            // touches the song instead of zooming.
            if( ChordSettings.scaleBehavior == 1 ) {    // Pinch to add
                pinching = false;
                zoomedPage = null;
                SongDatabase2 db = pageController.getHost().database;
                db.saveFileDisplaySettings(song.index, song.songs.get(0), true);
                db.touchSong(song);
                return;
            }
            else if( ChordSettings.scaleBehavior == 0 )
                return;
        }

        offsetY = 0;
        offsetX = 0;
        // Wall-clock time of the end of this scale, set before deciding whether a zoom happened.
        lastScaleEndTime = System.currentTimeMillis();
        if( zoomAtScaleStart != zoomedPage.getZoom() ||
                zoomPageLeft != zoomedPage.getLeft() ||
                zoomPageTop != zoomedPage.getTop() ) {
            pinchCancelled = true;
            requestLayout();
        } else {        // we haven't actually zoomed at all
            pinching = false;
            zoomedPage = null;
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if( scaling ) {
            return true;
        }
        else {
            // While a long press is pending, the base class may consume the move first.
            if( longPressPending ) {
                boolean scrollHandled = super.onScroll(e1, e2, distanceX, distanceY);
                if( scrollHandled )
                    return true;
            }

            // The page under the first touch is looked up once per gesture. Moves that arrive
            // while another drag or scroll animation is active are swallowed.
            if( touchedPage == null ) {
                // Don't handle any other scrolls while another scroll is in progress
                if( tapPending || !scroller.isFinished() ) {
                    return true;
                } else
                    touchedPage = findPageAt(e1.getX(), e1.getY());
            }

            // The first move of a gesture records its start point. Setting tapPending also keeps
            // onLayout checking for page switches during the drag.
            if( !tapPending ) {
                lastScrolledPage = -1;
                // Reset the scroll start positions
                scrollStartX = e1.getX();
                scrollStartY = e1.getY();
                tapPending = true;
            }

            if( touchedPage != null && (readerController == null || !readerController.hasOverlayContent())) {
                // distanceY is the previous position minus the current one, so it is negated to
                // get the content movement.
                float scrollDelta = -distanceY;

                // Check to see if the first component is within view
                PageView view = childViews.get(0);
                if( view != null && view.getBottom() >= 0 ) {
                    int viewTop = view.getTop();
                    float adjustedScrollDelta = viewTop + offsetY + scrollDelta;
                    int winHeight = getHeight();
                    int pageHeight = view.getBottom()-viewTop;
                    // Content may not pull the first page below the top, except under fill
                    // alignment. A lone short page under centre alignment cannot be dragged at
                    // all. Example: top -30 with a drag of 80 gives a delta of 30.
                    if( adjustedScrollDelta > 0 && (ScoreSettings.pageAlignment != 2 || (ScoreSettings.alignFirstToTop && touchedPage.getPageData().pageIndex == 0)) ) {
                        if( ScoreSettings.pageAlignment == 1 && pageController.getPageCount() <= 1 && touchedPage.getHeight() <= getHeight() )
                            scrollDelta = 0;
                        else
                            scrollDelta = -viewTop;
                    } else if( ScoreSettings.pageAlignment == 2 && pageHeight <= winHeight && (adjustedScrollDelta+pageHeight) > winHeight ) {
                        // Under fill alignment, a short first page stops at bottom alignment.
                        // Example: window 1000, page 800 at top 150, drag 100 gives a delta of 50,
                        // leaving the top at 200.
                        scrollDelta = -(viewTop - (winHeight - pageHeight));
                    }
                }
                view = childViews.get(pageController.getPageCount() - 1);
                // When the last page's bottom is on screen, a short page keeps its top at or below
                // 0. Otherwise the page's bottom may not rise above the height minus bottom
                // padding.
                if( view != null && view.getBottom() <= getBottom() ) {
                    if( view.getHeight() < getHeight() && (ScoreSettings.pageAlignment != 2 || (view.getPageData().pageNo == 0 && ScoreSettings.alignFirstToTop)) ) {
                        int viewTop = view.getTop();
                        float adjustedScrollDelta = viewTop + offsetY + scrollDelta;
                        if( adjustedScrollDelta < 0 )
                            scrollDelta = -viewTop;
                    }
                    else {
                        int viewBottom = view.getHeight() + view.getTop();
                        int maxOffset = getHeight() - pageController.getBottomPadding();
                        float adjustedScrollDelta = viewBottom + offsetY + scrollDelta;
                        if( adjustedScrollDelta < maxOffset )
                            scrollDelta = -(viewBottom - maxOffset);
                    }
                }

                // The float delta is truncated to whole pixels before the first-page clamp is
                // applied.
                scrollDelta = clampScrollDelta((int) scrollDelta);
                offsetY += scrollDelta;

                // No layout is requested when the clamps leave the accumulated offset at zero.
                if( offsetY != 0)
                    requestLayout();
            }
            return true;
        }
    }

    @Override
    protected void onSwipeDown() {
        // Swipes act only when swipe-to-turn is enabled, by calling the controller's backward or
        // forward check.
        if( touchActions.getSwipeToTurnEnabled() )
            pageController.canScrollBackward();
    }

    @Override
    protected void onSwipeUp() {
        if( touchActions.getSwipeToTurnEnabled() )
            pageController.canScrollForward();
    }

    @Override
    public PageView findPageAt(float x, float y) {
        // After the base class lookup, the pages two positions before and after the current one
        // are also tested, with edges counted as inside.
        PageView pageView = super.findPageAt(x, y);
        if( pageView != null )
            return pageView;

        // One more check of the second level child views
        int curPage = pageController.getCurrentPage();
        PageView next = childViews.get(curPage+2);
        if( next != null && next.getLeft() <= x && next.getRight() >= x && next.getTop() <= y &&
                next.getBottom() >= y )
            return next;

        PageView prev = childViews.get(curPage - 2);
        if( prev != null && prev.getLeft() <= x && prev.getRight() >= x && prev.getTop() <= y &&
                prev.getBottom() >= y )
            return prev;

        return null;
    }

    @Override
    public boolean hasNextPage() {
        if( pageController.getCurrentPage() < pageController.getPageCount()-1 )
            return true;
        else
            return false;
    }

    @Override
    protected void onTouchEnded(MotionEvent e, boolean interrupt) {
        super.onTouchEnded(e, interrupt);

        // Reset the touched page
        touchedPage = null;
    }

    /**
     * Animates newPage into place after an explicit step. It takes over the remaining distance of
     * the fling or regular scroller, works out how far to move so the new page's top lands at 0 or
     * at its bottom-aligned position, and clamps that for the last page. If the clamped move
     * cannot happen, it falls back to the matching step command.
     */
    public void scrollToPage( int currentPage, int newPage, boolean fling ) {
        PageView curPageView = childViews.get(currentPage);
        if( curPageView == null )
            return;

        PageView newPageView = childViews.get(newPage);
        if( newPageView == null )
            return;

        // Scroll so that the page is placed nicely on the screen
        int scrollDelta;
        int newOffsetX;
        if( fling ) {
            // scrollDelta receives the remaining horizontal distance, and newOffsetX the remaining
            // vertical distance.
            scrollDelta = this.flingScroller.getFinalX() - this.flingScroller.getCurrX();
            newOffsetX = this.flingScroller.getFinalY() - this.flingScroller.getCurrY();
        } else {
            scrollDelta = this.scroller.getFinalX() - this.scroller.getCurrX();
            newOffsetX = this.scroller.getFinalY() - this.scroller.getCurrY();
        }
        int newOffsetY = 0;

        // Reset the fling scroller
        if( !flingScroller.isFinished() ) {
            lastFlingX = 0;
            lastFlingY = 0;
            flingScroller.forceFinished(true);
            // The final y is set to the current y so a stopped fling reports no distance left.
            flingScroller.setFinalY(flingScroller.getCurrY());
        }

        if( ScoreSettings.pageAlignment == 2 && newPageView.getHeight() <= this.getHeight() && (newPage > 0 || !ScoreSettings.alignFirstToTop) )
            newOffsetY = this.getHeight()-newPageView.getHeight();
        // The distance that puts the new page's top at newOffsetY, after offsets not yet applied.
        // Example: a new page at top 900 with no other offsets gives -900.
        int alignmentOffset = -(newPageView.getTop() - newOffsetY + this.offsetY + newOffsetX );
        // A move whose sign does not match the step direction is reduced by the bottom-align gap.
        if( (newPage > currentPage && alignmentOffset > 0) || (newPage < currentPage && alignmentOffset < 0) )
            alignmentOffset -= newOffsetY;
        // Keep the last page from scrolling past the edges of the screen
        if( newPage != pageController.getPageCount()-1 ) {
            PageView v = childViews.get(pageController.getPageCount()-1);
            if( v != null && v.getHeight() < this.getHeight() ) {
                // A short last page whose top would end above 0 sets the offset to its current
                // top. A tall last page may not have its bottom rise above the view bottom.
                if( (v.getTop() + offsetY + newOffsetX) < 0 )
                    alignmentOffset = v.getTop();
            }
            else if( v != null && v.getHeight() > this.getHeight() ) {
                if( (v.getBottom() + alignmentOffset) < this.getHeight() )
                    alignmentOffset = this.getHeight() - v.getBottom();
            }
        }
        int targetY = clampScrollDelta(alignmentOffset);
        // When nothing can move, the page change is kept and the step command handles scrolling
        // instead.
        if( !canScrollBy(targetY) ) {
            pageController.moveToPage(newPage);
            if( newPage < currentPage ) {
                stepBackward();
            } else {
                stepForward();
            }
            return;
        }

        if( ScoreSettings.instantPageTurns ) {
            // Instant turns add the movement directly and force the next layout to check page
            // switching.
            offsetX += scrollDelta;
            offsetY += targetY;

            this.needsRelayout = true;
            requestLayout();
        } else {
            if( fling ) {
                // The last positions are reset because the started scroller counts from 0.
                lastFlingX = 0;
                lastFlingY = 0;
                flingScroller.startScroll(0, 0, scrollDelta, targetY, getNextTurnDuration());
            } else {
                lastScrollerY = 0;
                lastScrollerX = 0;
                scroller.startScroll(0, 0, scrollDelta, targetY, getNextTurnDuration());
            }
        }
        scrollRunner.schedule();
    }

    @Override
    public boolean isPastBottom() {
        // Any page before the last always allows forward scrolling. On the last page the base
        // class decides.
        return pageController.getCurrentPage() < pageController.getPageCount()-1 || super.isPastBottom();
    }

    @Override
    public boolean goToPage(int page) {
        // A jump of more than two pages rebuilds every view, while a short jump only re-centres
        // the new current page.
        int diff = Math.abs(page - pageController.getCurrentPage());
        if (pageController.moveToPage(page)) {
            if( diff > 2 )
                layoutPending = true;
            else
                centerNextLayout = true;
            onPageSelected(page);
            requestLayout();
            return true;
        }
        else
            return false;
    }

    @Override
    public boolean scrollByDelta(int delta, int duration) {
        if( isReady() ) {
            // Make sure that the scroll will be forward or backward depending on the scroll requested
            if( (delta >= 0 || isPastBottom()) && (delta <= 0 || isPastTop()) ) {
                PageView displayedView = getDisplayedView();
                if( displayedView == null )
                    return false;

                // The duration is scaled by how much of the requested delta is kept
                final int requestedDelta = delta;
                int componentHeight = this.getHeight();
                boolean alignedToTop = false;
                if( delta > 0 && (ScoreSettings.pageAlignment != 2 || (displayedView.getPageData().pageNo == 0 && ScoreSettings.alignFirstToTop)) ) {
                    if( pageController.getCurrentPage() == 0 ) {
                        // On the first page, a downward move is clamped only for pages shorter
                        // than the view, so their top stops at 0.
                        if( displayedView.getTop() + delta > 0 && displayedView.getHeight() < componentHeight ) {
                            delta = -displayedView.getTop();
                            alignedToTop = true;
                            if( duration > 0 )
                                duration *= Math.abs((float)delta/(float)requestedDelta);
                        }
                    }
                }
                // Last-page clamping is skipped when the first-page clamp already applied, as
                // happens when the first page is also the last.
                if( !alignedToTop && pageController.getCurrentPage() == pageController.getPageCount() - 1 ) {
                    if( displayedView.getHeight() < componentHeight ) {
                        // Scroll to the bottom of the view
                        if( ScoreSettings.pageAlignment == 2 ) {
                            // Under fill alignment, the last page's bottom may not rise above the
                            // height minus bottom padding. Without fill alignment, a short last
                            // page keeps its top at or below 0.
                            int maxOffset = getHeight()-pageController.getBottomPadding();
                            if( (displayedView.getTop()+displayedView.getHeight()+delta) < maxOffset ) {
                                delta = maxOffset - displayedView.getBottom();
                                if( duration > 0 ) {
                                    duration *= Math.abs((float)delta/(float)requestedDelta);
                                }
                            }
                        } else {
                            if( displayedView.getTop()+delta < 0 ) {
                                delta = -displayedView.getTop();
                                if( duration > 0 )
                                    duration *= Math.abs((float)delta/(float)requestedDelta);
                            }
                        }
                    } else {
                        int maxOffset = getHeight()-pageController.getBottomPadding();
                        if( (displayedView.getTop()+displayedView.getHeight()+delta) < maxOffset ) {
                            delta = maxOffset - displayedView.getBottom();
                            if( duration > 0 )
                                duration *= Math.abs((float)delta/(float)requestedDelta);
                        }
                    }
                }

                // The first-page clamp runs after the duration was scaled, so any further cut from
                // it does not shorten the animation.
                delta = clampScrollDelta(delta);
                lastFlingX = 0;
                lastFlingY = 0;
                if( duration > 0 ) {
                    // The fling scroller carries page-turn animations, with the last positions
                    // reset to match its start at 0.
                    flingScroller.startScroll(0, 0, 0, delta, duration);
                    scrollRunner.schedule();
                } else {
                    offsetY += delta;
                    this.needsRelayout = true;
                    requestLayout();
                }

                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean isTextureLimited() { return true; }

    @Override
    public void setScrollTarget( float y ) {
        if( isReady() ) {
            pendingScrollOffset = 0;
            if( y > scrollEdgeZone )
                pendingScrollOffset = (int)(y-scrollEdgeZone);
            else if( y > getHeight() )
                pendingScrollOffset = (int)(y-getHeight()-scrollEdgeZone);
            scrollPending = true;
            pendingScrollOffset *= -1;

            // Request a layout for the scroll target
            requestLayout();
        }
    }

    final int flingThreshold = 100;
    /**
     * Posted from onLayout. After the page index changes, a ready page keeps its current top as
     * posY, so the relayout continues from the same screen positions.
     */
    final Runnable nextPageRunnable = () -> {
        pageController.moveToPage(pageController.getCurrentPage() + 1);
        requestLayout();
    };
    /**
     * Posted from onLayout when the layout finds the previous page should become current.
     */
    final Runnable previousPageRunnable = () -> {
        pageController.moveToPage(pageController.getCurrentPage() - 1);
        requestLayout();
    };
}
