/*
 * Shows a song's pages as one vertical strip. At most five page views are kept as children: the
 * current page and up to two pages on each side, stacked with pageGap between them. Drags, step
 * commands, instant turns and page jumps either add to offsetY/offsetX and request layout, or
 * start scroller or flingScroller. onLayout then places the current page from those offsets and
 * stacks its neighbours above and below it, holding the strip at the first and last page. When the
 * current page has moved far enough from the view's middle, onLayout posts nextPageTask or
 * prevPageTask. A pinch is held on zoomedPage and committed by applyPendingZoom during a later
 * layout, and onLayout does nothing until attachController has supplied pageController.
 */
package com.quabevel.mobilesheetspro.adapter;

import android.content.Context;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import com.quabevel.mobilesheetspro.core.SheetController;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.render.PageState;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.storage.DeviceCapabilities;
import com.quabevel.mobilesheetspro.ui.views.PageView;

public class ContinuousPageView extends AbstractPageView
{
    public ContinuousPageView(Context context)
    {
        super(context);
        // triple the vertical fling thresholds
        minFlingDistanceY *= 3;
        // The vertical fling distance and velocity become three times their inherited values here.
        // The first attachController call then multiplies them by density, so vertical flings must
        // be longer and faster than horizontal ones to count.
        minFlingVelocityY *= 3;
    }

    final int scrollThreshold = 100;

    /**
     * The page under the down point of the first scroll event of a drag. onScroll sets it and
     * handleTouchUp clears it, so the whole drag works against one page until the finger lifts.
     */
    PageView touchedPage = null;

    /**
     * The down position is stored when a scroll first sets tapPending.
     */
    float touchDownX = 0;
    float touchDownY = 0;

    /**
     * centerView fills these points for the current page and its four neighbours. They are reused
     * on every layout.
     */
    Point currentPagePos = new Point();
    Point prevPagePos = new Point();
    Point nextPagePos = new Point();
    Point prevPrevPagePos = new Point();
    Point nextNextPagePos = new Point();
    /**
     * goToPage sets adjacentJump for moves of two pages or fewer, and the next layout then puts
     * the new page's top at 0. pageCheckPending makes the next layout run the page-switch check
     * after an instant offset change.
     */
    boolean adjacentJump = false;
    boolean pageCheckPending = false;


    /**
     * Commits a pinch. The new zoom is the view's temporary zoom times the page data's zoomX; for
     * example 1.5 × 0.8 = 1.2. It is stored as both zoomLevel and scaleFactor on the song and then
     * pushed to every child that has a source. If there is no zoomed page or it has no source,
     * only the pinch flags are reset. onLayout calls this once pinching and pinchCancelled are
     * both set.
     */
    protected void applyPendingZoom()
    {
        if(zoomedPage == null || zoomedPage.getPageData().source == null)
        {
            pinching = false;
            pinchCancelled = false;
            zoomedPage = null;
            return;
        }

        float newZoom = zoomedPage.getZoom() * zoomedPage.getPageData().zoomX;
        Song song = zoomedPage.getPageData().source;
        song.zoomLevel = newZoom;
        song.scaleFactor =  newZoom;

        // Update all the children
        pageController.refreshRender(false);
        int numChildren = childViews.size();
        PageView temp;
        for(int i = 0; i < numChildren; i++)
        {
            temp = childViews.valueAt(i);
            if(temp.getPageData().source != null)
            {
                temp.setPageDataZoom(newZoom);
            }
        }
        // Refreshing the scroll and requesting layout let the strip be positioned again after the
        // new zoom is applied to the children.
        pageController.refreshScroll();
        requestLayout();
        // The flags are cleared last, so the next onLayout does not apply the zoom a second time.
        pinching = false;
        pinchCancelled = false;
        zoomedPage = null;
    }


    @Override
    public void attachController(SheetController pageController, boolean firstAttach)
    {
        this.pageController = pageController;

        DisplayMetrics dm = new DisplayMetrics();
        Display display = pageController.getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);

        // The edge tap zones are a quarter of the shorter display side; for example, 1080 × 1920
        // gives 270 px.
        if(dm.widthPixels < dm.heightPixels)
        {
            edgeWidth = dm.widthPixels / 4f;
        }
        else
        {
            edgeWidth = dm.heightPixels / 4f;
        }

        // calculate page gap
        // density stays 0 until the first attach, which alone scales: pageGap, the slops and the
        // fling thresholds are replaced by pixel values, which a later attach keeps.
        boolean unscaled = density == 0;
        density = dm.density;
        // Converts dp to px with rounding, e.g. 8 × 2.625 + 0.5 = 21.5, which becomes 21.
        int pageGapPx = (int) (pageGap * density + 0.5f);
        if(unscaled)
            pageGap = pageGapPx;

        // The scale detector is rebuilt on every attach. Quick scale and stylus scale are turned
        // off only where DeviceCapabilities reports that this is possible.
        scaleDetector = new ScaleGestureDetector(getContext(), this);
        if(DeviceCapabilities.canDisableQuickScale())
        {
            scaleDetector.setQuickScaleEnabled(false);
        }
        if(DeviceCapabilities.canDisableStylusScale())
        {
            scaleDetector.setStylusScaleEnabled(false);
        }
        // Later attaches stop here, so values already converted to pixels are not multiplied by
        // density again.
        if(!unscaled)
            return;
        // scrollEdgeZone and the fling values are scaled without rounding, while the two slops are
        // rounded to the nearest pixel.
        scrollEdgeZone *= density;
        tapSlop = (int)(tapSlop * density + 0.5f);
        scrollSlop = (int)(scrollSlop * density + 0.5f);
        minFlingDistanceX *= density;
        minFlingDistanceY *= density;
        minFlingVelocityX *= density;
        minFlingVelocityY *= density;
    }

    @Override
    public boolean hasPreviousPage()
    {
        return pageController.getCurrentPage() > 0;
    }

    @Override
    protected void handleTouchUp(MotionEvent ev)
    {
        touchedPage = null;
    }

    /**
     * Any page after the first still has content above it; on the first page the superclass
     * decides.
     */
    @Override
    public boolean isPastTop()
    {
        return pageController.getCurrentPage() > 0 || super.isPastTop();
    }

    @Override
    public float getViewHeight()
    {
        // scrollBetweenPages uses this height to tell whether the last page is shorter than the
        // view.
        return (float)getHeight();
    }

    /**
     * Advances by about two thirds of the display. It scrolls within the current page while much
     * of that page is still below the screen, and otherwise hands off to scrollBetweenPages for
     * the next page. It returns false when there is no song, or when on the last subpage the page
     * is already bottom-aligned or no view is displayed.
     */
    @Override
    public boolean stepForward()
    {
        // Scroll forward
        int subPage = pageController.getCurrentSubPage();
        int page = pageController.getCurrentPage();
        Song song = pageController.getCurrentSong();
        if(song == null) return false;

        ViewGroup currentPageView = getDisplayedView(); // see what page view is currently displayed
        boolean isLscape = pageController.isReversed(); // use the width of the view size when reversed
        int displayHeight = 0;
        if(isLscape)
        {
            Point viewSize = pageController.getViewSize();
            displayHeight = viewSize.x;
        }
        else
        {
            Point viewSize = pageController.getViewSize();
            displayHeight = viewSize.y;
        }

        int pageHeight = 0;
        int pageTop = 0;
        int cHeight = displayHeight;
        boolean scrollEarly = false;
        if(currentPageView == null)
        {
            scrollEarly = true; // no displayed view, move on to the next page
        }
        else
        {
            pageTop = currentPageView.getTop();
            pageHeight = currentPageView.getHeight();

            // With a 1800 px display, 0.6666 × 1800 = 1199.88, which is truncated to a step of
            // 1199 px.
            cHeight = (int)(0.6666 * displayHeight);
            // if the page doesn't fit on screen, test the 2/3 mark against the middle of the display; otherwise scroll early
            if((pageHeight >= displayHeight) || (pageTop < 0) || ((pageTop + pageHeight) >= displayHeight)) // bottom is OFF screen
            {
                // For a 2400 px page with top -200: 2400 - 200 - 1199 = 1001 is not below 900, so
                // the view scrolls down inside the page. With top -1400 the result is -199, which
                // moves on early.
                if(((pageHeight + pageTop - cHeight) < (displayHeight / 2)))
                {
                    scrollEarly = true;

                }
            }
            else // the whole page is visible
            {
                scrollEarly = true;
            }
        }

        if(scrollEarly)
        {
            // are we at the last subpage?  Then dont scroll beyond the edges
            if(subPage == (song.totalPages - 1))
            {
                if (currentPageView  != null)
                {
                    // A bottom exactly equal to the display height means the end has been reached.
                    // Otherwise scrollByDelta scrolls further and clamps at the last page's
                    // bottom.
                    if (currentPageView.getBottom() == displayHeight)
                    {
                        // already at the bottom
                        return false;
                    }
                    else
                    {
                        // scroll further down the page
                        scrollByDelta(-cHeight, 400);
                    }
                }
                else
                {
                    // no attached page, can't go
                    return false;
                }
            }
            else
            {
                // move to the next page
                scroller.forceFinished(true);
                // Both scrollers are stopped first, so a running animation does not keep moving
                // the strip while the switch to the next page starts.
                flingScroller.forceFinished(true);
                scrollBetweenPages(page, page+1, true);

                // Reposition the child views as appropriate
                requestLayout();
            }
        }
        else
        {
            // scroll down
            scrollByDelta(-cHeight, 400);
        }

        // True means a step was taken or an animation was started.
        return true;
    }

    /**
     * Mirror of stepForward for one backward step.
     */
    @Override
    public boolean stepBackward()
    {
        // Scroll backward
        int subPage = pageController.getCurrentSubPage();
        int page = pageController.getCurrentPage();
        Song song = pageController.getCurrentSong();
        if(song == null) return false;

        ViewGroup currentPageView = getDisplayedView();
        boolean isLscape = pageController.isReversed();
        int displayHeight = 0;
        if(isLscape)
        {
            Point viewSize = pageController.getViewSize();
            displayHeight = viewSize.x;
        }
        else
        {
            Point viewSize = pageController.getViewSize();
            displayHeight = viewSize.y;
        }

        int pageHeight = 0;
        int pageTop = 0;
        boolean scrollEarly = false;
        int cHeight = displayHeight;
        if(currentPageView != null)
        {
            pageTop = currentPageView.getTop();
            pageHeight = currentPageView.getHeight();
            // The backward step also uses two thirds of the display height, so 1800 px gives 1199.
            cHeight = (int)(0.6666 * displayHeight);
            // scroll early if the entire page is visible, otherwise test the 2/3 mark against the middle of the display
            if(pageHeight < displayHeight && pageTop >= 0 && ((pageTop + pageHeight) < displayHeight))
            {
                scrollEarly = true;
            }
            else
            {
                // With a 1800 px display, a page top of -100 gives -100 - 100 + 1199 = 999 > 900,
                // which moves on early. A top of -600 gives 499, so the view scrolls inside the
                // page instead.
                if ((pageTop - 100 + cHeight) > (displayHeight / 2))
                {
                    scrollEarly = true;
                }
            }

        }

        if(scrollEarly)
        {

            // On the first subpage, no backward step is taken and false is returned.
            if(subPage == 0)
            {
                // already on the first subpage
                return false;
            }
            int prevPageIndex = page - 1;
            ViewGroup prevPageView = getPageView(prevPageIndex);
            // The view switches to the previous page when that page is shorter than the step. It
            // also switches when the current page's top sits at 0 and the previous page fits in
            // the display height rounded down to an even number, e.g. 1801 → 1800. Otherwise the
            // strip scrolls up by one step.
            if(prevPageView != null && ((cHeight > prevPageView.getHeight()) || ((pageTop == 0) && (prevPageView.getHeight() <= (displayHeight / 2) * 2))))
            {

                scroller.forceFinished(true);
                flingScroller.forceFinished(true);

                scrollBetweenPages(page, prevPageIndex, true);

            }
            else
            {
                // scroll up the screen
                scrollByDelta(cHeight, 400);
            }
        }
        else
        {
            // When the page top is less than one step above the view, the scroll is exactly
            // -pageTop, so the page top lines up with the view top. A top of -600 scrolls by 600.
            if((pageTop < 0) && ((pageTop + cHeight) > 0))
            {
                // scroll up the screen
                scrollByDelta(-pageTop, 400);
            }
            else
            {
                // scroll up the screen
                scrollByDelta(cHeight, 400);
            }

        }


        return true;
    }

    /**
     * Rebuilds the five-page window around the current page. It drops far children, places the
     * current page from the pending offsets, stacks the neighbours, applies any finished pinch,
     * runs pending runnables and decides whether to switch pages.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        if(pageController == null)
            return;

        final int currentPage = pageController.getCurrentPage();

        if(!layoutPending)
        {
            // The keys are copied first, so removing entries from childViews does not disturb the
            // loop.
            int numChildren = childViews.size();
            intBuffer.ensureCapacity(numChildren);
            for(int i = 0; i < numChildren; i++)
            {
                intBuffer.values[i] = childViews.keyAt(i);
            }
            PageView pv;
            int key;

            // remove children views outside of our range of interest
            for(int i = 0; i < numChildren; i++)
            {
                key = intBuffer.values[i];
                // Only pages within two of the current one are kept; a current page of 7 keeps
                // pages 5 to 9. Other pages are reset to the origin, recycled and detached.
                if(key < (currentPage - 2) || key > (currentPage + 2))
                {
                    pv = childViews.get(key);
                    pv.clearOverlays();
                    pv.layout(0, 0, pv.getWidth(), pv.getHeight());
                    recycledViews.add(pv);
                    removeViewInLayout(pv);
                    childViews.remove(key);
                }
            }
        }
        else
        {
            // goToPage sets this for jumps of more than two pages. Every child is recycled, and
            // the window is rebuilt around the new page.
            layoutPending = false;

            // recycle all children
            int numChildren = childViews.size();
            PageView pv;
            for (int i = 0; i < numChildren; i++)
            {
                pv = childViews.valueAt(i);
                pv.clearOverlays();
                pv.layout(0, 0, pv.getWidth(), pv.getHeight());
                recycledViews.add(pv);
                removeViewInLayout(pv);
            }
            childViews.clear();

            scrollRunner.schedule();
        }

        PageView currView = getOrCreatePageView(currentPage);
        centerView(currView, currentPagePos);

        int l, t, r, b;
        // A page that is not yet centered takes its centered x once the scroller is idle;
        // otherwise it keeps its left plus offsetX. A centered page is moved back to its centered
        // x when the scroller is idle and the layout changed.
        if(!currView.isCentered())
        {
            l = scroller.isFinished() ? currentPagePos.x : currView.getLeft() + offsetX;
        }
        else
        {
            if(scroller.isFinished() && (!currView.isCentered() || changed))
            {
                l = currentPagePos.x;
                currView.setIsCentered(true);
            }
            else
            {
                l = currView.getLeft();
            }
            l += offsetX;
        }

        // The offsets are consumed here, so each drag or instant delta moves the strip only once.
        t = currView.getTop() + offsetY;
        offsetY = 0;
        offsetX = 0;
        r = l + currView.getMeasuredWidth();
        b = t + currView.getMeasuredHeight();

        // A target from setScrollTarget replaces the top, and an adjacent jump pins the top at 0.
        // Both clear adjacentJump.
        if(scrollPending)
        {
            t = pendingScrollOffset;
            b = t + currView.getMeasuredHeight();
            scrollPending = false;
            adjacentJump = false;
        }
        else if(adjacentJump)
        {
            t = 0;
            b = t + currView.getMeasuredHeight();
            adjacentJump = false;
        }

        final int numPages = adapter.getCount();
        // adjust the top or bottom of the view if we're on the first or last page so that we don't scroll too fast
        if(currentPage == 0 && t > 0)
        {
            // We're on the first page - don't allow scrolling past the top of the view
            t = 0;
            b = t + currView.getMeasuredHeight();
        }
        else if(currentPage > 0 && currentPage == (numPages - 1) && b < bottom)
        {
            // We're on the last page - don't allow scrolling past the bottom of the view
            t = bottom - currView.getMeasuredHeight();
            if(!flingScroller.isFinished())
            {
                lastFlingY = lastFlingX = 0;
                flingScroller.forceFinished(true);
            }
            b = bottom;
        }

        currView.layout(l, t, r, b);

        boolean lastPageAligned = false;
        boolean firstPageAligned = false;

        // Get the previous page
        if(currentPage > 0)
        {
            PageView prevView = getOrCreatePageView(currentPage - 1);
            centerView(prevView, prevPagePos);
            int prevHeight = prevView.getMeasuredHeight();
            // The previous page ends pageGap above the current top. With t 100, a gap of 21 and a
            // height of 1500, its top is -1421.
            int prevTop = t - pageGap - prevHeight;
            prevView.layout(prevPagePos.x, prevTop, prevPagePos.x + prevView.getMeasuredWidth(), t - pageGap);


            // True when the previous page's top sits exactly at the view's top, which later
            // triggers a switch to that page.
            firstPageAligned = prevTop == 0;

            // Ensure that previous previous page exists...
            if(currentPage > 1)
            {
                prevView = getOrCreatePageView(currentPage - 2);
                centerView(prevView, prevPrevPagePos);
                prevView.layout(prevPrevPagePos.x, prevTop - pageGap - prevView.getMeasuredHeight(), prevPrevPagePos.x + prevView.getMeasuredWidth(), prevTop - pageGap);
            }
        }

        // Check whether the next page exists
        if(currentPage + 1 < numPages)
        {
            PageView nextView = getOrCreatePageView(currentPage + 1);
            centerView(nextView, nextPagePos);
            int nextHeight = nextView.getMeasuredHeight();
            int nextBottom = b + pageGap + nextHeight;
            nextView.layout(nextPagePos.x, b + pageGap, nextPagePos.x + nextView.getMeasuredWidth(), nextBottom);


            // Check whether the last page lines up with the bottom of the view
            lastPageAligned = (currentPage > 0) && ((currentPage + 1) == (numPages - 1)) && (nextBottom == (bottom - top));

            // Get the next next item if we have it available
            if(currentPage + 2 < numPages)
            {
                nextView = getOrCreatePageView(currentPage + 2);
                centerView(nextView, nextNextPagePos);
                nextView.layout(nextNextPagePos.x, nextBottom + pageGap, nextNextPagePos.x + nextView.getMeasuredWidth(), nextBottom + pageGap + nextView.getMeasuredHeight());
            }
        }

        // A pinch that changed zoom or position is committed here, after the pages have their
        // positions.
        if(pinching && pinchCancelled)
        {
            applyPendingZoom();
        }


        // Execute pending runnables
        if(pendingRunnables.size() > 0 && scroller.isFinished() && flingScroller.isFinished())
        {
            for(int i = 0; i < pendingRunnables.size(); i++)
            {
                pendingRunnables.get(i).run();
            }
            pendingRunnables.clear();
        }

        invalidate();

        // The page-switch check runs only after an instant offset change, during a drag or fling,
        // or when one of the alignment flags is set.
        if(!(pageCheckPending || tapPending || !flingScroller.isFinished() || lastPageAligned || firstPageAligned))
            return;

        pageCheckPending = false;

        // See if we need to switch pages
        int midPoint = (bottom - top) / 2;

        // With a view height of 1800, the midpoint is 900. The view moves to the next page when
        // the current bottom is above 900, except on the first page while its top is still at or
        // below 0. It moves back when the top is more than 100 px below the midpoint (t > 1000),
        // unless the current page is the last one and its bottom is within the view.
        if(lastPageAligned || (midPoint > b && currentPage < numPages && (currentPage > 0 || t < 0)))
        {
            // Move one to next page
            removeCallbacks(nextPageTask);
            // Any queued copy is removed before posting, so at most one task of each kind is
            // waiting.
            ViewCompat.postOnAnimation(this, nextPageTask);
        }
        else if(firstPageAligned || (midPoint < (t - 100) && currentPage > 0 && !(currentPage == numPages - 1 && b <= bottom)))
        {
            // Move one to previous page
            removeCallbacks(prevPageTask);
            // When postOnAnimation is not available, a plain post is used instead.
            if(DeviceCapabilities.canPostOnAnimation())
            {
                postOnAnimation(prevPageTask);
            }
            else
            {
                post(prevPageTask);
            }
        }
    }

    /**
     * A pinch that left the zoom, left and top unchanged from the start of the scale is dropped
     * without a layout. Otherwise pinchCancelled asks the next onLayout to commit it.
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
        // reset the offsets now that we're done scaling
        offsetY = 0;
        offsetX = 0;
        // onTouchEvent treats a lift within 500 ms of this time as part of the pinch.
        lastScaleEndTime = System.currentTimeMillis();

        if(zoomAtScaleStart == zoomedPage.getZoom() && zoomPageLeft == zoomedPage.getLeft() && zoomPageTop == zoomedPage.getTop())
        {
            pinching = false;
            zoomedPage = null;
            return;
        }

        pinchCancelled = true;
        requestLayout();
    }

    /**
     * The drag is turned into offsetY for the next layout. A positive distanceY (finger moving up)
     * lowers offsetY and moves the pages up. The move is clamped so the first page's top and the
     * last page's bottom stay at the view edges.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        // Ignore if we're scaling or if e1 or e2 weren't specified
        if(scaling || e1 == null || e2 == null)
            return true;

        // Let a pending long press handle the scroll first
        if(longPressPending)
        {
            if(super.onScroll(e1, e2, distanceX, distanceY))
                return true;
        }

        // Find the page that was touched
        if(touchedPage == null)
        {
            // Ignore if a scroll is already in progress
            if(tapPending || !scroller.isFinished())
                return true;

            touchedPage = findPageAt(e1.getX(), e1.getY());
        }

        if(!tapPending)
        {
            touchDownX = e1.getX();
            touchDownY = e1.getY();
            tapPending = true;
        }

        if(touchedPage != null)
        {
            PageView firstPageView;
            PageView lastPageView;

            // The first and last pages are found only when they are inside the loaded window;
            // otherwise no clamp applies.
            firstPageView = childViews.get(0);
            lastPageView = childViews.get(pageController.getPageCount() - 1);
            if(firstPageView != null)
            {
                if(firstPageView.getBottom() >= 0)
                {
                    // Don't scroll the first page past the top of the screen
                    int pageTop = firstPageView.getTop();
                    // If the page top is -50, offsetY is 0 and distanceY is -80, then 30 > 0, so
                    // distanceY becomes -50 and the top stops at 0.
                    if((pageTop + offsetY) - distanceY > 0)
                        distanceY = pageTop; // just scroll until the top hits, then stop
                }
            }

            if(lastPageView != null)
            {
                if(lastPageView.getBottom() <= getBottom())
                {
                    // Don't scroll the last page past the bottom of the screen
                    int displayBottom = getHeight();
                    int pageBottom = lastPageView.getHeight() + lastPageView.getTop();
                    // distanceY is reduced so the last page's bottom stops at the view's height.
                    if(pageBottom + offsetY - distanceY < displayBottom)
                        distanceY = pageBottom - displayBottom;
                }
            }

            // Apply the scroll
            offsetY -= distanceY;
            if(offsetY != 0)
                requestLayout();
        }

        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event)
    {
        // Taps are ignored while input is locked or a fling is running.
        if(inputLocked || flinging)
            return true;

        // Let the tapped page handle the tap first
        float tapX = event.getX();
        float tapY = event.getY();

        PageView pv = findPageAt(tapX, tapY);
        if(pv != null)
        {
            PageState ps = pv.getPageData();

            if(ps != null)
            {
                float pageXFrac, pageYFrac;

                // The tap is converted to fractions of the page's target size. tapX 500, image
                // offset 40, left 0, bounds.left 0, scale 1 and target width 920 give 0.5.
                pageXFrac = (tapX - pv.getImageOffsetX() - pv.getLeft() + ps.bounds.left) / pv.getImageScaleX() / (float)ps.targetWidth;
                pageYFrac = (tapY - pv.getTop() + ps.bounds.top) / pv.getImageScaleY() / (float)ps.targetHeight;
                if(handlePageTap(event, pv, pageXFrac, pageYFrac))
                    return true;
            }
        }

        // While the overlay or a popup is showing, the tap is consumed without edge handling.
        if(readerController != null && (readerController.getOverlayController().isVisible() || readerController.getOverlayController().isPopupShowing()))
            return true;

        // Taps inside the left or right edge zones call the controller's backward or forward
        // methods.
        if(event.getX() < edgeWidth)
        {
            pageController.canScrollBackward();
        }
        else if(event.getX() > getWidth() - edgeWidth)
        {
            pageController.canScrollForward();
        }

        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean oldScaling = false;

        // Returning false leaves the event to other handlers. Events are handled only when
        // the controller is not busy.
        if(!touchEventsEnabled || pageController.isBusy())
        {
            return false;
        }

        // See if we got a mouse button event
        if(!inputLocked && handleMouseButton(event))
            return true;

        // Ignore touch events that arrive shortly after a button press
        if(ignoreNextTouch && SystemClock.uptimeMillis() - lastButtonTime < 1000)
        {
            ignoreNextTouch = false;
            return false;
        }

        // Track the start of a new touch
        if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
        {
            touchActive = true;
            // Each touch-down also restarts the 1000 ms window that ignoreNextTouch checks.
            lastButtonTime = SystemClock.uptimeMillis();
            flinging = false;
        }

        // pinching is read before the scale detector runs, so events from a pinch already in
        // progress do not reach the gesture detector.
        oldScaling = pinching;
        if(!inputLocked && scaleDetector != null)
            scaleDetector.onTouchEvent(event);

        if(!oldScaling)
        {
            // Lifting a finger after a tap or drag restarts the overlay's hide timer.
            if(event.getActionMasked() == MotionEvent.ACTION_UP && tapPending && !inputLocked && readerController != null)
            {
                readerController.getOverlayController().resetHideTimer();
            }

            gestureDetector.onTouchEvent(event);
        }


        if(event.getActionMasked() == MotionEvent.ACTION_UP)
        {
            // Reset flags
            scaling = false;
            touchActive = false;

            if(tapPending)
            {
                tapPending = false;

                // Finish the touch if no zoom took place
                if(!pinching && !oldScaling && System.currentTimeMillis() - lastScaleEndTime > 500)
                    handleTouchUp(event);
            }

            if(longPressPending)
            {
                removeCallbacks(longPressRunnable);
                longPressPending = false;
            }
            // All gesture flags are cleared on lift, so the next touch starts fresh.
            pinching = false;
            flinging = false;
        }

        return true;
    }

    @Override
    protected void onSwipeDown()
    {
        // scroll backward
        pageController.canScrollBackward();
    }

    @Override
    protected void onSwipeUp()
    {
        // scroll forward
        pageController.canScrollForward();
    }

    /**
     * When the inherited lookup finds nothing, the pages two below and two above the current one
     * are hit-tested, with the edges counted as inside.
     */
    @Override
    public PageView findPageAt(float x, float y)
    {
        PageView pv = super.findPageAt(x, y);
        if(pv != null)
            return pv;

        int currentPage = pageController.getCurrentPage();
        pv = childViews.get(currentPage + 2);
        if(pv != null)
        {
            if(pv.getLeft() <= x
                    && pv.getRight() >= x
                    && pv.getTop() <= y
                    && pv.getBottom() >= y)
            {
                return pv;
            }
        }

        pv = childViews.get(currentPage - 2);
        if(pv != null)
        {
            if(pv.getLeft() <= x
                    && pv.getRight() >= x
                    && pv.getTop() <= y
                    && pv.getBottom() >= y)
            {
                return pv;
            }
        }

        return null;
    }

    @Override
    public boolean isPastBottom()
    {
        // Any page before the last still has content below it; on the last page the superclass
        // decides.
        return pageController.getCurrentPage() < (pageController.getPageCount() - 1) || super.isPastBottom();
    }

    /**
     * Moving from page 3 to 6 (a distance of 3) rebuilds all children on the next layout. Moving
     * from 3 to 5 keeps the loaded views and puts the new page's top at 0.
     */
    @Override
    public boolean goToPage(int page)
    {
        int movementAmount = Math.abs(page - pageController.getCurrentPage());

        if(pageController.moveToPage(page))
        {
            if(movementAmount > 2)
                layoutPending = true;
            else
                adjacentJump = true;

            onPageSelected(page);
            requestLayout();
            return true;
        }

        return false;
    }

    @Override
    public boolean hasNextPage()
    {
        return pageController.getCurrentPage() < (pageController.getPageCount() - 1);
    }

    /**
     * Scrolls the strip so the destination page's top reaches the view top; this returns without
     * effect unless both pages are loaded. The remaining distance of the scroller that will run is
     * added, so a scroll still in motion is not lost.
     */
    public void scrollBetweenPages(int srcPage, int dstPage, boolean ensurePageVisible)
    {

        View srcPageView = childViews.get(srcPage);
        if(srcPageView == null)
            return;

        View dstPageView = childViews.get(dstPage);
        if(dstPageView == null)
            return;

        // Work out the change in position so that we can pass that onto the new current page
        int dx, dy;
        if(ensurePageVisible)
        {
            dx = flingScroller.getFinalX() - flingScroller.getCurrX();
            dy = flingScroller.getFinalY() - flingScroller.getCurrY();
        }
        else
        {
            dx = scroller.getFinalX() - scroller.getCurrX();
            dy = scroller.getFinalY() - scroller.getCurrY();
        }

        // if we're still scrolling then stop scrolling
        if(!flingScroller.isFinished())
        {
            lastFlingY = lastFlingX = 0;
            flingScroller.forceFinished(true);
            flingScroller.setFinalY(flingScroller.getCurrY());
        }

        // If the destination top is 1521 and offsetY and dy are both 0, deltaY is -1521.
        int deltaY = -(dstPageView.getTop() + offsetY + dy);

        if(dstPage == (pageController.getPageCount() - 1))
        {
            // we're going to the last page, see if we should reduce the scroll if it's not taking up the entire page
            if(dstPageView.getHeight() < getViewHeight())
            {
                // align the bottom of the last page with the bottom of the view
                deltaY = -(dstPageView.getBottom() - getBottom() + offsetY + dy);
            }
        }

        final boolean instantTurn = ScoreSettings.instantPageTurns;

        // Instant turns apply the whole delta to the offsets and mark a page check, so the next
        // layout moves and switches at once.
        if(instantTurn)
        {
            offsetX += dx;
            offsetY += deltaY;
        }

        // Start the scroller appropriately for the change in position
        if(instantTurn)
        {
            pageCheckPending = true;
            requestLayout();
        }
        else if(ensurePageVisible)
        {
            lastFlingY = lastFlingX = 0;
            // Without instant turns, the move is animated over 400 ms on flingScroller or
            // scroller, depending on ensurePageVisible.
            flingScroller.startScroll(0, 0, dx, deltaY, 400);
        }
        else
        {
            lastScrollerX = lastScrollerY = 0;
            scroller.startScroll(0, 0, dx, deltaY, instantTurn ? 0 : 400);
        }

        scrollRunner.schedule();
    }

    /**
     * A negative delta moves the content up toward later pages, and a positive delta moves it
     * down. It returns false when not ready, when there is nothing more in that direction, or when
     * no view is displayed. Any remaining fling distance is added to the move.
     */
    @Override
    public boolean scrollByDelta(int delta, int duration)
    {
        if(!isReady() || delta < 0 && !isPastBottom() || delta > 0 && !isPastTop())
            return false;

        ViewGroup pv = getDisplayedView();
        if(pv == null)
            return false;

        int prevFlingY = !flingScroller.isFinished() ? flingScroller.getFinalY() - flingScroller.getCurrY() : 0;
        int moveBy = delta;
        // Movement forward?
        if(delta > 0)
        {
            if(pageController.getCurrentPage() == 0
                    && pv.getTop() + prevFlingY + delta > 0)
            {
                // Don't scroll past the top of the first page
                moveBy = -pv.getTop();

                // The duration shrinks in proportion to the clamped distance. With top -300, delta
                // 1199 and 400 ms, the move is 300 px over 100 ms.
                if(duration > 0)
                {
                    float ratio = Math.abs((moveBy + 0) / (float) delta);
                    duration = (int) (ratio * duration);
                }

                // Clear the previous fling
                prevFlingY = 0;
            }
        }
        else
        {
            final int viewHeight = this.getHeight();
            if(pageController.getCurrentPage() == pageController.getPageCount() - 1
                    && pv.getTop() + pv.getHeight() + prevFlingY + delta < viewHeight)
            {
                // Don't scroll past the bottom of the last page
                moveBy = viewHeight - pv.getBottom();
                // The same proportional shortening applies when the last page's bottom reaches the
                // view bottom.
                if(duration > 0)
                {
                    float ratio = Math.abs((moveBy + 0) / (float) delta);
                    duration = (int) (ratio * duration);
                }
                prevFlingY = 0;
            }
        }

        // Clear the previous location
        lastFlingY = lastFlingX = 0;

        // Scroll
        if(duration > 0)
        {
            // A positive duration animates on flingScroller. Zero applies the move to offsetY and
            // marks a page check for the next layout.
            flingScroller.startScroll(0, 0, 0, moveBy + prevFlingY, duration);
            scrollRunner.schedule();
        }
        else
        {
            offsetY += moveBy + prevFlingY;
            pageCheckPending = true;

            // Perform the layout
            requestLayout();
        }

        return true;
    }

    /**
     * Converts a y position into a negative top for the current page, applied by the next layout.
     * With scrollEdgeZone 200 and y 900, the top becomes -700. A y at or below the zone gives 0.
     */
    @Override
    public void setScrollTarget(float y)
    {
        if(!isReady())
            return;

        pendingScrollOffset = 0;
        if(y > scrollEdgeZone)
            pendingScrollOffset += y - scrollEdgeZone;
        else if(y > getHeight())
            pendingScrollOffset += y - getHeight() - scrollEdgeZone;

        scrollPending = true;
        pendingScrollOffset *= -1;

        requestLayout();
    }
    /**
     * Posted from onLayout, each task moves the controller one page forward or back from the page
     * current when it runs.
     */
    final Runnable nextPageTask = new Runnable()
    {
        @Override
        public void run()
        {
            pageController.moveToPage(pageController.getCurrentPage() + 1);
        }
    };
    final Runnable prevPageTask = new Runnable()
    {
        @Override
        public void run()
        {
            pageController.moveToPage(pageController.getCurrentPage() - 1);
        }
    };
}
