/*
 * Shows pages as a side-by-side spread: the page at the current index sits in the left half, its
 * partner in the right half, and the neighbouring pages are laid out just off-screen so scrolls
 * and page turns can slide them in. Page turns move by one or two pages depending on pageTurnMode
 * and on whether ScoreSettings.separateSongsInTwoPage makes pages with different getSubPageCountAt
 * values stay out of one spread. Drags, scroll animations and instant turns add to
 * offsetX/offsetY, and onLayout applies those offsets once and then zeroes them. A pinch that
 * leaves a page zoomed above 1 turns panning on, which blocks page stepping until the zoom returns
 * to 1 or the data changes.
 */
package com.quabevel.mobilesheetspro.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;

import com.quabevel.mobilesheetspro.core.SheetController;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase2;
import com.quabevel.mobilesheetspro.settings.ChordSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.ViewUtils;
import com.quabevel.mobilesheetspro.ui.views.PageView;

/**
 * Navigator for two-page spreads; it relies on the inherited scrollers, child view map, offsets
 * and pinch state, and replaces the layout and gesture handling for the two-up arrangement.
 */
public class TwoPageView extends PageNavigator {
    /**
     * Turn mode, held in 0..2 once set through setPageTurnMode. Mode 1 steps by two pages and
     * keeps two pages behind the current one, while mode 2 swaps the halves on odd pages and turns
     * by relayout instead of scrolling.
     */
    int pageTurnMode = 0;
    /**
     * Page to fade in after a mode 2 turn, or -1 for none; the step methods set it and onLayout
     * consumes it.
     */
    int pendingPage = -1;

    /**
     * Resting top-left position of the left page, recomputed on each non-panning layout.
     */
    Point currentPagePos = new Point();
    /**
     * Resting top-left position of the right page, written during the non-panning layout.
     */
    Point nextPagePos = new Point();

    /**
     * Page under the start of the current drag; it is found once per gesture and cleared on touch
     * up or touch end, so the next drag looks it up again.
     */
    PageView touchedPage = null;

    public TwoPageView(Context context) {
        super(context);
        // isLoopEnabled compares the current subpage against the song's page count minus
        // endThreshold, so a value of 2 reports the second-to-last subpage.
        endThreshold = 2;
        pageThreshold = 2;
    }

    @Override
    @SuppressLint("InlinedApi")
    public void attachController(SheetController controller, boolean readerMode) {
        super.attachController(controller, readerMode);
        // The gap between the two halves is 10 dp rounded to whole pixels, e.g. density 2.0 gives
        // 20.5 and so 20 px.
        pageGap = (int) (10 * density + 0.5f);
    }

    @Override
    public boolean hasPreviousPage() {
        // While a zoomed page is being panned there is no previous page, so a horizontal drag pans
        // the page instead of turning it.
        return !isPanningEnabled() && super.hasPreviousPage();
    }

    @Override
    protected void onForwardMove(int oldPage, int movement) {
        // Mode 2 swaps pages in place, so a relayout is enough; other modes stop both scrollers
        // before the new scroll toward the target spread is computed.
        if (pageTurnMode == 2) {
            requestLayout();
        } else {
            scroller.forceFinished(true);
            flingScroller.forceFinished(true);

            scrollToPage(oldPage + movement);
        }
    }

    @Override
    protected void onBackwardMove(int oldPage, int movement) {
        // Mirrors onForwardMove, scrolling back by the given movement unless mode 2 only needs a
        // relayout.
        if (pageTurnMode == 2) {
            requestLayout();
        } else {
            scroller.forceFinished(true);
            flingScroller.forceFinished(true);

            scrollToPage(oldPage - movement);
        }
    }

    @Override
    public boolean goToPage(int newPage) {
        int adjustedTargetPage = newPage;
        // When the target is the last page, the request is moved one page back so the last page
        // shows as the right half of the previous spread. With 6 pages, no song separation and
        // mode 0, page 5 becomes 4. In mode 1 with 5 pages and no separation, page 4 stays 4
        // because an odd count fails the first test and mode 1 fails the second.
        if (newPage > 0 && newPage == pageController.getPageCount() - 1 &&
                ((!ScoreSettings.separateSongsInTwoPage && (pageTurnMode != 1 || pageController.getPageCount() % 2 == 0)) ||
                        (pageTurnMode != 1 && pageController.getSubPageCountAt(newPage) == pageController.getSubPageCountAt(newPage - 1)))) {
            adjustedTargetPage--;
        }

        return super.goToPage(adjustedTargetPage);
    }

    @Override
    public boolean isCurrentPage(int pageNumber) {
        int pageCount = pageController.getPageCount();
        int currentPage = pageController.getCurrentPage();
        // The right half also counts as current when it exists and, under song separation, shares
        // the current page's subpage count; e.g. current 3 of 5 makes page 4 current too.
        if (currentPage == pageNumber || (currentPage + 1 < pageCount && currentPage + 1 == pageNumber
                && (!ScoreSettings.separateSongsInTwoPage || pageController.getSubPageCountAt(pageNumber) == pageController.getSubPageCountAt(currentPage)))) {
            return true;
        }

        return false;
    }

    @Override
    public int getPageTurnMode() {
        return pageTurnMode;
    }

    @Override
    public float getViewHeight() {
        // The full height is used, because both halves share the view's height.
        return getHeight();
    }

    @Override
    public float getViewWidth() {
        // Width of one half without the gap, e.g. a 1000 px view with a 20 px gap gives 490.
        return (getWidth() - pageGap) / 2;
    }

    /**
     * Moves the view so the given page reaches its resting spot, either in one relayout or as an
     * animated scroll.
     */
    public void scrollToPage(int pageNumber) {
        int pIndex = pageNumber;

        PageView targetView = childViews.get(pIndex);
        // The child is missing when that page has not been laid out yet, so a full relayout with
        // recycling is requested instead of a scroll.
        if (targetView == null) {
            // the view isn't ready, so flag a full layout and request it
            layoutPending = true;
            requestLayout();
            return;
        }

        // Distance an unfinished scroll still had to go; it is folded into the new move so the
        // target is measured from where that scroll would have ended.
        int scrollStartX = scroller.getFinalX() - scroller.getCurrX();
        int scrollStartY = scroller.getFinalY() - scroller.getCurrY();
        // A running fling is stopped and its final Y pinned to its current Y, so the new scroll
        // starts from where the fling is now.
        if (!flingScroller.isFinished()) {
            lastFlingX = lastFlingY = 0;
            flingScroller.forceFinished(true);
            // set getFinalY to getCurrY in preparation for a new scroll
            flingScroller.setFinalY(flingScroller.getCurrY());
        }

        // determine a dx that will move to the next panel
        int dx = 0;

        // A page with no partner (the last page, or one whose next page has a different subpage
        // count under song separation) is centred: a 1000 px view and a 600 px page give dx 200.
        // Otherwise the page's right edge goes to half width minus half the gap, e.g. 490 - 10 -
        // 450 = 30. The short-circuit on the last page means index pIndex + 1 is never read past
        // the end.
        if (pIndex == pageController.getPageCount() - 1 ||
                (ScoreSettings.separateSongsInTwoPage && pageController.getSubPageCountAt(pIndex) != pageController.getSubPageCountAt(pIndex + 1))) {
            dx = (getWidth() - targetView.getMeasuredWidth()) / 2;
        } else {
            int rightCenter = (int) (this.getViewWidth() - (pageGap / 2));
            dx = rightCenter - targetView.getMeasuredWidth();
        }

        // account for any offsets from layout
        dx += -(targetView.getLeft() + offsetX + scrollStartX);

        lastScrollerY = 0;
        lastScrollerX = 0;
        // Instant turns add the move to the offsets that the next onLayout applies; otherwise the
        // scroller animates from 0 and the runner is scheduled to drive it.
        if (ScoreSettings.instantPageTurns) {
            offsetX += dx;
            offsetY += scrollStartY;
            requestLayout();
        } else {
            scroller.startScroll(0, 0, dx, scrollStartY, getNextTurnDuration());
            scrollRunner.schedule();
        }
    }

    @Override
    public boolean stepForward() {
        int currentPage;
        // No stepping while panning a zoomed page.
        if (isPanningEnabled()) {
            return false;
        }
        // At the end, with repeat mode off, the method returns quietly when the reader may fall
        // back to the next song, and shows the end message in all other cases.
        if (!hasNextPage() && !ScoreSettings.repeatMode) {
            if (LibrarySettings.autoLoadNextSong && readerController != null && readerController.allowNextSongFallback()) {
                return false;
            } else {
                showEndMessage();
                return false;
            }
        }

        // get the number of subpages for the current, next, and next-next transitions
        currentPage = pageController.getCurrentPage();

        // The counts stay 0 without song separation, so every comparison between them below is
        // equal.
        int curSubPages = 0, nextSubPages = 0, afterNextSubPages = 0;
        if (ScoreSettings.separateSongsInTwoPage) {
            curSubPages = pageController.getSubPageCountAt(currentPage);
            nextSubPages = pageController.getSubPageCountAt(currentPage + 1);
            afterNextSubPages = pageController.getSubPageCountAt(currentPage + 2);
        }

        int increment = 1;
        // Two pages are skipped in mode 1, or when the next two pages differ in subpage count
        // under separation, but only if page current + 2 exists. Under separation the song must
        // also have more than one page and the current subpage must not be its last. E.g. mode 1,
        // 10 pages, current 3 advances to 5.
        if ((pageTurnMode == 1 || (ScoreSettings.separateSongsInTwoPage && nextSubPages != afterNextSubPages)) &&
                currentPage + 2 < pageController.getPageCount()) {
            if (!ScoreSettings.separateSongsInTwoPage || (pageController.getCurrentSong().totalPages != 1 &&
                    pageController.getCurrentSubPage() != pageController.getCurrentSong().totalPages - 1))
                increment = 2;
        }

        // In mode 2 the page two ahead is marked for a fade-in on the next layout, unless
        // separation puts it in a different subpage group from the current page.
        if (pageTurnMode == 2 && (!ScoreSettings.separateSongsInTwoPage || curSubPages == afterNextSubPages)) {
            pendingPage = currentPage + 2;
        }

        return advancePages(increment);
    }

    @Override
    public boolean stepBackward() {
        // Same panning block as stepForward.
        if (isPanningEnabled()) {
            return false;
        }

        // check where the next move will take us
        int currentPage = pageController.getCurrentPage();
        int decrement = 1;
        // A double step back is considered in mode 1, or under separation when the two previous
        // pages share a subpage count and the current page is a song's first subpage.
        if (pageTurnMode == 1 ||
                (ScoreSettings.separateSongsInTwoPage && pageController.getSubPageCountAt(currentPage - 1) == pageController.getSubPageCountAt(currentPage - 2)
                && pageController.getCurrentSubPage() == 0)) {
            int prevSongPageCount = -1;
            // In mode 1 at a song's first subpage with separation, the previous song's length is
            // read. An odd length above 1 keeps the step at one page, e.g. 3 pages gives 3 % 2 =
            // 1, so the step stays single.
            if (pageTurnMode == 1 && pageController.getCurrentSubPage() == 0 &&
                    pageController.getCurrentSongIndex() > 0 && ScoreSettings.separateSongsInTwoPage) {
                prevSongPageCount = pageController.getSongAt(pageController.getCurrentSongIndex() - 1).totalPages;
            }

            // The double step also needs page current - 2 to exist and, in mode 1 with separation,
            // the two previous pages to share a subpage count.
            if (currentPage - 2 >= 0 && (prevSongPageCount <= 1 || prevSongPageCount % 2 == 0)
                    && (pageTurnMode != 1 || !ScoreSettings.separateSongsInTwoPage ||
                    pageController.getSubPageCountAt(currentPage - 1) == pageController.getSubPageCountAt(currentPage - 2)))
                decrement = 2;
        }

        // In mode 2 the page just behind is marked to fade in, unless separation puts it in a
        // different subpage group.
        if (pageTurnMode == 2
                && (!ScoreSettings.separateSongsInTwoPage || pageController.getSubPageCountAt(currentPage) == pageController.getSubPageCountAt(currentPage - 1))) {
            pendingPage = currentPage - 1;
        }

        return retreatPages(decrement);
    }

    @Override
    public boolean isLoopEnabled() {
        // Reports that the spread sits at a boundary: the next page changes subpage count, the
        // page after it does so under separation, page current + 2 differs in mode 1, or the
        // current subpage is endThreshold from the song's end (subpage 4 of a 6-page song).
        int currentPage = pageController.getCurrentPage();
        int curSubPages = pageController.getSubPageCountAt(currentPage);
        int nextSubPages = pageController.getSubPageCountAt(currentPage + 1);
        int afterNextSubPages = pageController.getSubPageCountAt(currentPage + 2);
        return nextSubPages != curSubPages || (ScoreSettings.separateSongsInTwoPage && nextSubPages != afterNextSubPages) || (pageTurnMode == 1 && afterNextSubPages != curSubPages) ||
                pageController.getCurrentSubPage() == pageController.getCurrentSong().totalPages - endThreshold;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Nothing is positioned while the controller is missing or busy.
        if (pageController == null || pageController.isBusy())
            return;

        int currentPage = pageController.getCurrentPage();
        if (!layoutPending) {
            int pages = childViews.size();

            // populate an array with all the view keys
            intBuffer.ensureCapacity(pages);
            // The keys are copied first because removing entries from childViews inside the loop
            // would shift the indices still being walked.
            for (int index = 0; index < pages; index++) {
                intBuffer.values[index] = childViews.keyAt(index);
            }

            // Views from current - visibleRange to current + 2 are kept, e.g. current 5 keeps 4..7
            // in modes 0 and 2 and 3..7 in mode 1; each one outside loses its overlays and goes to
            // the recycle list.
            int visibleRange = pageTurnMode == 1 ? 2 : 1;

            // remove any views outside of the visible range
            for (int index = 0; index < pages; index++) {
                int thisKey = intBuffer.values[index];
                if (thisKey < currentPage - visibleRange || thisKey > currentPage + 2) {
                    PageView view = childViews.get(thisKey);
                    view.clearOverlays();
                    recycledViews.add(view);
                    removeViewInLayout(view);
                    childViews.remove(thisKey);
                }
            }
        } else {
            // recycle all views
            layoutPending = false;
            // A pending full layout recycles every child so all pages are rebuilt from scratch,
            // then the scroll runner is scheduled.
            int ownedPages = childViews.size();
            for (int i = 0; i < ownedPages; i++) {
                PageView view = childViews.valueAt(i);
                view.clearOverlays();
                recycledViews.add(view);
                removeViewInLayout(view);
            }
            childViews.clear();

            scrollRunner.schedule();
        }

        int leftPage, rightPage;

        // Mode 2 puts odd pages (or odd subpages under separation) on the right, e.g. current 3
        // gives left 4 and right 3, so a page keeps its half from one turn to the next.
        if (pageTurnMode == 2 && ((!ScoreSettings.separateSongsInTwoPage && currentPage % 2 != 0) ||
                (ScoreSettings.separateSongsInTwoPage && pageController.getCurrentSubPage() % 2 != 0))) {
            leftPage = currentPage + 1;
            rightPage = currentPage;
        } else {
            leftPage = currentPage;
            rightPage = currentPage + 1;
        }

        PageView leftView = getOrCreatePageView(leftPage);

        // check to see if we have double page spread
        boolean doubleSpread = true;
        int totalPages = pageController.getPageCount();
        // A spread is single when, outside mode 2, leftPage is the last page, or when separated songs
        // put leftPage and rightPage at different subpage counts.
        if (pageTurnMode != 2 && leftPage >= totalPages - 1)
            doubleSpread = false;
        else if (ScoreSettings.separateSongsInTwoPage && pageController.getSubPageCountAt(leftPage) != pageController.getSubPageCountAt(rightPage))
            doubleSpread = false;

        int dx;
        int dy;
        int width;
        int leftPageBorder;
        int secondLeft;
        int secondRight;
        // In the panning branch leftPageBorder holds the view's width; in the other branch it is
        // reused for the left page's height.
        if (isPanningEnabled()) {
            leftPageBorder = r - l;
            int vBorder = b - t;
            // get a handle to the view to gather dimension data
            ViewGroup zoomView;
            // An unzoomed first page means rightPage is the zoomed one, so positions come from rightPage
            // and the first page is placed to its left.
            if (leftView.getZoom() == 1.0f && rightPage < totalPages)
                zoomView = getOrCreatePageView(rightPage);
            else
                zoomView = leftView;

            width = zoomView.getMeasuredWidth();
            int height = zoomView.getMeasuredHeight();
            dx = zoomView.getLeft() + offsetX;
            int amtOffScreenX = dx + width;
            dy = zoomView.getTop() + offsetY;
            int amtOffScreenY = dy + height;

            // reset offsets for next iteration
            offsetX = 0;
            offsetY = 0;

            // A zoomed page narrower than the view is kept inside it: with a 1000 px view, an 800
            // px page and dx 300, the right edge 1100 pulls dx back to 200, and a negative dx
            // becomes 0.
            if (width < leftPageBorder) {
                // push to the left to avoid cutting off content
                if (amtOffScreenX > leftPageBorder) {
                    dx -= amtOffScreenX - leftPageBorder;
                    amtOffScreenX = leftPageBorder;
                }

                // revert to 0 to avoid cutting off content on the left
                if (dx < 0) {
                    dx = 0;
                    amtOffScreenX = width;
                }

            }
            // A page taller than the view may not leave a gap above or below it, while a shorter
            // one is centred, e.g. 800 px in 1000 px gives dy 100.
            if (height > vBorder) {
                // align the bottom edge with the view
                if (amtOffScreenY < vBorder) {
                    dy = vBorder - height;
                    amtOffScreenY = vBorder;
                }
                // align the top edge with the view
                if (dy > 0) {
                    dy = 0;
                    amtOffScreenY = height;
                }
            } else if (height < vBorder) {
                dy = (vBorder - height) / 2;
                amtOffScreenY = dy + height;
            }

            // shift the zoom view
            zoomView.layout(dx, dy, amtOffScreenX, amtOffScreenY);
            // When the right page is the zoomed one, the left page is placed a gap plus its own
            // width to the left of it, keeping its top and bottom.
            if (leftView.getZoom() == 1.0f && rightPage < totalPages) {
                // the zoom view is the second page, shift the current page to its left
                secondLeft = dx;
                secondRight = amtOffScreenX;
                dx -= pageGap;
                dx = dx - leftView.getMeasuredWidth();
                leftView.layout(dx, leftView.getTop(), leftView.getMeasuredWidth() + dx, leftView.getBottom());
            } else {
                // shift the next page
                PageView nextPage = getOrCreatePageView(rightPage);
                int gap;
                // Without a double spread the partner is pushed past half the view width and keeps
                // only half the gap.
                if (doubleSpread) {
                    gap = pageGap;
                } else {
                    amtOffScreenX += getWidth() / 2;
                    gap = pageGap / 2;
                }
                secondLeft = amtOffScreenX + gap;
                secondRight = nextPage.getMeasuredWidth() + secondLeft;

                nextPage.layout(secondLeft, nextPage.getTop(), secondRight, nextPage.getBottom());
            }
            // In panning mode width is set to 0, and that value is what the previous-neighbour
            // placement below uses.
            width = 0;
        } else {
            // The resting spot puts the left page's right edge at half width minus half the gap
            // and centres it vertically, e.g. x = 490 - 10 - 450 = 30 and y = (800 - 700) / 2 =
            // 50; a single page is centred in the whole view.
            if (totalPages != 1 && doubleSpread) {
                currentPagePos.x = (int) (getViewWidth() - (pageGap / 2f) - leftView.getMeasuredWidth());
                currentPagePos.y = ((int) getViewHeight() - leftView.getMeasuredHeight()) / 2;
            } else {
                centerViewAt(leftView, getWidth(), getHeight(), currentPagePos);
            }

            // A page not yet ready keeps its current position plus offsets while a scroll runs;
            // once the scroll has stopped it goes to the resting spot, with alignment 1 centred, 2
            // bottom and others top.
            if (!leftView.isReady()) {
                if (!scroller.isFinished()) {
                    dx = leftView.getLeft() + offsetX;
                    dy = leftView.getTop() + offsetY;
                } else {
                    dx = currentPagePos.x;
                    if (ScoreSettings.pageAlignment == 1) {
                        dy = currentPagePos.y;
                    } else if (ScoreSettings.pageAlignment == 2) {
                        dy = getHeight() - leftView.getMeasuredHeight();
                    } else {
                        dy = 0;
                    }
                }
            } else {
                // A ready page keeps its place while scrolling, or when it is already centred and
                // the size did not change, except in mode 2; otherwise it snaps to the resting
                // spot and is marked centred.
                if (pageTurnMode != 2 && (!scroller.isFinished() || leftView.isCentered() && !changed)) {
                    dx = leftView.getLeft();
                    dy = leftView.getTop();
                } else {
                    // keep the current view centered
                    dx = currentPagePos.x;
                    if (ScoreSettings.pageAlignment == 1) {
                        dy = currentPagePos.y;
                    } else if (ScoreSettings.pageAlignment == 2) {
                        dy = getHeight() - leftView.getMeasuredHeight();
                    } else {
                        dy = 0;
                    }

                    leftView.setIsCentered(true);
                }

                // account for pending offsets
                dx += offsetX;
                dy += offsetY;
            }

            // Offsets are zeroed here so each one moves the pages only once.
            offsetX = 0;
            offsetY = 0;

            width = leftView.getMeasuredWidth();
            leftPageBorder = leftView.getMeasuredHeight();
            int dr = dx + width;
            int db = dy + leftPageBorder;

            // Once settled, a page that straddles a half's edge snaps back: with a 490 px half, dx
            // -20 and width 450, dr 430 triggers the reset to the resting x. A page shorter than
            // the view is re-centred under alignment 1.
            if (leftView.isReady() && scroller.isFinished()) {
                // ensure the laid out page doesn't split the screen or fall off the horizontal edges
                if ((dr < getViewWidth() && dx < 0) || (dx > 0 && dr > getViewWidth())) {
                    dx = currentPagePos.x;
                    dr = dx + width;
                }

                if (ScoreSettings.pageAlignment == 1 && (db - dy < getViewHeight())) {
                    dy = currentPagePos.y;
                    db = dy + leftPageBorder;
                }
            }

            // layout the view
            leftView.layout(dx, dy, dr, db);

            // lay out the second page of the spread
            if (totalPages > 1 && rightPage < totalPages) {
                PageView rightView = getOrCreatePageView(rightPage);

                nextPagePos.x = dr + pageGap;
                nextPagePos.y = ((int) getViewHeight() - rightView.getMeasuredHeight()) / 2;

                int rightTop;
                if (ScoreSettings.pageAlignment == 1) {
                    rightTop = nextPagePos.y;
                } else if (ScoreSettings.pageAlignment == 2) {
                    rightTop = (int) (getViewHeight() - rightView.getMeasuredHeight());
                } else {
                    rightTop = 0;
                }

                if (doubleSpread) {
                    secondLeft = nextPagePos.x;
                } else {
                    secondLeft = pageGap / 2 + r;
                }

                secondRight = rightView.getMeasuredWidth() + secondLeft;
                db = rightTop + rightView.getMeasuredHeight();

                rightView.setIsCentered(false);

                rightView.layout(secondLeft, rightTop, secondRight, db);
            } else {
                // With no partner these zeros feed the next-page placement below.
                secondRight = 0;
                secondLeft = 0;
            }
        }

        // load any next pages that should exist
        if (totalPages > 1) {
            int neighbourIndex;
            int neighbourLeft;
            int neighbourTop;
            int dr;
            // Page current + 2 goes one half-width past the partner, e.g. 950 + 490 - 450 + 20 =
            // 1010, and never left of r, so it waits off-screen.
            if (rightPage < totalPages) {
                neighbourIndex = currentPage + 2;
                if (neighbourIndex < adapter.getCount()) {
                    PageView nextPage = getOrCreatePageView(neighbourIndex);

                    // position the view
                    if (ScoreSettings.pageAlignment == 1) {
                        neighbourTop = ((int) getViewHeight() - nextPage.getMeasuredHeight()) / 2;
                    } else if (ScoreSettings.pageAlignment == 2) {
                        neighbourTop = (int) (getViewHeight() - nextPage.getMeasuredHeight());
                    } else {
                        neighbourTop = 0;
                    }

                    neighbourLeft = (int) (secondRight + getViewWidth() - (secondRight - secondLeft) + pageGap);
                    if (neighbourLeft < r) {
                        neighbourLeft = r;
                    }

                    nextPage.setIsCentered(false);
                    nextPage.layout(neighbourLeft, neighbourTop, neighbourLeft + nextPage.getMeasuredWidth(), neighbourTop + nextPage.getMeasuredHeight());
                }
            }

            // Page current - 1 ends its own half-width left of the left page, e.g. dx 30, width
            // 450: 30 - 40 - 10 = -20, so it spans -470..-20. If its right edge is still past l,
            // it is shifted so that edge sits at l.
            if (currentPage > 0) {
                neighbourIndex = currentPage - 1;

                PageView neighbourView = getOrCreatePageView(neighbourIndex);

                // position the view
                if (ScoreSettings.pageAlignment == 1) {
                    neighbourTop = ((int) getViewHeight() - neighbourView.getMeasuredHeight()) / 2;
                } else if (ScoreSettings.pageAlignment == 2) {
                    neighbourTop = (int) (getViewHeight() - neighbourView.getMeasuredHeight());
                } else {
                    neighbourTop = 0;
                }

                if (doubleSpread) {
                    neighbourLeft = (int) (dx - (getViewWidth() - width) - (pageGap / 2));
                    neighbourLeft -= neighbourView.getMeasuredWidth();
                } else {
                    neighbourLeft = dx - (getWidth() - width) / 2;
                    neighbourLeft -= neighbourView.getMeasuredWidth();
                }

                dr = neighbourLeft + neighbourView.getMeasuredWidth();
                if (dr > l) {
                    neighbourLeft = l - neighbourView.getMeasuredWidth();
                    dr = l;
                }

                neighbourView.setIsOffset(false);
                neighbourView.layout(neighbourLeft, neighbourTop, dr, neighbourTop + neighbourView.getMeasuredHeight());

                // load any previous pages that should exist
                if (currentPage > 1 && (pageTurnMode == 1)) {
                    neighbourIndex = currentPage - 2;

                    neighbourView = getOrCreatePageView(neighbourIndex);

                    if (ScoreSettings.pageAlignment == 1) {
                        neighbourTop = ((int) getViewHeight() - neighbourView.getMeasuredHeight()) / 2;
                    } else if (ScoreSettings.pageAlignment == 2) {
                        neighbourTop = (int) (getViewHeight() - neighbourView.getMeasuredHeight());
                    }

                    neighbourLeft -= pageGap / 2;
                    neighbourLeft -= neighbourView.getMeasuredWidth();
                    dr = neighbourLeft + neighbourView.getMeasuredWidth();

                    neighbourView.setIsCentered(false);
                    neighbourView.layout(neighbourLeft, neighbourTop, dr, neighbourTop + neighbourView.getMeasuredHeight());
                }
            }

            // The page marked by a mode 2 step fades from 0.25 to full opacity over 300 ms, and
            // the mark is cleared whether or not the view exists.
            if (pageTurnMode == 2 && pendingPage >= 0) {
                PageView pendingView = getPageView(pendingPage);
                if (pendingView != null)
                    ViewUtils.animateAlpha(pendingView, 0.25f, 1f, 300L, true);

                pendingPage = -1;
            }
        }

        // Deferred actions run once both scrollers have settled, and the list is then cleared so
        // each action runs once.
        if (pendingRunnables.size() > 0 && scroller.isFinished() && flingScroller.isFinished()) {
            // resume
            for (int i = 0; i < pendingRunnables.size(); i++) {
                Runnable action = pendingRunnables.get(i);
                action.run();
            }
            pendingRunnables.clear();
        }

        if (pinching && pinchCancelled) {
            pinching = false;
        }

        invalidate();
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Scaling only proceeds for a page chosen in onScaleBegin, and panning follows whether
        // that page ends up above zoom 1.
        if (zoomedPage == null)
            return false;

        boolean handled = super.onScale(detector);

        if (handled && zoomedPage != null) {
            setIsPanning(zoomedPage.getZoom() > 1f);
        }

        return handled;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // The pinch targets the page under the focus point. While panning, a pinch on an unzoomed
        // page is refused, so only the zoomed page can be rescaled.
        if (pageController == null || childViews == null)
            return false;
        zoomedPage = findPageAt(detector.getFocusX(), detector.getFocusY());
        if (zoomedPage == null)
            return false;
        if (isPanningEnabled() && zoomedPage.getZoom() == 1f) {
            zoomedPage = null;
            return false;
        }
        return super.onScaleBegin(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (zoomedPage == null)
            return;

        // For a song with a locked song, scaleBehavior 1 saves the display settings and touches
        // the song, then ends without the reset below; 0 returns at once, leaving zoomedPage set.
        Song song = zoomedPage.getPageData().source;
        boolean saveTransposition = song != null && song.hasLockedSong();
        if (saveTransposition) {
            if (ChordSettings.scaleBehavior == 1) {
                pinching = false;
                zoomedPage = null;
                SongDatabase2 db = pageController.getHost().database;
                db.saveFileDisplaySettings(song.index, song.songs.get(0), true);
                db.touchSong(song);
                return;
            } else if (ChordSettings.scaleBehavior == 0) {
                return;
            }
        }

        offsetY = 0;
        offsetX = 0;

        pinchCancelled = true;
        lastScaleEndTime = System.currentTimeMillis();

        // A zoom near 1 is snapped to exactly 1, e.g. 1.04 becomes 1, so a small leftover zoom
        // does not keep panning on.
        if (zoomedPage.getZoom() <= 1.05f) {
            zoomedPage.setZoom(1f);
        }

        setIsPanning(zoomedPage.getZoom() > 1f);
        zoomedPage = null;

        // Leaving panning clears the offsets; staying in it relays out at the new zoom.
        if (!isPanningEnabled()) {
            resetOffsets();
        } else {
            requestLayout();
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Drags are ignored during a pinch, and missing events are still consumed.
        if (scaling || pinching) {
            return true;
        }

        if (e1 == null || e2 == null) {
            return true;
        }

        if (longPressPending) {
            if (super.onScroll(e1, e2, distanceX, distanceY))
                return true;
        }

        // The touched page is found only at the first scroll of a gesture, and not while a tap is
        // pending or a scroll is animating.
        if (touchedPage == null) {
            // only check the touched page if one isn't in queue already
            if (tapPending || !scroller.isFinished())
                return true;

            touchedPage = findPageAt(e1.getX(), e1.getY());
        }

        tapPending = true;
        if (touchedPage != null) {
            // Overlay content in the reader takes the drag instead of the page.
            if (readerController != null && readerController.hasOverlayContent()) {
                return true;
            }

            // A zoomed page wider than the screen pans horizontally, but its left edge never goes
            // right of 0 and its right edge never comes inside the screen. E.g. left -200, width
            // 1500, screen 1000, distanceX -300 would put the left edge at 100, so distanceX
            // becomes -200 and offsetX 200 brings the left edge to 0.
            if (isPanningEnabled()) {
                int panelL = touchedPage.getLeft();
                int sw = getWidth();

                int widthDiff = touchedPage.getRight() - panelL;
                if (widthDiff > sw) {
                    if (offsetX + panelL - distanceX > 0) {
                        distanceX = panelL;
                    } else if (widthDiff + offsetX + panelL - distanceX < sw) {
                        distanceX = panelL + widthDiff - sw;
                    }

                    offsetX -= distanceX;
                }
            }

            // check if the currently dragging panel can move vertically
            int pageH = getHeight();
            int panelT = touchedPage.getTop();

            // The same vertical clamp applies to any page taller than the view, except that bottom
            // alignment without a pending reset lets the top edge move below 0.
            int heightDiff = touchedPage.getBottom() - panelT;
            if (heightDiff > pageH) {
                boolean align = ScoreSettings.pageAlignment == 2 && !resetPending;
                if (offsetY + panelT - distanceY > 0 && !align) {
                    distanceY = panelT;
                } else if (heightDiff + offsetY + panelT - distanceY < pageH) {
                    distanceY = panelT + heightDiff - pageH;
                }

                offsetY -= distanceY;
            }

            if (offsetX != 0 || offsetY != 0) {
                // force a re-layout to effect the positioning changes
                requestLayout();
            }
        }

        return true;
    }

    /**
     * The mode is clamped to 0..2 and the offsets reset only when the requested value differs from
     * the stored one; e.g. from 2, asking for 5 still clamps to 2 and resets.
     */
    public void setPageTurnMode(int pageTurnMode) {
        if (this.pageTurnMode != pageTurnMode) {
            this.pageTurnMode = AppUtils.clampInt(pageTurnMode, 0, 2);
            resetOffsets();
        }
    }

    @Override
    public boolean hasNextPage() {
        // Panning or being on the last page means there is no next page.
        if (isPanningEnabled()) {
            return false;
        }

        int currentPage = pageController.getCurrentPage();
        if (currentPage == pageController.getPageCount() - 1) {
            return false;
        }

        // Under separation a change in subpage count always allows a turn; otherwise a next page
        // exists only when at least two pages follow. E.g. with 6 pages and current 4, page 5 is
        // already the right half, so the result is false.
        if (ScoreSettings.separateSongsInTwoPage) {
            int curSubPages = pageController.getSubPageCountAt(currentPage);
            int nextSubPages = pageController.getSubPageCountAt(currentPage + 1);
            if (curSubPages != nextSubPages)
                return true;

            return currentPage + 1 < pageController.getPageCount() - 1;
        }

        // simple case where we just add one
        return currentPage + 1 < pageController.getPageCount() - 1;
    }

    @Override
    protected void handleTouchUp(MotionEvent e) {
        touchedPage = null;
        if (!isPanningEnabled())
            super.handleTouchUp(e);
    }

    @Override
    public int computeTurnMode(int oldPage, boolean wrapAround) {
        // map the page offset to a transition type
        if (oldPage >= 0 && oldPage <= 2) {
            return oldPage;
        }

        if (oldPage == -1)
            return 3;

        if (wrapAround)
            return 4;

        if (oldPage > pageController.getRenderBehind() || oldPage * -1 > pageController.getRenderAhead()) {
            return -1;
        }

        if (oldPage > 2 && oldPage < 7) {
            return 5;
        } else if (oldPage < -1 && oldPage > -5) {
            return 6;
        }

        return 7;
    }

    @Override
    protected void onTouchEnded(MotionEvent e, boolean performingDrag) {
        super.onTouchEnded(e, performingDrag);
        touchedPage = null;
    }

    @Override
    public void onDataChanged() {
        pinchCancelled = true;
        pinching = false;
        if (zoomedPage != null) {
            zoomedPage.setZoom(1f);
        }
        zoomedPage = null;
        if (isPanningEnabled()) {
            setIsPanning(false);
            resetOffsets();
        }
    }

    @Override
    public boolean isReady() {
        return false;
    }
}
