/*
 * Drives automatic scrolling of sheet pages for the visible song of a setlist on a background
 * worker thread. Callers queue ScrollTask entries per song through enqueuePage or queuePages, and
 * the ScrollThread runnable takes them off the pending list one at a time. Each task waits for the
 * page view to settle, may show a start countdown and wait, then hands over to scrollPage, which
 * steps the view by page-sized distances until the song ends, the visible song changes or
 * scrolling is cleared. The scrolling flag is shared by all these threads and acts as the stop
 * signal; stopScrolling clears it and wakes the task and step waits. computeScrollOffset and
 * findVisibleView supply the total distance and the page under the top of the view.
 */
package com.quabevel.mobilesheetspro.core;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.widget.Toast;

import com.radaee.pdf.Document;
import com.quabevel.mobilesheetspro.adapter.AbstractPageView;
import com.quabevel.mobilesheetspro.common.PdfRenderHandle;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.AutoScrollSettings;
import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.render.PageState;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.ViewUtils;
import com.quabevel.mobilesheetspro.ui.views.PageView;

import java.util.ArrayList;

public class AutoScroller {
    SheetViewController host;
    /**
     * True while a task runs; cleared by stopScrolling and by scrollPage when it ends, and polled
     * by the scroll loops as their stop signal.
     */
    boolean scrolling=false;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the AutoScroller; execute uses it for the countdown toast.
     */
    final Handler handler = new Handler();
    /**
     * FIFO of songs waiting to be scrolled; each access locks the list itself, because callers add
     * and clear it while the worker removes from the front.
     */
    final ArrayList<ScrollTask> pending = new ArrayList<ScrollTask>();

    /**
     * One runnable kept for the life of the scroller; its monitor is also the idle wait that
     * enqueuePage and stop notify.
     */
    final ScrollThread scrollThread;

    /**
     * Null after shutdown, which is how startThread knows to build a new thread around the same
     * runnable.
     */
    Thread thread;

    /**
     * Set by queuePages when scrolling between songs, cleared when the worker finds a task without
     * waiting; together with ready it decides whether a task shows the countdown.
     */
    boolean started = false;
    /**
     * Set by enqueuePage and whenever the worker finds a task at once, cleared after each task
     * runs.
     */
    boolean ready = true;

    /**
     * Starts the worker at once; it idles on the scrollThread monitor until a task is queued.
     */
    public AutoScroller(SheetViewController host)
    {
        this.scrollThread = new ScrollThread();
        this.host = host;
        thread = new Thread(scrollThread);
        thread.start();
    }

    /**
     * Returns the song of the page under the top of the view, or the host's current song when no
     * page view is found; in view mode 3 the probe allows for the page gap. scrollPage and execute
     * compare this with the task's song to notice a move to another song.
     */
    Song getVisibleSong()
    {
        Song current;
        PageView v = findVisibleView(host.getPageView(),
                host.getViewMode() == 3 ?
                        host.getPageView().pageGap : 0);
        if( v != null )
        {
            current = v.getPageData().source;
        } else {
            current = host.getCurrentSong();
        }
        return current;
    }

    public boolean isScrolling()
    {
        return scrolling;
    }

    /**
     * Adds a task unless the head of the queue already holds the same song object, and only then
     * wakes the worker; ready is set even when nothing is added.
     */
    public void enqueuePage(Song which)
    {
        boolean startScroller = true;

        ready = true;
        // enqueue the song
        synchronized(pending) {
            if( pending.size() != 0 )
            {
                // Compares by identity and only against the first entry, e.g. with queue [A, B],
                // enqueuePage(B) still appends B.
                if( pending.get(0).page == which )
                {
                    startScroller = false;
                }
            }
            if( startScroller )
            {
                ScrollTask task = new ScrollTask(which);
                pending.add(task);
            }
        }

        if( startScroller )
        {
            // start the scroller
            synchronized( scrollThread ) {
                // Wakes run's timed wait on the same monitor so the task starts without waiting
                // out the 10 second timeout.
                scrollThread.notify();
            }
        }
    }

    /**
     * Stops any scroll, tells the runnable to leave its loop, gives the thread 100 ms to exit,
     * then interrupts it so a pending sleep or wait throws.
     */
    public void shutdown()
    {
        stopScrolling();
        scrollThread.stop();
        if( thread != null ) {
            try {
                thread.join(100);
            } catch ( Exception ex ) {}
            if( thread.isAlive() ) {
                thread.interrupt();
            }
        }
        // Cleared even if the thread is still alive, so a later startThread wraps the same
        // runnable in a new thread.
        thread=null;
    }

    /**
     * Acts only after shutdown; run sets running back to true on entry, so the reused runnable
     * loops again.
     */
    public void startThread()
    {
        if(thread==null) {
            thread = new Thread(scrollThread);
            thread.start();
        }
    }

    /**
     * Queues the visible song; when scrolling between songs it also marks the run as started and
     * appends the setlist songs from the current song index to the end.
     */
    public void queuePages()
    {
        Song current = this.getVisibleSong();
        if ( current != null ) {
            this.enqueuePage(current);
        }
        if ( ScoreSettings.scrollBetweenSongs ) {
            started = true;
            int index = host.getCurrentSongIndex();
            SongList list = host.getSetlist();
            if ( list != null ) {
                int size = host.getSetlist().songs.size();
                synchronized ( pending ) {
                    // The loop starts at the current song's own index, e.g. with index 2 of 5
                    // songs it appends songs 2, 3 and 4.
                    while(index<size) {
                            Song which = list.songs.get(index++);
                            pending.add(new ScrollTask(which));
                        }
                    }
                }
        }
    }

    /**
     * Worker loop that drains pending one task at a time; current is the running task, so other
     * threads can wake its countdown wait.
     */
    public class ScrollThread implements Runnable
    {
        /**
         * Volatile because stop writes it from another thread; the loop checks it before and after
         * each wait.
         */
        volatile boolean running = false;

        ScrollTask current;

        /**
         * Clears running, wakes the running task's wait on its own monitor, then wakes the idle
         * wait; an exception from the first wake-up is swallowed so the second still runs.
         */
        public void stop()
        {
            running = false;
            try {
                if( current != null ) {
                    synchronized( current )
                    {
                        current.notifyAll();
                    }
                }
            } catch ( Exception ex ) {}
            synchronized( this )
            {
                this.notify();
            }
        }

        /**
         * Each pass takes the head of pending; when it is empty the loop waits up to 10 seconds on
         * this runnable and tries once more, so the queue is rechecked even without a notify.
         */
        @Override
        public void run() {
            running = true;
            ScrollTask task;
            do {
                // take the next scroll task
                task = null;
                if( running ) {
                    synchronized (pending) {
                        if (pending.size() > 0) {
                            task = pending.remove(0);
                        }
                    }
                }
                if( task == null && running ) {
                    // the queue is empty. wait until we are notified to run again.
                    synchronized( this )
                    {
                        try {
                            this.wait(10000);
                        } catch ( InterruptedException ex ) {}
                    }
                    if( running ) {
                        synchronized (pending) {
                            if (pending.size() > 0) {
                                task = pending.remove(0);
                            }
                        }
                    }
                } else if( running ) {
                    // Reached only when a task was taken without waiting; clearing started means
                    // that task skips the countdown in scroll-between-songs mode unless queuePages
                    // sets started again first.
                    started = false;
                    ready = true;
                }
                // scrolling is raised before execute because execute and scrollPage loop only
                // while it stays true; ready drops afterwards until the next pass or enqueuePage
                // sets it.
                if( running && task != null ) {
                    scrolling = true;
                    current = task;
                    task.execute();
                    current = null;
                    scrolling = false;
                    ready = false;
                }
            } while ( running );
        }

        /**
         * Cuts short the running task's countdown wait when it belongs to another song; execute
         * then rechecks the visible song before scrolling. With no running task, or the same song,
         * nothing happens.
         */
        public void cancelIfChanged(Song page)
        {
            ScrollTask task = current;
            if( task != null ) {
                if( task.page != page )
                {
                        synchronized( task )
                        {
                            task.notifyAll();
                        }
                }
            }
        }
    }

    /**
     * Clears the flag so each loop exits at its next check, wakes the running task's wait and any
     * wait on stepRunnable, drops every queued task, then stops the page view's own scroll and
     * unchecks the auto-scroll button.
     */
    public void stopScrolling()
    {
        scrolling = false;
        ScrollTask task = scrollThread.current;
        if( task != null ) {
            synchronized( task )
            {
                task.notify();
            }
        }
        synchronized( pending ) {
            pending.clear();
        }
        synchronized( stepRunnable )
        {
            stepRunnable.notify();
        }
        if ( host != null && host.getPageView() != null ) {
            host.getPageView().stopScrolling();
            host.getOverlayController().getAutoScrollButton().setChecked(false);
        }
    }

    /**
     * Scrolls the view for one song until it ends or changes. It derives a step distance and a
     * step duration (speed, in ms, handed to scrollByDelta) from the song's settings, then either
     * pages through in split layout by posting uiUpdateRunnable, or steps the view with
     * scrollByDelta, trimming the final step so it stops at the song's end.
     */
    protected void scrollPage(Song songToScroll)
    {
        AbstractPageView whichView = host.getPageView();
        int verticalGap = host.getViewMode() == 3 ? host.getPageView().pageGap : 0;
        PageView currentPage = findVisibleView(whichView, verticalGap);
        int currentPos = host.getCurrentPage();

        Song currentSong;
        if( currentPage != null ) {
            currentSong = currentPage.getPageData().source;
            currentPos = currentPage.getPageData().pageIndex;
        } else {
            currentSong = host.getCurrentSong();
        }
        // Only scrolls when the page under the view belongs to the task's song and that song has
        // scroll settings; otherwise it returns without touching the view or the flag.
        if( currentSong == null || currentSong.viewSettings == null || songToScroll != currentSong ) {
            return;
        }

        int speed;
        float pixelsPerSecond;
        float secondsPerPage;
        int startPosition;
        long startTime;

        // Screen height, used for full-screen steps in view mode 3 and for the 2% margin when
        // trimming at the last page.
        float h = (float)host.getScreenSize().y;
        Point pV = host.getViewSize();
        float scaledW;

        // Longer side of the view; the step-size modes express speed as the time to cover this
        // many pixels.
        scaledW = Math.max(pV.x, pV.y);

        // Mode 3 spreads the whole song over baseInterval seconds, so it needs the total distance
        // up front; a zero interval gives no rate and nothing scrolls.
        if( currentSong.viewSettings.scrollMode == 3 ) {
            if( currentSong.viewSettings.baseInterval == 0 ) return;

            // A result of 0 comes from a stop during the computation, a page that can't be sized
            // or nothing to scroll; the checks below treat it accordingly.
            int dist = computeScrollOffset(songToScroll, whichView, verticalGap, currentPos);
            if( !scrolling ) {
                return;
            }
            if( dist == 0 ) {
                scrolling = false;
                finishScroll(whichView);
                return;
            }
            // add the current top offset of the first page found
            startPosition = dist + (currentPage != null ? currentPage.getTop() : 0);
            // E.g. baseInterval 120 over 4 pages gives 30 seconds per page.
            secondsPerPage = (float) currentSong.viewSettings.baseInterval / currentSong.totalPages;
            startTime = System.currentTimeMillis();
            // Rounded rate over the whole interval: startPosition 6000 and baseInterval 120 give
            // (int)(50 + 0.5) = 50 pixels per second.
            pixelsPerSecond = (int) (((double) startPosition / (double) currentSong.viewSettings.baseInterval) + 0.5);
            speed = 0;
        } else {
            // Step size 8 uses a fixed step duration of minInterval ms; the negative rate makes
            // the later speed recalculations keep it.
            if( currentSong.viewSettings.stepSize == 8 ) {
                pixelsPerSecond = -1.0f;
                speed = currentSong.viewSettings.minInterval;
            } else if( currentSong.viewSettings.stepSize == 9 ) {
                int bpm = host.getGestureController().getTempo();
                float bps = bpm/60.0f;
                // four beats per measure
                speed = (int) (host.getGestureController().getMeasureCount() / bps * 4.0f * 1000.0f);
                // E.g. 120 bpm is 2 beats per second, so 2 measures take 2 / 2 * 4 * 1000 = 4000
                // ms; the rate covers scaledW in 7.5 times that, so 1920 pixels over 30 s is 64
                // pixels per second.
                pixelsPerSecond = scaledW / (speed * 7.5f / 1000.0f);
            } else {
                // Step sizes 0 to 6 give the seconds to cover scaledW, from 90 down to 7.5; any
                // other value maps to 0.
                float stepsPerSecond = currentSong.viewSettings.stepSize == 0 ? 90.0f :
                        currentSong.viewSettings.stepSize == 1 ? 75.0f :
                        currentSong.viewSettings.stepSize == 2 ? 60.0f :
                        currentSong.viewSettings.stepSize == 3 ? 45.0f :
                        currentSong.viewSettings.stepSize == 4 ? 30.0f :
                        currentSong.viewSettings.stepSize == 5 ? 15.0f :
                        currentSong.viewSettings.stepSize == 6 ? 7.5f : 0.0f;
                // E.g. step size 2 with scaledW 1920 gives 1920 / 60 = 32 pixels per second; a
                // zero rate later forces speed to 0.
                pixelsPerSecond = stepsPerSecond > 0.0f ? scaledW / stepsPerSecond : 0.0f;
                speed = 0;
            }
            secondsPerPage = 0.0f;
            startPosition = 0;
            startTime = 0;
        }
        AutoScrollSettings scrollSettings = currentSong.viewSettings;
        // startDelay is read as a percentage of a page height per step, so 50 moves half a page;
        // modes other than 0 override it below.
        float scaleFactor = scrollSettings.startDelay / 100.0f;
        // Modes other than 2 and 3 pause maxSpeed ms before the first step; an interrupt while
        // pausing ends the scroll.
        if (scrollSettings.scrollMode != 2 && scrollSettings.scrollMode != 3) {
            try {
                Thread.sleep(scrollSettings.maxSpeed);
            } catch (InterruptedException e) {
                finishScroll(whichView);
                scrolling = false;
                return;
            }
        }

        scrollSettings = currentSong.viewSettings;
        // Outside mode 0 each step is a full page, and a fixed duration set above is stretched 15
        // times except in the tempo mode; in mode 3 speed is still 0 here. In mode 0 a
        // non-negative rate is quadrupled, e.g. 32 becomes 128 pixels per second.
        if (scrollSettings.scrollMode != 0)
        {
            scaleFactor = 1.0f;
            if (scrollSettings.stepSize != 9)
                speed *= 15;
        }
        else if (pixelsPerSecond >= 0.0f)
        {
            pixelsPerSecond *= 4.0f;
        }

        // Split layout turns whole pages instead of moving pixels, so it has its own branch in the
        // loop.
        boolean splitView = host.isSplitLayout();
        try {
            while(scrolling) {
                // Each pass posts uiUpdateRunnable, waits up to 500 ms on stepRunnable, checks the
                // song, then pauses secondsPerPage in mode 3 or maxSpeed ms otherwise; it ends
                // when the view has no next page.
                if( splitView ) {
                    if( !whichView.hasNextPage() ) {
                        scrolling = false;
                        finishScroll(null);
                        return;
                    }
                    // wait until we are notified to run again
                    host.getActivity().runOnUiThread(uiUpdateRunnable);
                    synchronized ( stepRunnable ) {
                        try
                        {
                            stepRunnable.wait(500);
                        } catch (InterruptedException e) {}
                    }
                    if(getVisibleSong() != songToScroll)
                    {
                        scrolling = false;
                        finishScroll(null);
                        return;
                    }
                    try {
                        if( currentSong.viewSettings.scrollMode == 3 ) {
                            Thread.sleep((int)(secondsPerPage*1000.0f));
                        } else {
                            Thread.sleep(currentSong.viewSettings.maxSpeed);
                        }
                    } catch (InterruptedException ex) {
                        finishScroll(whichView);
                        scrolling = false;
                        return;
                    }
                    continue;
                }

                // Looked up afresh each outer pass because the previous pass moved or turned the
                // view.
                currentPage = findVisibleView(whichView, verticalGap);
                if( currentPage == null ) {
                    finishScroll(whichView);
                    return;
                }

                if(getVisibleSong() != songToScroll)
                {
                    scrolling = false;
                    finishScroll(null);
                    return;
                }

                float pageH;
                // In view mode 3 a step spans a screen height plus the gap, except in mode 1;
                // otherwise the page's own height plus its top offset in the page-based modes.
                // E.g. screen 1600, gap 10 and scaleFactor 0.5 give newDist 805.
                if( host.getViewMode() == 3 && currentSong.viewSettings.scrollMode != 1 ) {
                    pageH = h + verticalGap;
                } else {
                    pageH = currentPage.getHeight() + verticalGap;
                    if( currentSong.viewSettings.scrollMode != 0 && currentPage.getTop() != 0 )
                    {
                        pageH += currentPage.getTop();
                    }
                }
                int newDist = (int) (pageH * scaleFactor);

                // Flattened setlist index of the song's last page: its index within the song plus
                // the song's start offset.
                int pos = host.getSetlist().songs.indexOf(currentSong);
                int subPage = (currentSong.totalPages - 1) + host.getSetlist().getStartOffset(pos);
                PageView pageView = host.getPageViewAt(subPage);
                if( pageView != null )
                {
                    int top = pageView.getTop();
                    int bottom = pageView.getBottom();

                    // When the last page's top falls inside this step, the step is shortened to
                    // that top if the page is shorter than the screen, or else to its bottom plus
                    // the gap; the 2% margin ignores edges already at the view top.
                    if( top > 0 && top < newDist )
                    {
                        if( top > h * 0.02 && bottom - top < h ) {
                            newDist = top;
                        } else if( bottom > h * 0.02 && bottom < newDist ) {
                            newDist = bottom + verticalGap;
                        }
                    }
                    // In view mode 3 a step never passes the bottom of the song's last page.
                    if( pageView.getPageData().pageNo == currentSong.totalPages - 1 && host.getViewMode() == 3 )
                    {
                        if( newDist > bottom ) {
                            newDist = bottom + verticalGap;
                        }
                    }
                }
                // View mode 0 with a page taller than the view in mode 3 scrolls exactly the
                // overflow, e.g. a 2400-pixel page in a 1600-pixel view moves 800.
                if( host.viewMode == 0 && currentPage.getHeight() > whichView.getHeight() && currentSong.viewSettings.scrollMode == 3 ) {
                    newDist = currentPage.getHeight() - whichView.getHeight();
                }

                if( currentSong.viewSettings.scrollMode == 3 && host.viewMode != 3 ) {
                    // The per-page time is converted to ms with its fraction kept: 7.5 s per page
                    // becomes 7500 ms.
                    speed = (int) (secondsPerPage * 1000.0f);
                } else {
                    // Duration from distance and rate: 805 pixels at 32 pixels per second gives
                    // 25156 ms; a zero rate moves at once and a negative rate keeps the step size
                    // 8 duration.
                    if( pixelsPerSecond > 0.0f ) {
                        speed = (int)(Math.abs(newDist / pixelsPerSecond)*1000.0f);
                    } else if( pixelsPerSecond == 0.0f ) {
                        speed = 0;
                    }
                }
                // sendingEOS marks that the step just issued reaches the song's end, so the next
                // pass exits; continuing records that a step ran, which skips the mode 3 page
                // pause after the loop.
                boolean sendingEOS=false;
                boolean continuing=false;
                // Keeps stepping while scrollByDelta accepts the move; each pass issues the step,
                // then computes the next distance and duration from where the view now is.
                while(scrolling && whichView.scrollByDelta(-newDist, speed)) {
                    if( sendingEOS ) {
                        scrolling = false;
                        finishScroll(null);
                        return;
                    }
                    // While the view is busy, stepRunnable is handed to it and the worker waits up
                    // to one step duration on stepRunnable's monitor; with speed 0 it doesn't
                    // wait.
                    if( whichView.isBusy() ) {
                        whichView.addPendingRunnable(stepRunnable);

                        if (speed > 0) {
                            // wait until we signal
                            synchronized (stepRunnable) {
                                try {
                                    stepRunnable.wait(speed);
                                } catch (InterruptedException ex) {
                                    finishScroll(whichView);
                                    scrolling = false;
                                    return;
                                }
                            }
                        }
                    }
                    // && binds tighter than ||, so this pauses in mode 0 in any view mode, and in
                    // mode 1 only in view mode 3.
                    if (currentSong.viewSettings.scrollMode == 0 || currentSong.viewSettings.scrollMode == 1 && host.getViewMode() == 3) {
                        try {
                            Thread.sleep((currentSong.viewSettings.maxSpeed));
                        } catch (InterruptedException ex) {
                            finishScroll(whichView);
                            scrolling = false;
                            return;
                        }
                    }
                    // The rate is recomputed from what is left: 5000 pixels remaining with 100 of
                    // 120 seconds left gives 50 pixels per second; elapsed time counts whole
                    // seconds.
                    if( currentSong.viewSettings.scrollMode == 3 && host.getViewMode() == 3 ) {
                        long currentTime = System.currentTimeMillis();
                        long diff = currentSong.viewSettings.baseInterval - ((currentTime - startTime)/1000);
                        startPosition -= newDist;
                        pixelsPerSecond = (int) (((float) startPosition / (float) diff) + 0.5f);
                    }

                    PageView currentView = findVisibleView(whichView, verticalGap);
                    Song visibleSong;
                    int visibleSubPage;
                    if( currentView != null ) {
                        PageState pageData = currentView.getPageData();
                        visibleSong = pageData.source;
                        visibleSubPage = pageData.pageNo;
                    } else {
                        visibleSong = host.getCurrentSong();
                        visibleSubPage = host.getCurrentSubPage();
                    }

                    // Flattened index of the visible song's last page, compared with currentPos
                    // below.
                    int lastPageIndex = host.getSetlist().songs.indexOf(visibleSong);
                    lastPageIndex = (visibleSong.totalPages - 1) + host.getSetlist().getStartOffset(lastPageIndex);
                    if(visibleSong != songToScroll) // bail out if the song changed
                    {
                        scrolling = false;
                        finishScroll(null);
                        return;
                    }
                    // Not yet on the song's last page, or carrying on into the next song: the next
                    // step is a full scaled page again.
                    if( visibleSubPage != visibleSong.totalPages - 1 || ScoreSettings.scrollBetweenSongs ) {
                        if( currentView == null ) {
                            finishScroll(whichView);
                            return;
                        }
                        float viewH;
                        if( host.getViewMode() == 3 && currentSong.viewSettings.scrollMode != 1 ) {
                            viewH = h + verticalGap;
                        } else {
                            viewH = currentView.getHeight() + verticalGap;
                            if( currentSong.viewSettings.scrollMode != 0 && currentView.getTop() != 0 )
                            {
                                viewH += currentView.getTop();
                            }
                        }
                        newDist = (int) (scaleFactor * viewH);
                    } else if ( currentView == null || currentView.getBottom() <= whichView.getHeight() ) {
                        if( currentView != null && currentView.getTop() > 0 ) {
                            newDist = currentView.getTop();
                            sendingEOS = true;
                        } else if( currentPos != lastPageIndex && host.getViewMode() == 3 || !whichView.isPastBottom() ) {
                            scrolling = false;
                            finishScroll(null);
                            return;
                        }
                    } else {
                        // The last page runs past the view: pastBottom is what is left until its
                        // bottom meets the view bottom, plus its top offset when the page is
                        // shorter than the view, e.g. bottom 2000 in a 1600 view leaves 400; a
                        // step at least that long is cut to it and marked final.
                        int pastBottom = currentView.getBottom() - whichView.getHeight();
                        if( currentView.getHeight() < whichView.getHeight() )
                        {
                            pastBottom += currentView.getTop();
                        }
                        if( pastBottom <= newDist ) {
                            newDist = pastBottom;
                            sendingEOS = true;
                        }
                    }

                    // Same last-page trimming as before the loop, now for the visible song's last
                    // page.
                    pageView = host.getPageViewAt(lastPageIndex);
                    if( pageView != null )
                    {
                        int top = pageView.getTop();
                        int bottom = pageView.getBottom();

                        if( top > 0 && top < newDist )
                        {
                            if( top > h * 0.02 && bottom - top < h ) {
                                newDist = top;
                            } else if( bottom > h * 0.02 && bottom < newDist ) {
                                newDist = bottom + verticalGap;

                            }
                        }
                        if( pageView.getPageData().pageNo == currentSong.totalPages - 1 && host.getViewMode() == 3 )
                        {
                            if( newDist > bottom ) {
                                newDist = bottom + verticalGap;
                            }
                        }
                    }

                    if( currentSong.viewSettings.scrollMode == 3 && host.viewMode != 3 ) {
                        speed = (int) (secondsPerPage * 1000.0f);
                    } else {
                        if( pixelsPerSecond > 0.0f ) {
                            speed = (int)(Math.abs(newDist / pixelsPerSecond)*1000.0f);
                        } else if( pixelsPerSecond == 0.0f ) {
                            speed = 0;
                        }
                    }
                    continuing = true;
                }
                // scrollByDelta returned false while still scrolling; this block checks the song
                // and next page, may pause, then posts uiUpdateRunnable before the next outer
                // pass.
                if( scrolling )
                {
                    if( getVisibleSong() != songToScroll ) {
                        scrolling = false;
                        finishScroll(null);
                        return;
                    }
                    if( !whichView.hasNextPage() ) {
                        scrolling = false;
                        finishScroll(null);
                        return;
                    }
                    // Outside view mode 3, mode 2, and mode 3 when no step ran, pause on the page
                    // first: secondsPerPage for mode 3, maxSpeed ms for mode 2.
                    if( host.getViewMode() != 3 && (currentSong.viewSettings.scrollMode == 2 || currentSong.viewSettings.scrollMode == 3 && !continuing) ) {
                        try {
                            if( currentSong.viewSettings.scrollMode == 3 ) {
                                Thread.sleep((int)(secondsPerPage*1000.0f));
                            } else {
                                Thread.sleep(currentSong.viewSettings.maxSpeed);
                            }
                        } catch (InterruptedException ex) {
                            finishScroll(whichView);
                            scrolling = false;
                            return;
                        }
                    }

                    PageView currentView = findVisibleView(whichView, verticalGap);
                    Song visibleSong;
                    int visibleSubPage;
                    PageState pageData;
                    if( currentView != null ) {
                        pageData = currentView.getPageData();
                        visibleSong = currentView.getPageData().source;
                        visibleSubPage = pageData.pageNo;
                    } else {
                        visibleSong = host.getCurrentSong();
                        visibleSubPage = host.getCurrentSubPage();
                    }
                    // Stops when another song shows, or when the host's page moved since the
                    // scroll began, scrolling doesn't cross songs, and the last page is showing or
                    // the view loops.
                    if(visibleSong != songToScroll || (currentPos != host.getCurrentPage() && !ScoreSettings.scrollBetweenSongs && (visibleSubPage == visibleSong.totalPages-1 || whichView.isLoopEnabled())))
                    {
                        scrolling = false;
                        finishScroll(null);
                        return;
                    }

                    // Posts the page update and waits up to 500 ms on stepRunnable's monitor
                    // before rechecking the song.
                    host.getActivity().runOnUiThread(uiUpdateRunnable);
                    synchronized ( stepRunnable ) {
                        try
                        {
                            stepRunnable.wait(500);
                        } catch (InterruptedException e) {}
                    }
                    if(getVisibleSong() != songToScroll)
                    {
                        scrolling = false;
                        finishScroll(null);
                        return;
                    }

                    // Modes other than 2 and 3 pause maxSpeed ms before the next pass.
                    if( currentSong.viewSettings.scrollMode != 2 && currentSong.viewSettings.scrollMode != 3 ) {
                        try {
                            Thread.sleep(currentSong.viewSettings.maxSpeed);
                        } catch (InterruptedException ex) {
                            finishScroll(whichView);
                            scrolling = false;
                            return;
                        }
                    }
                }
            }
            // The loop ends here only once scrolling was cleared elsewhere, so this path skips
            // finishScroll.
            return;
        } catch ( Exception ex ) { }
        // Reached only when an exception escaped the loop; it ends the scroll as a stop would.
        finishScroll(whichView);
        scrolling = false;
    }

    final Runnable uiUpdateRunnable = new ScrollUpdateRunnable(this);

    /**
     * Monitor for the worker's timed waits, and handed to a busy view as a pending runnable;
     * stopScrolling notifies it to end those waits.
     */
    final Runnable stepRunnable = new ScrollStepRunnable(this);

    public void cancelIfChanged(Song currentSong)
    {
        scrollThread.cancelIfChanged(currentSong);
    }

    /**
     * One queued request to scroll a song; the task object is also the monitor of its countdown
     * wait.
     */
    public class ScrollTask
    {
        Song page;

        public ScrollTask(Song toScroll)
        {
            page = toScroll;
        }

        /**
         * Waits in 100 ms steps until the view is idle and shows a ready page, then, if that page
         * belongs to this task's song, may show the countdown and wait maxInterval ms before
         * calling scrollPage. An interrupt during these sleeps drops the task.
         */
        public void execute()
        {
            AbstractPageView pageView = host.getPageView();

            // make sure the view is ready for scrolling
            while( pageView.isBusy() || pageView.isScrolling() )
            {
                try {
                    Thread.sleep(100);
                } catch ( InterruptedException ex ) {
                    return;
                }
            }
            PageView view = pageView.getDisplayedView();

            if( view == null || !view.isReady() ) {
                do {
                    // Picks up a replaced page view so the wait doesn't keep polling a discarded
                    // one.
                    if( pageView != host.getPageView() ) {
                        pageView = host.getPageView();
                    }
                    try {
                        Thread.sleep(100);
                    } catch ( InterruptedException ex ) {
                        return;
                    }
                    view = pageView.getDisplayedView();
                } while( (view == null || !view.isReady()) && scrolling );
            }
            // A stop during the wait ends the task before anything is shown.
            if( !scrolling ) {
                return;
            }
            // In view mode 3 the page under the top can differ from the host's current page; one
            // more settle wait lets the view catch up before the displayed view is read again.
            if( host.getViewMode() == 3 ) {
                int p = host.getCurrentPage();
                PageView pv = findVisibleView(pageView, pageView.pageGap);
                if (pv.getPageData().pageIndex != p) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                    }
                    while (pageView.isBusy() || pageView.isScrolling()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            return;
                        }
                    }
                    view = pageView.getDisplayedView();
                }
            }
            Song song=null;
            if( view != null )
            {
                PageState ps = view.getPageData();
                song = ps.source;
            }
            // Nothing runs unless the page shown belongs to the task's own song object.
            if( song != null && song.viewSettings != null && song == page ) {
                // The countdown applies to each task when not scrolling between songs, and
                // otherwise only while both ready and started hold.
                if( !ScoreSettings.scrollBetweenSongs || (ready && started) ) {
                    // The toast gives the delay in whole seconds, e.g. maxInterval 5000 shows 5;
                    // with no delay the overlay is only hidden.
                    if( song.viewSettings.maxInterval > 0 ) {
                        final Song toUse = song;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (host.getOverlayController().isVisible()) {
                                    host.getOverlayController().setVisible(false);
                                }
                                host.getOverlayController().getAutoScrollButton().setChecked(true);
                                AppUtils.showToast(host.getActivity(), host.getActivity().getString(StringResourceIds.auto_scroll_two, toUse.viewSettings.maxInterval / 1000), Toast.LENGTH_SHORT);
                            }
                        });
                    } else if( host.getOverlayController().isVisible() ) {
                        host.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                host.getOverlayController().setVisible(false);
                            }
                        });
                    }
                    try {
                        if( song.viewSettings.maxInterval > 0 ) {
                            // Timed wait on this task, ended early by stopScrolling, stop or
                            // cancelIfChanged; an interrupt only prints and falls through to the
                            // checks below.
                            synchronized( this ) {
                                this.wait(song.viewSettings.maxInterval);
                            }
                        }
                    } catch( InterruptedException ex ) {
                        ex.printStackTrace();
                    }
                }

                // The wait may have ended on a stop or a song change, so both are rechecked before
                // scrolling.
                if( scrolling && getVisibleSong() == song ) {
                    scrollPage(song);
                }
            }
        }
    }

    /**
     * Stops the given view's own motion, if any, and unchecks the auto-scroll button on the UI
     * thread; passing null only resets the button.
     */
    private void finishScroll(AbstractPageView view)
    {
        if (view != null) {
            view.stopScrolling();
        }

        if(host != null && host.host != null && host.host.currentActivity != null) {
            host.host.currentActivity.runOnUiThread(() -> host.getOverlayController().getAutoScrollButton().setChecked(false));
        }
    }

    /**
     * In view mode 3 probes at mid-width 5 pixels below the top; if that lands in a gap between
     * pages it probes just below verticalGap, then falls back to the displayed view. Other modes
     * use the displayed view directly.
     */
    protected PageView findVisibleView(AbstractPageView whichView, float verticalGap) {
        PageView retval;

        if( host.getViewMode() == 3 ) {
            float xOffset = whichView.getWidth()/2.0f;
            float yOffset = 5.0f;
            retval = whichView.findPageAt(xOffset, yOffset);
            if( retval == null )
            {
                retval = whichView.findPageAt(whichView.getWidth() / 2.0f, verticalGap+10.0f);
                if( retval == null ) {
                    retval = whichView.getDisplayedView();
                }
            }
        } else {
            retval = whichView.getDisplayedView();
        }
        return retval;
    }

    /**
     * Total pixel distance to scroll through the song so the last page's bottom meets the view
     * bottom: each page's scaled height plus the gap, with only the overflow of the last page.
     * E.g. three pages 1200 high, gap 0 and totalH 1000 give 1200 + 1200 + 200 = 2600. Returns 0
     * on a stop, a failed open, a missing size or any exception.
     */
    protected int computeScrollOffset(Song song, AbstractPageView view, float verticalGap, int currentPos)
    {
        int acc = 0, subPage = 0;

        try {
            // subPage is the song's first page in the flattened setlist; adding i addresses each
            // page for rendering and zoom.
            int songPos = host.getSubPageCountAt(currentPos);
            subPage = host.getSetlist().getStartOffset(songPos);
            int i = 0;
            while( i < song.totalPages ) {
                PageSettings setting = song.pages.get(i);

                PdfHandle handle = setting.pdf;
                PointF page;
                if(!handle.isPdf())
                {
                    page = host.getPageSize(song, setting);
                    // A 0 by 0 size is replaced by the view size plus the bar height for the title
                    // bar setting.
                    if( page != null &&
                            page.x == 0.0 && page.y == 0.0 ) {
                        page.x = host.getPageView().getViewWidth();
                        page.y = host.getPageView().getViewHeight();
                        if( ScoreSettings.alwaysShowTitleBar ) {
                            page.y += host.getExtraBottom();
                        } else {
                            page.y += host.getExtraTotal();
                        }
                    }
                    if( !scrolling ) {
                        return 0;
                    }
                } else {
                    // A closed PDF is opened through the render path or as a document, depending
                    // on the quality render setting; a status of -4 with nothing returned counts
                    // as a failure.
                    if( !handle.isOpen() )
                    {
                        // see if the render task has already opened the document
                        boolean error=false;
                        Document d=null;
                        PdfRenderHandle rHandle=null;
                        if( AppSettings.usesQualityRender() )
                        {
                            rHandle = host.renderPdfPage(handle, song, handle.getPath(), false, null, subPage+i);

                            if(rHandle == null && handle.getRenderStatus() == -4) {
                                error = true;
                            }
                        } else {
                            d = host.openPdfDocument(handle, song, handle.getPath(), false, false, null, subPage+i);

                            if(handle.getDocument() == null && handle.getDocumentStatus() == -4) {
                                error = true;
                            }
                        }

                        // Opening can take a while, so a stop that arrived meanwhile is honoured
                        // before the handle is updated.
                        if( !scrolling ) {
                            return 0;
                        } else if( error ) {
                            return 0;
                        }

                        if( AppSettings.usesQualityRender() ) {
                            handle.setRenderDocument(rHandle);
                        } else {
                            handle.setDocument(d);
                        }
                    }
                    if( !handle.isOpen() )
                    {
                        return 0;
                    }

                    page = host.getPageSize(song,setting);
                    if( page != null && page.x == 0.0 && page.y == 0.0 ) {
                        page.x = host.getPageView().getViewWidth();
                        page.y = host.getPageView().getViewHeight();
                        if( ScoreSettings.alwaysShowTitleBar ) {
                            page.y += host.getExtraBottom();
                        } else {
                            page.y += host.getExtraTotal();
                        }
                    }
                    if( !scrolling ) {
                        return 0;
                    }
                }
                float viewWidth = view.getViewWidth();
                float viewH = view.getViewHeight();

                // The bar height is converted by viewH / view.getHeight(), e.g. viewH 1000, height
                // 2000 and a 100-pixel bar add 50.
                float totalH = viewH;
                if( ScoreSettings.alwaysShowTitleBar ) {
                    totalH += (((float) host.getExtraBottom()) * viewH) / (float) view.getHeight();
                } else {
                    totalH += (((float) host.getExtraTotal()) * viewH) / (float) view.getHeight();
                }
                if (page == null) {
                    return 0;
                }
                float pageW = page.x;
                float pageH = page.y;

                final double zoom = host.getZoomScale(song, subPage + i, i);

                // A crop smaller than the page replaces the page size; a pending rotation is
                // applied to the stored crop first and cleared, which changes the page's settings.
                if (setting.pdf.isLoaded() && setting.hasCrop() && !setting.isFullPage((int) pageW, (int) pageH)) {
                    if (setting.cropNeedsUpdate) {
                        setting.crop = ViewUtils.rotateRect(setting.crop, (int) pageW, (int) pageH, setting.cropRotation, true);
                        setting.cropRotation = 0;
                        setting.cropNeedsUpdate = false;
                    }

                    // keep the crop rectangle inside the page
                    if (setting.crop.left < 0 || setting.crop.left > setting.crop.right || setting.crop.left > page.x) {
                        setting.crop.left = 0;
                    }
                    if (setting.crop.right < 0 || setting.crop.right > page.x || setting.crop.right < setting.crop.left) {
                        setting.crop.right = (int) page.x;
                    }
                    if (setting.crop.top < 0 || setting.crop.top > setting.crop.bottom || setting.crop.top > page.y) {
                        setting.crop.top = 0;
                    }
                    if (setting.crop.bottom < 0 || setting.crop.bottom > page.y || setting.crop.bottom < setting.crop.top) {
                        setting.crop.bottom = (int) page.y;
                    }

                    // The +1 counts both edges, e.g. left 0 and right 99 give 100, still capped at
                    // the page size.
                    pageW = setting.crop.width() + 1;
                    pageH = setting.crop.height() + 1;

                    if (pageW > page.x) {
                        pageW = page.x;
                    }
                    if (pageH > page.y) {
                        pageH = page.y;
                    }
                }

                // Page modes 2 and 3 fit the height, 0 fits the whole page, any other fits the
                // width; e.g. a 600 by 800 page in a 1200 by 1000 view under mode 0 scales by
                // min(2, 1.25) = 1.25.
                float scale;
                int pageMode = host.getPageMode(song);
                if (pageMode == 3) {
                    scale = totalH / pageH;
                } else if (pageMode == 0) {
                    scale = Math.min(viewWidth / pageW, totalH / pageH);
                } else if (pageMode != 2) {
                    scale = viewWidth / pageW;
                } else {
                    scale = totalH / pageH;
                }

                // The scaled height is truncated to whole pixels before the gap is added.
                float height = (int) (pageH * (float) ((double) scale * zoom)) + verticalGap;
                // The last page adds only what sticks out below the view; a page that fits adds
                // nothing, or with page alignment 2 subtracts the empty space left below it.
                if (i == song.totalPages - 1) {
                    if (!(height > totalH)) {
                        if (ScoreSettings.pageAlignment == 2) {
                            acc = (int) (acc - (totalH - height));
                        }
                    } else {
                        acc = (int) (acc + (height - totalH));
                    }
                } else {
                    acc = (int) (acc + height);
                }
                i++;
            }
       } catch ( Exception ex ) {
           return 0;
       }
        return acc;
    }
}
