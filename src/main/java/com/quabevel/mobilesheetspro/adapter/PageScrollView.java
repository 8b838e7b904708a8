/*
 * Shows sheet music pages in a vertical stack, with an extra half-step state in which the lower
 * part of one page and the upper part of the next are shown together. stepForward and stepBackward
 * decide between a full page move, a song or set boundary, and entering or leaving that snapped
 * state; they change the page controller and the snapping flag, then request a layout. onLayout
 * applies the result: it prunes cached page views to the current page and its two neighbours, then
 * places them by ScoreSettings.pageAlignment (1 centered, 2 bottom, anything else top). The
 * snapping flag is shared state read by layout, hit testing, scroll targeting and hasPreviousPage,
 * and it is cleared again by layout readiness, page selection and full relayouts.
 */
package com.quabevel.mobilesheetspro.adapter;

import android.content.Context;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Toast;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.core.SheetController;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.ui.views.PageView;

public class PageScrollView extends AbstractPageView {

    /**
     * True while the view shows the halves of two pages. Set by animateSnap and cleared by
     * onLayoutReady, onPageSelected, relayoutAllPages and several step branches.
     */
    boolean snapping = false;
    /**
     * Scratch points filled by centerView during onLayout, kept as fields so a layout pass
     * allocates nothing.
     */
    Point currentOrigin = new Point();
    Point previousOrigin = new Point();
    Point nextOrigin = new Point();

    public PageScrollView(Context context) {
        super(context);
    }

    @Override
    public void onLayoutReady() {
        super.onLayoutReady();
        snapping = false;
    }

    public boolean isSnapping() {
        return snapping;
    }

    @Override
    public void attachController(SheetController controller,
                                 boolean requestLayout) {
        super.attachController(controller, requestLayout);
        edgeWidth = touchActions.getSmallZoneSize();
    }

    @Override
    public boolean hasPreviousPage() {
        // While snapping, stepping back first undoes the snap, so there is somewhere to go back to
        // even on page 0.
        return pageController.getCurrentPage() > 0 || snapping;
    }

    @Override
    protected void onPageSelected(int position) {
        snapping = false;
    }

    /**
     * Enters the snapped state between the page at position and the one after it without moving
     * the controller. The current view is flagged for its bottom half and the next view for its
     * top half, and the caller's layout request then places them together. For non-centered
     * alignment the next page's fraction is half the current height over the next height; for
     * example, heights 1000 and 800 give 500/800 = 0.625.
     */
    protected void animateSnap(int position) {
        snapping = true;
        PageView current = getPageView(position);
        PageView nextView = getPageView(position + 1);
        float topRatio = 0.5f;
        if (current != null && nextView != null) {
            // Page alignment: 1 = centered, 2 = bottom
            if (ScoreSettings.pageAlignment != 1)
                topRatio = (0.5f * current.getHeight()) / nextView.getHeight();
        }

        if (current != null)
            current.setBottomHalf(true, 0.5f);

        if (nextView != null)
            nextView.setTopHalf(true, topRatio);
    }

    @Override
    public float getViewHeight() {
        return getHeight();
    }

    /**
     * Returns true when the view moved or changed state, and false when it stays put, which lets
     * the caller fall back to other handling. On a song's last sub-page it wraps, stops or crosses
     * into the next song; inside a song it either moves a full page or enters the snapped state.
     */
    @Override
    public boolean stepForward() {
        int currentSubPage = pageController.getCurrentSubPage();
        int currentPage = pageController.getCurrentPage();
        Song song = pageController.getCurrentSong();

        if (song == null)
            return false;

        if (currentSubPage == song.totalPages - 1) {
            // At the end of the current song, go to next song
            if (!pageController.hasNextSongFlag()) {
                // At the end of the set. Figure out if we need to loop.
                if (ScoreSettings.repeatMode && pageController.getSetlist().totalLength > 1) {
                    // Wrapping the set calls onSongBoundary before jumping to page 0.
                    // resetRequested ends up true exactly when the song has two pages or fewer.
                    pageController.onSongBoundary();
                    pageController.goToPage(0, false);
                    resetRequested = song.totalPages > 2 ? false : true;
                    return true;
                } else {
                    // Returning false here leaves loading the next song to the reader controller,
                    // with no end message.
                    if (LibrarySettings.autoLoadNextSong && readerController != null && readerController.allowNextSongFallback())
                        return false;

                    // Just end, and show an 'end' message
                    if (SystemClock.uptimeMillis() - lastEndMessageTime > 3000) {
                        // Messages are throttled to one per 3000 ms. A set with several songs gets
                        // the end-of-set text, a single song with several pages gets the
                        // end-of-song text, and a one-page song gets none.
                        lastEndMessageTime = SystemClock.uptimeMillis();
                        if (pageController.getSetlist().songs.size() > 1)
                            AppUtils.showToast(getContext(), getContext().getString(StringResourceIds.end_of_setlist), Toast.LENGTH_SHORT);
                        else if(song.totalPages > 1)
                            AppUtils.showToast(getContext(), getContext().getString(StringResourceIds.end_of_song), Toast.LENGTH_SHORT);
                    }

                    return false;
                }
            } else {
                // scroll to next song.
                if (readerController != null && readerController.getOverlayController().hasActiveLink()) {
                    // An active overlay link blocks crossing into the next song; the user is told
                    // with a long toast and nothing moves.
                    AppUtils.showLongToast(getContext(), getContext().getString(StringResourceIds.end_of_song_link));
                    return false;
                } else {
                    // Any snap is dropped because the next page starts another song and is laid
                    // out as a normal page.
                    snapping = false;
                    pageController.moveToPage(currentPage + 1);
                    requestLayout();
                }
            }
        } else {
            // Inside a song there are three outcomes. A short current page (under half the view,
            // non-centered, not snapping) moves a full page. A move where no snap is possible or
            // needed is also a full page. Otherwise the view snaps to show halves of both pages.
            ViewGroup prevView = getPageView(currentPage);
            ViewGroup nextView = getPageView(currentPage + 1);
            float viewHeight = getViewHeight();
            if (prevView != null
                    && snapping == false
                    && ScoreSettings.pageAlignment != 1
                    && prevView.getHeight() < (viewHeight / 2))
                pageController.moveToPage(currentPage + 1);
            else if (prevView == null || nextView == null || snapping
                    || prevView.getHeight() + pageGap + nextView.getHeight() <= getViewHeight()
                    || !isSameSection(currentPage, currentPage + 1)) {
                snapping = false;
                pageController.moveToPage(currentPage + 1);
            } else
                animateSnap(currentPage);

            // Every branch here changes state that only onLayout applies, so a layout pass is
            // requested.
            requestLayout();
        }

        return true;
    }

    /**
     * Mirrors stepForward, except that an active snap is always undone first, returning to the
     * full current page before any page move happens.
     */
    @Override
    public boolean stepBackward() {
        boolean atSongStart = pageController.getCurrentSubPage() == 0;
        int currentPage = pageController.getCurrentPage();
        Song song = pageController.getCurrentSong();

        if (song == null)
            return false;

        if (atSongStart) {
            if (snapping) {
                // Leaving the snap restores both views to full pages with (false, -1) and keeps
                // the controller on the same page.
                snapping = false;
                PageView prev = getPageView(currentPage);
                if (prev != null)
                    prev.setBottomHalf(false, -1);
                PageView next = getPageView(currentPage + 1);
                if (next != null)
                    next.setTopHalf(false, -1);
                requestLayout();
            } else {
                // At the beginning of the current song, go to previous song
                if (!pageController.hasPreviousSong()) {
                    // At the start of the set. Figure out if we need to loop.
                    if (ScoreSettings.repeatMode && pageController.getSetlist().totalLength > 1) {
                        pageController.onSongBoundary();
                        // Wrapping backward jumps to the set's last page, using the same boundary
                        // call and reset rule as the forward wrap.
                        pageController.goToPage(pageController.getSetlist().totalLength - 1, false);
                        resetRequested = song.totalPages > 2 ? false : true;
                        return true;
                    } else {
                        // Returning false hands loading the previous song to the reader
                        // controller.
                        if (LibrarySettings.autoLoadNextSong && readerController != null && readerController.allowPrevSongFallback())
                            return false;

                        // Just end, and show an 'end' message
                        if (SystemClock.uptimeMillis() - lastStartMessageTime > 3000) {
                            // The start message has its own timestamp, so start and end messages
                            // are throttled independently.
                            lastStartMessageTime = SystemClock.uptimeMillis();
                            if (pageController.getSetlist().songs.size() > 1)
                                AppUtils.showToast(getContext(), getContext().getString(StringResourceIds.start_of_setlist), Toast.LENGTH_SHORT);
                            else if(song.totalPages > 1)
                                AppUtils.showToast(getContext(), getContext().getString(StringResourceIds.start_of_song), Toast.LENGTH_SHORT);
                        }
                        return false;
                    }
                }

                // scroll to previous song.
                if (readerController != null && readerController.getOverlayController().hasActiveLink()) {
                    // An active overlay link blocks crossing back into the previous song; nothing
                    // moves.
                    AppUtils.showLongToast(getContext(), getContext().getString(StringResourceIds.start_of_song_link));
                    return false;
                } else {
                    // The snapping flag is already false in this branch, so only the page changes.
                    pageController.moveToPage(currentPage - 1);
                    requestLayout();
                }
            }
        } else {
            PageView prevView = getPageView(currentPage);
            if (snapping) {
                snapping = false;
                if (prevView != null) {
                    prevView.setBottomHalf(false, -1);
                }
                PageView nextView = getPageView(currentPage + 1);
                if (nextView != null)
                    nextView.setTopHalf(false, -1);
            } else {
                // The earlier page's view is fetched before moving, so its measured height can
                // decide whether the backward step should land in a snap.
                ViewGroup nextPrev = getPageView(currentPage - 1);
                pageController.moveToPage(currentPage - 1);

                // When centered, or when the two pages do not fit together (view 1200, pages 800
                // and 700, gap 20: 1520 > 1200), the move back lands in the snapped state between
                // the new current page and the old one. A backward step thus retraces a forward
                // snap, but only within one section.
                if (ScoreSettings.pageAlignment == 1 ||
                        (nextPrev != null && prevView != null
                                && prevView.getHeight() + nextPrev.getHeight() + pageGap > getViewHeight())) {
                    if (isSameSection(currentPage, currentPage - 1))
                        animateSnap(currentPage - 1);
                }
            }
            requestLayout();
        }

        return true;
    }

    /**
     * Does nothing while the controller is busy or absent. Otherwise it prunes or rebuilds the
     * cached views, places the previous page to the left of the current one, and lays out the
     * current and next pages for the snapped, stacked or separate cases. Last, it runs the queued
     * runnables and invalidates.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pageController != null && !pageController.isBusy()) {
            int currentPosition = pageController.getCurrentPage();

            // Views more than one page away from the current page lose their overlays, go to the
            // recycle list and leave the layout. The keys are copied to intBuffer first because
            // removing from childViews while walking its indexes would shift the remaining entries
            // and skip some.
            if (!layoutPending) {
                int len = childViews.size();
                intBuffer.ensureCapacity(len);
                for (int i = 0; i < len; ++i)
                    intBuffer.values[i] = childViews.keyAt(i);

                for (int i = 0; i < len; ++i) {
                    int key = intBuffer.values[i];
                    if (key < currentPosition - 1 || key > currentPosition + 1) {
                        PageView cacheViewer = childViews.get(key);
                        cacheViewer.clearOverlays();
                        recycledViews.add(cacheViewer);
                        removeViewInLayout(cacheViewer);
                        childViews.remove(key);
                    }
                }
            } else {
                // The pending flag is consumed here, so a full rebuild of every cached view
                // happens once per request and the scroll runner is scheduled to follow it.
                layoutPending = false;
                // Clear all cached page views.
                int len = childViews.size();
                for (int i = 0; i < len; ++i) {
                    PageView cacheViewer = childViews.valueAt(i);
                    cacheViewer.clearOverlays();
                    recycledViews.add(cacheViewer);
                    removeViewInLayout(cacheViewer);
                }
                childViews.clear();
                scrollRunner.schedule();
            }

            // Child views should now be properly pruned (or the map recreated) here.

            PageView currentView = getOrCreatePageView(currentPosition);
            // centerView fills currentOrigin; its x becomes the left edge, and its y becomes the
            // top for centered alignment.
            centerView(currentView, currentOrigin);
            int currentLeft = 0, currentTop = 0;

            // Top edge by alignment. Bottom alignment pushes a page shorter than the view to the
            // bottom, so a view of 1200 and a page of 900 give a top of 300. Top alignment, and a
            // bottom-aligned page at least as tall as the view, start at 0.
            if (!currentView.isReady()) {
                currentLeft = currentOrigin.x;
                if (ScoreSettings.pageAlignment == 1)
                    currentTop = currentOrigin.y;
                else if (ScoreSettings.pageAlignment == 2 && currentView.getMeasuredHeight() < getViewHeight())
                    currentTop = (int) (getViewHeight() - currentView.getMeasuredHeight());
            } else {
                currentLeft = currentOrigin.x;
                if (ScoreSettings.pageAlignment == 1)
                    currentTop = currentOrigin.y;
                else if (ScoreSettings.pageAlignment == 2 && currentView.getMeasuredHeight() < getViewHeight())
                    currentTop = (int) (getViewHeight() - currentView.getMeasuredHeight());
            }

            // Any pan offset is discarded on each layout pass.
            offsetX = 0;
            offsetY = 0;

            int currentRight = currentLeft + currentView.getMeasuredWidth();
            int currentBottom = currentTop + currentView.getMeasuredHeight();
            float viewHeight = getViewHeight();

            // The bottom-half flag follows snapping at 0.5, while the top-half flag on this view
            // is only cleared outside a snap.
            currentView.setBottomHalf(snapping, 0.5f);
            if (!snapping) {
                currentView.setTopHalf(false, -1);
            }
            if (currentView.isReady()) {
                // Clamp view boundaries
                float viewWidth = getViewWidth();
                // If the page has one edge inside the view while the opposite edge sticks out, it
                // is put back at the origin's x.
                if ((currentRight < viewWidth && currentLeft < 0) || (currentLeft > 0 && currentRight > viewWidth)) {
                    currentLeft = currentOrigin.x;
                    currentRight = currentLeft + currentView.getMeasuredWidth();
                }
                if (ScoreSettings.pageAlignment == 1
                        && currentView.getMeasuredHeight() < viewHeight) {
                    currentTop = currentOrigin.y;
                    currentBottom = currentOrigin.y + currentView.getMeasuredHeight();
                }
            }

            int totalPages = adapter.getCount();
            // With no next page the current view is laid out here; otherwise the next-page
            // branches lay it out after possibly moving its top.
            if (currentPosition + 1 >= totalPages)
                currentView.layout(currentLeft, currentTop, currentRight, currentBottom);

            if (currentPosition > 0) {
                ViewGroup prevView = getOrCreatePageView(currentPosition - 1);
                int prevLeft = 0, prevTop = 0;
                centerView(prevView, previousOrigin);
                // The previous page's right edge ends prevOffsetX before the current page's left
                // edge. That offset is the gap plus both origins' x, so previous x 10, gap 20 and
                // current x 10 leave 40 pixels.
                int prevOffsetX = previousOrigin.x + pageGap + currentOrigin.x;
                if (ScoreSettings.pageAlignment == 1)
                    prevTop = previousOrigin.y;
                else if (ScoreSettings.pageAlignment == 2 &&
                        prevView.getMeasuredHeight() < getViewHeight())
                    prevTop = (int) (getViewHeight() - prevView.getMeasuredHeight());

                // A bit of padding to the left
                prevLeft = currentLeft - prevView.getMeasuredWidth() - prevOffsetX;
                prevView.layout(prevLeft, prevTop, prevLeft + prevView.getMeasuredWidth(), prevTop + prevView.getMeasuredHeight());
            }

            if (currentPosition + 1 < totalPages) {
                if (snapping) {
                    PageView nextView = getOrCreatePageView(currentPosition + 1);
                    centerView(nextView, nextOrigin);
                    int nextTop = 0;
                    if (ScoreSettings.pageAlignment == 1)
                        nextTop = nextOrigin.y;
                    else if (ScoreSettings.pageAlignment == 2 &&
                            nextView.getMeasuredHeight() < getViewHeight())
                        nextTop = (int) (getViewHeight() - nextView.getMeasuredHeight());

                    // Midpoint of the current page minus the gap. With bottom 1100, height 1000
                    // and gap 20 this is 580, so a centered next page 400 high gets a top of 380.
                    int nextTopTarget = currentBottom - currentView.getMeasuredHeight() / 2 - pageGap;
                    int nextHeight = nextView.getMeasuredHeight();
                    if (ScoreSettings.pageAlignment == 1 &&
                            nextHeight < viewHeight / 2)
                        nextTop = nextTopTarget - nextHeight / 2;

                    boolean sameSection = isSameSection(currentPosition, currentPosition + 1);

                    // When both whole pages fit with the gap, the half flags are dropped and both
                    // pages are shown entirely, the next page above the current one. For example,
                    // centered with view 1200, current 500, next 600 and gap 20 gives a next top
                    // of 40 and a current top of 660.
                    if (currentView.getMeasuredHeight() + nextHeight + pageGap < viewHeight
                            && sameSection) {
                        nextView.setTopHalf(false, -1);
                        currentView.setBottomHalf(false, -1);

                        // Final rendering - shift top slightly
                        if (ScoreSettings.pageAlignment == 1) {
                            nextTop = (int) ((viewHeight - pageGap - currentView.getMeasuredHeight() - nextHeight) / 2.0f);
                            currentTop = nextTop + nextHeight + pageGap;
                        } else if (ScoreSettings.pageAlignment == 2) {
                            nextTop = currentTop - nextHeight - pageGap;
                        } else {
                            currentTop = nextHeight + pageGap;
                            nextTop = 0;
                        }

                        currentBottom = currentTop + currentView.getMeasuredHeight();
                    } else {
                        // Otherwise the next page's visible fraction is computed. For non-centered
                        // alignment with a current page of at least half the view, it is half the
                        // current height over the next height; bottom alignment takes 1 minus
                        // that, and the value is capped at 1, where the half flag is turned off.
                        float nextRatio = 0.5f;
                        if (ScoreSettings.pageAlignment != 1) {
                            if (currentView.getMeasuredHeight() >= viewHeight / 2.0f)
                                nextRatio = (0.5f * currentView.getMeasuredHeight()) / nextHeight;
                            if (ScoreSettings.pageAlignment == 2) {
                                nextRatio = 1.0f - nextRatio;
                            }
                            if (nextRatio > 1)
                                nextRatio = 1;
                            nextView.setTopHalf(nextRatio < 1, nextRatio);

                            // A short current page that fits under the whole next page is shown in
                            // full. It goes directly after the next page, or at the bottom with
                            // the next page stacked above it when bottom-aligned.
                            if (currentView.getMeasuredHeight() < viewHeight / 2 - pageGap && currentView.getMeasuredHeight() +
                                    nextHeight + pageGap < viewHeight) {
                                currentView.setBottomHalf(false, -1);
                                if (ScoreSettings.pageAlignment == 2) {
                                    currentTop = (int) (viewHeight - currentView.getMeasuredHeight());
                                    nextTop = currentTop - nextHeight - pageGap;
                                    currentBottom = currentTop + currentView.getMeasuredHeight();
                                } else {
                                    currentTop = pageGap + nextHeight;
                                    currentBottom = currentTop + currentView.getMeasuredHeight();
                                }
                            } else if (nextHeight < viewHeight / 2 - pageGap) {
                                // A short next page makes the current view's fraction (gap + next)
                                // / current, so gap 20, next 400 and current 1000 give 0.42.
                                currentView.setBottomHalf(true, (pageGap + nextHeight) / (float) (currentView.getMeasuredHeight()));
                            } else if (nextRatio < 1) {
                                currentView.setBottomHalf(true, 0.5f);
                            }
                        } else {
                            nextView.setTopHalf(true, 0.5f);
                        }
                    }

                    // The next view is placed at nextOrigin.x with the top chosen above, and the
                    // current view with its possibly moved top.
                    currentView.layout(currentLeft, currentTop, currentRight, currentBottom);
                    nextView.layout(nextOrigin.x, nextTop, nextOrigin.x + nextView.getMeasuredWidth(), nextTop + nextHeight);
                } else {
                    PageView nextView = getOrCreatePageView(currentPosition + 1);
                    centerView(nextView, nextOrigin);
                    int nextTop = 0;
                    if (ScoreSettings.pageAlignment == 1)
                        nextTop = nextOrigin.y;
                    else if (ScoreSettings.pageAlignment == 2 &&
                            nextView.getMeasuredHeight() < getViewHeight())
                        nextTop = (int) (getViewHeight() - nextView.getMeasuredHeight());

                    int nextHeight = nextView.getMeasuredHeight();
                    boolean sameSection = isSameSection(currentPosition, currentPosition + 1);

                    // Two whole pages that fit with the gap are stacked with the current page
                    // above the next one. Centered alignment puts the pair in the middle (view
                    // 1200, pages 500 and 600, gap 20: current 40 to 540, next from 560), and
                    // bottom alignment ends the pair at nextTop.
                    if (currentView.getMeasuredHeight() + nextHeight + pageGap < viewHeight
                            && sameSection) {
                        // Final rendering - shift top AND bottom slightly
                        if (ScoreSettings.pageAlignment == 1) {
                            currentTop = (int) ((viewHeight - pageGap - currentView.getMeasuredHeight() -
                                    nextHeight) / 2.0f);
                            currentBottom = currentTop + currentView.getMeasuredHeight();
                        } else if (ScoreSettings.pageAlignment == 2) {
                            currentTop = nextTop - currentView.getMeasuredHeight() - pageGap;
                            currentBottom = nextTop - pageGap;
                        }
                        nextTop = currentBottom + pageGap;

                        currentView.layout(currentLeft, currentTop, currentRight, currentBottom);
                        nextView.layout(nextOrigin.x, nextTop, nextOrigin.x + nextView.getMeasuredWidth(), nextTop + nextHeight);
                    } else if (ScoreSettings.pageAlignment != 1 &&
                            currentView.getMeasuredHeight() < viewHeight / 2 - pageGap && sameSection) {
                        // Make sure these are aligned at the top
                        if (ScoreSettings.pageAlignment == 2) {
                            currentTop = nextTop - currentView.getMeasuredHeight();
                            if (currentTop < 0)
                                currentTop = 0;
                            currentBottom = currentTop + currentView.getMeasuredHeight();
                        } else
                            nextTop = currentBottom + pageGap;

                        currentView.layout(currentLeft, currentTop, currentRight, currentBottom);
                        nextView.setTopHalf(true, (viewHeight - currentView.getMeasuredHeight() - pageGap) / (float) (nextHeight));
                        nextView.layout(nextOrigin.x, nextTop, nextOrigin.x + nextView.getMeasuredWidth(), nextTop + nextHeight);
                    } else {
                        currentView.layout(currentLeft, currentTop, currentRight, currentBottom);
                        nextView.layout(r, nextTop, r + nextView.getMeasuredWidth(), nextTop + nextHeight);
                    }
                }
            }

            // Runnables queued for after layout run once positions are set, then the queue is
            // cleared. The size is re-read on each iteration, so entries added during the loop
            // also run before the clear.
            if (pendingRunnables.size() > 0) {
                for (int i = 0; i < pendingRunnables.size(); ++i) {
                    pendingRunnables.get(i).run();
                }
                pendingRunnables.clear();
            }

            invalidate();
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        tapPending = true;
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public void relayoutAllPages() {
        super.relayoutAllPages();
        snapping = false;
    }

    @Override
    public PageView findPageAt(float x, float y) {
        // While snapping, the next page sits in the upper part and the current page in the lower
        // part. The next view is hit only above half its bottom coordinate and the current view
        // only below half of its own; a point in neither gives null.
        if (snapping) {
            int position = pageController.getCurrentPage();
            PageView current = childViews.get(position + 1);
            if (current != null && current.getLeft() <= x && current.getRight() >= x &&
                    current.getTop() <= y && current.getBottom() / 2 >= y)
                return current;
            else {
                current = childViews.get(position);
                if (current != null && current.getLeft() <= x && current.getRight() >= x &&
                        current.getBottom() / 2 <= y && current.getBottom() >= y)
                    return current;
                else
                    return null;
            }
        } else
            return super.findPageAt(x, y);
    }

    @Override
    public boolean hasNextPage() {
        // Unlike hasPreviousPage, snapping is not counted here; only the page index decides.
        return pageController.getCurrentPage() < pageController.getPageCount() - 1;
    }

    @Override
    public void setScrollTarget(float yTarget) {
        // While snapping, a scroll target in the upper half of the view is already shown, so
        // pageController only refreshes its scroll jobs instead of the normal scroll.
        if (snapping && yTarget <= getViewHeight() / 2)
            pageController.refreshScroll();
        else
            super.setScrollTarget(yTarget);
    }

    /**
     * Pages count as one section when the controller reports the same sub-page count at both
     * indexes. Snaps and stacked layouts are only used within a section.
     */
    protected boolean isSameSection(int ix, int ix2) {
        return pageController.getSubPageCountAt(ix) == pageController.getSubPageCountAt(ix2);
    }

    @Override
    public boolean isReady() {
        // Always reports false, whatever state the pages are in.
        return false;
    }
}
