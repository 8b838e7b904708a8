/*
 * Maps foot-pedal key codes to numbered actions and carries those actions out on the sheet
 * display: page moves, fixed-fraction scrolls, scrolls to whitespace breaks found by scanning the
 * page bitmap, stepping through highlight links and bookmarks, volume and auto-scroll control. Six
 * PedalMapping entries are read from and written to the "pedal_actions" preferences.
 * handlePedalKey and pressPedal1/2 apply the debounce, then pass the mapped action number to
 * handleCommand, which dispatches it and hands unknown numbers to the superclass. Break scans run
 * on a small thread pool and post the resulting scroll back to the page view. Link stepping keeps
 * linkIndex, firstLinkStep and lastSongList across presses, and most moves report a numbered sync
 * event through the host's connection manager.
 */
package com.quabevel.mobilesheetspro.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.Log;

import com.quabevel.mobilesheetspro.adapter.AbstractPageView;
import com.quabevel.mobilesheetspro.adapter.ContinuousScrollView;
import com.quabevel.mobilesheetspro.adapter.PageScrollView;
import com.quabevel.mobilesheetspro.adapter.PagedScrollView;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.DrawElement;
import com.quabevel.mobilesheetspro.database.PageTransform;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.settings.PedalSettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.IntList;
import com.quabevel.mobilesheetspro.sync.ConnectionManager;
import com.quabevel.mobilesheetspro.ui.common.Toaster;
import com.quabevel.mobilesheetspro.ui.views.PageView;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PedalController extends TouchHandler
{
    /**
     * Uptime in milliseconds of the last press accepted by isDebounceElapsed. stepDrawElement sets
     * it to 0 so that the next press passes the debounce at once.
     */
    long lastPedalTime = 0;

    /**
     * Always six slots, indexed by pedal number minus one. setPedals rejects arrays of any other
     * length, and loadPedalSettings fills every slot, so later code indexes 0..5 without null
     * checks.
     */
    PedalMapping[] pedals = new PedalMapping[6];

    /**
     * Set to the down flag of the most recent break scroll or fraction scroll, just before that
     * scroll is issued.
     */
    boolean scrollUp = false;
    /**
     * Distance in pixels computed by the last scrollToLink call. It is negated for downward moves,
     * because a downward move scrolls by a negative delta.
     */
    int scrollOffset = 0;
    /**
     * Cursor for link stepping. stepLink treats it as two steps per highlight (highlight index
     * linkIndex/2), while advanceLink and retreatLink use it directly as a highlight index. All
     * three stop when it equals Integer.MAX_VALUE.
     */
    int linkIndex = 0;
    int bookmarkIndex = -1;
    /**
     * Song whose highlights linkIndex last referred to. When the current song differs, each
     * link-stepping method restarts linkIndex at 0.
     */
    Song lastSongList = null;
    /**
     * Records the direction of the last link step. advanceLink sets it to true and retreatLink
     * sets it to false, so the first step after a change of direction moves linkIndex by one extra
     * place. This offsets the index moving past the link that was just shown.
     */
    boolean firstLinkStep = true;
    ThreadPoolExecutor executor;
    /**
     * Holds at most 4 waiting break scans. Once 4 threads are busy and the queue is full, execute
     * throws, and scrollAsyncAttempt then builds a new queue and pool.
     */
    ArrayBlockingQueue<Runnable> taskQueue = new ArrayBlockingQueue<Runnable>(4);
    /**
     * Display density factor, used once in the constructor to turn the dp sizes below into pixels.
     */
    float density;

    /**
     * The sizes below are in dp until the constructor multiplies them by density; at density 2,
     * columnWidth becomes 300 px. columnWidth sets the scan window's left edge (bitmap centre
     * minus columnWidth), and it is also the minimum total distance of one asynchronous break
     * scroll.
     */
    float columnWidth = 150;
    float minGap = 75;
    /**
     * A scan sample covers scanStep rows by scanWidth columns. minGap is the page-edge distance
     * under which scrollToLink changes page instead. maxGap and margin decide when a break scan
     * counts as "barely moved at the page edge" and requests a song change instead.
     */
    float scanWidth = 300;
    float scanStep = 30;
    float maxGap = 100;
    float margin = 20;

    CoreApplication host;

    /**
     * One pedal: the Android key codes that trigger it and the action number passed to
     * handleCommand.
     */
    public static class PedalMapping
    {
        public IntList keys = new IntList();
        public int action;

        public PedalMapping(final int action)
        {
            this.action = action;
        }

        public boolean matchesKey(final int keyCode)
        {
            return keys.contains(keyCode);
        }

        /**
         * Appends comma-separated decimal codes to the current list without clearing it; an empty
         * string adds nothing. Entries that fail Integer.parseInt are logged and skipped, e.g.
         * "21,x,19" adds 21 and 19. Entries are not trimmed, so " 19" is skipped too.
         */
        public void parseKeys(final String keys)
        {
            if(keys.length()==0)
                return;
            final String[] keyStrings = keys.split(",");
            for(final String s : keyStrings)
            {
                try
                {
                    this.keys.add(Integer.parseInt(s));
                }
                catch(final NumberFormatException e)
                {
                    Log.d("mbs_pro", s + " is not a valid integer/pedal command");
                }
            }
        }

        /**
         * Takes the source's action and builds a new IntList from the source's keys.
         */
        public PedalMapping(final PedalMapping src)
        {
            action = src.action;
            keys = new IntList(src.keys);
        }

        /**
         * Writes the first keys.size values joined by commas, e.g. keys 21,19,92 give "21,19,92".
         * This is the format parseKeys reads; an empty list gives "", which parseKeys reads back
         * as no keys.
         */
        public String formatKeys()
        {
            final StringBuilder result = new StringBuilder();
            for(int i=0; i<keys.size; i++)
            {
                if(i > 0)
                    result.append(",");
                result.append(keys.values[i]);
            }
            return result.toString();
        }
    }

    /**
     * super must run first because loadPedalSettings and the density lookup go through
     * sheetController. The dp fields still hold their unscaled initial values at the point where
     * the scaling lines run.
     */
    @SuppressLint("InlinedApi")
    public PedalController(final SheetController controller)
    {
        super(controller);
        host = controller.getHost();
        // 2 core threads, at most 4, with a queue holding up to 4 pending scroll tasks
        executor = new ThreadPoolExecutor(2, 4, 20, TimeUnit.SECONDS, taskQueue);
        loadPedalSettings();
        density = controller.getActivity().getResources().getDisplayMetrics().density;
        columnWidth *= density;
        // scale the step/gap sizes
        minGap *= density;
        scanWidth *= density;
        scanStep *= density;
        maxGap *= density;
        margin *= density;
    }

    // checks whether the view is at the beginning of the current song
    public static boolean isPageAtEdge(final SheetController sheetController)
    {
        // After sub-page 0 is found, the view mode decides the result. In mode 2 it counts as the
        // edge only while the PageScrollView is not snapping. Split layout requires the
        // PagedScrollView to be at its page start, and mode 3 requires the ContinuousScrollView to
        // be near its top. Sub-page 1 also counts in single-page view with page-turn mode 1.
        final int currPage = sheetController.getCurrentSubPage();
        boolean out = false;
        if(currPage == 0)
            out = true;
        if(out && sheetController.getViewMode()==2)
            return !((PageScrollView)sheetController.getPageView()).isSnapping();
        if(out && sheetController.isSplitLayout())
            return ((PagedScrollView)sheetController.getPageView()).isAtPageStart();
        if(currPage == 1 && sheetController.isSinglePageView() && sheetController.getPageView().getPageTurnMode()==1)
            return true;
        if(out && sheetController.getViewMode()==3)
        {
            ContinuousScrollView view = (ContinuousScrollView)sheetController.getPageView();
            return view.isNearTop();
        }
        return out;
    }

    /**
     * Ignores null or wrong-length input. Otherwise it keeps the given array itself and stores
     * each pedal's keys and action under the pedal_N_keys and pedal_N_action names that
     * loadPedalSettings reads back.
     */
    public void setPedals(final PedalMapping[] pedals)
    {
        if(pedals == null || pedals.length != 6)
            return;
        this.pedals = pedals;

        final SharedPreferences pref = sheetController.getActivity().getSharedPreferences("pedal_actions", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();
        editor.putString("pedal_1_keys", this.pedals[0].formatKeys());
        editor.putInt("pedal_1_action", this.pedals[0].action);
        editor.putString("pedal_2_keys", this.pedals[1].formatKeys());
        editor.putInt("pedal_2_action", this.pedals[1].action);
        editor.putString("pedal_3_keys", this.pedals[2].formatKeys());
        editor.putInt("pedal_3_action", this.pedals[2].action);
        editor.putString("pedal_4_keys", this.pedals[3].formatKeys());
        editor.putInt("pedal_4_action", this.pedals[3].action);
        editor.putString("pedal_5_keys", this.pedals[4].formatKeys());
        editor.putInt("pedal_5_action", this.pedals[4].action);
        editor.putString("pedal_6_keys", this.pedals[5].formatKeys());
        editor.putInt("pedal_6_action", this.pedals[5].action);
        AppUtils.applyPreferences(editor);
    }

    /**
     * Action 41 passes up=true: at the edge it calls pageDown, and elsewhere scrollBack. Action 11
     * calls scrollBack unless preventPedalChangeSong is set and the view is at the edge. The
     * method is synchronized on the controller, like isDebounceElapsed and pedalLinkStep.
     */
    protected synchronized void pedalPageStep(final boolean up)
    {
        if(up)
        {
            if(isPageAtEdge(sheetController))
                pageDown();
            else
                scrollBack();
        }
        else if(!PedalSettings.preventPedalChangeSong || !isPageAtEdge(sheetController))
            scrollBack();
    }

    // check to see that enough time has elapsed between this and the last pedal press
    protected synchronized boolean isDebounceElapsed()
    {
        // Mode 0 accepts every press. Modes 1, 2 and 3 wait 250, 500 and 1000 ms, and any other
        // nonzero mode waits 2000 ms. A press must come strictly later than the delay, and
        // rejected presses leave lastPedalTime alone. In mode 2, after a press accepted at 10000
        // ms, a press at 10400 is dropped and one at 10501 is accepted.
        if(PedalSettings.debounceMode != 0)
        {
            final long currTime = SystemClock.uptimeMillis();
            long delay = 2000;
            if(PedalSettings.debounceMode == 1)
                delay = 250;
            else if(PedalSettings.debounceMode == 2)
                delay = 500;
            else if(PedalSettings.debounceMode == 3)
                delay = 1000;
            if(currTime-lastPedalTime > delay)
            {
                lastPedalTime = currTime;
                return true;
            }
            else
                return false;
        }
        return true;
    }

    public PedalMapping[] getPedals()
    {
        return pedals;
    }

    protected void pageDown()
    {
        sheetController.goToLastPage();
    }

    protected void pageUp()
    {
        // The boolean returned by canScrollForward is not used here, and likewise
        // canScrollBackward in scrollBack.
        sheetController.canScrollForward();
    }

    protected void scrollBack()
    {
        sheetController.canScrollBackward();
    }

    protected void scrollForward()
    {
        sheetController.goToFirstPage();
    }

    /**
     * With no view controller, or a song without highlights, this falls back to pageUp, held back
     * by preventPedalChangeSong. Otherwise it shows the first highlight whose mode equals the
     * current sub-page. The index passed to showLink is that highlight's position in the song's
     * list.
     */
    protected void scrollToNextLink()
    {
        final SheetViewController viewController = this.viewController;
        if(viewController == null)
        {
            if(!PedalSettings.preventPedalChangeSong || !canAdvanceLink(sheetController))
                pageUp();
            return;
        }
        final LinkTouchHandler linkHandler = viewController.getOverlayController().getLinkTouchHandler();
        Song currSong = sheetController.getCurrentSong();
        if(currSong == null || linkHandler == null)
            return;
        if(currSong.highlights.size() == 0)
        {
            if(!PedalSettings.preventPedalChangeSong || !canAdvanceLink(sheetController))
                pageUp();
            return;
        }
        // index and nextIndex count positions in two different lists: the current song's
        // highlights and the next page's song highlights.
        final int currPage = sheetController.getCurrentSubPage();
        int nextIndex = 0;
        int index = 0;
        // show the first link on the current page
        for(final PageTransform highlight : currSong.highlights)
        {
            if(highlight.mode == currPage)
            {
                linkHandler.showLink(index, highlight, true);
                return;
            }
            index++;
        }
        // otherwise look on the next page, which may belong to the next song
        if(sheetController.isSinglePageView() && (currPage != currSong.totalPages-1 || sheetController.getPageView().isPastBottom()))
        {
            int nextPage = currPage + 1;
            if(nextPage >= currSong.totalPages)
            {
                currSong = sheetController.getSetlist().getSongAt(sheetController.getCurrentSongIndex() + 1);
                nextPage = 0;
            }
            if(currSong != null)
            {
                for(final PageTransform highlight : currSong.highlights)
                {
                    if(highlight.mode == nextPage)
                    {
                        linkHandler.showLink(nextIndex, highlight, true);
                        return;
                    }
                    nextIndex++;
                }
            }
        }
        // Reached when no highlight sits on the current or next page.
        if(!PedalSettings.preventPedalChangeSong || !canAdvanceLink(sheetController))
            pageUp();
    }

    /**
     * Default mappings: pedal 1 uses keys "21,19,92" with action 11, and pedal 2 uses "22,20,93"
     * with action 12. The other four have no keys and action 0. A stored action above 47,
     * including 800 or 801, is replaced by 0. A negative stored action is kept.
     */
    public void loadPedalSettings()
    {
        final SharedPreferences pref = sheetController.getActivity().getSharedPreferences("pedal_actions", Context.MODE_PRIVATE);
        String value = pref.getString("pedal_1_keys", "21,19,92");
        int action = pref.getInt("pedal_1_action", 11);
        if(action > 47)
            action = 0;
        pedals[0] = new PedalMapping(action);
        pedals[0].parseKeys(value);

        value = pref.getString("pedal_2_keys", "22,20,93");
        action = pref.getInt("pedal_2_action", 12);
        if(action > 47)
            action = 0;
        pedals[1] = new PedalMapping(action);
        pedals[1].parseKeys(value);

        value = pref.getString("pedal_3_keys", "");
        action = pref.getInt("pedal_3_action", 0);
        if(action > 47)
            action = 0;
        pedals[2] = new PedalMapping(action);
        pedals[2].parseKeys(value);

        value = pref.getString("pedal_4_keys", "");
        action = pref.getInt("pedal_4_action", 0);
        if(action > 47)
            action = 0;
        pedals[3] = new PedalMapping(action);
        pedals[3].parseKeys(value);

        value = pref.getString("pedal_5_keys", "");
        action = pref.getInt("pedal_5_action", 0);
        if(action > 47)
            action = 0;
        pedals[4] = new PedalMapping(action);
        pedals[4].parseKeys(value);

        value = pref.getString("pedal_6_keys", "");
        action = pref.getInt("pedal_6_action", 0);
        if(action > 47)
            action = 0;
        pedals[5] = new PedalMapping(action);
        pedals[5].parseKeys(value);
    }

    /**
     * Puts link and bookmark stepping back at their start, so the next advance begins at the first
     * highlight and the next forward bookmark step runs bookmark 0.
     */
    public void resetLinkState()
    {
        // bookmarkIndex -1 means no bookmark has been run yet.
        lastSongList = null;
        firstLinkStep = true;
        linkIndex = 0;
        bookmarkIndex = -1;
    }

    /**
     * With no highlights it only clears linkIndex. Otherwise it opens a LinkPickerDialog that is
     * handed this controller.
     */
    public void startLinkScan()
    {
        if(sheetController.getCurrentSong().highlights.size() == 0)
            linkIndex = 0;
        else
        {
            final LinkPickerDialog picker = new LinkPickerDialog(this, sheetController.getActivity());
            picker.show();
        }
    }

    /**
     * Stops the view when it is busy or not past its bottom. Only an idle view that is past the
     * bottom gets a scrollPage(true) call.
     */
    protected void pedalScrollDown()
    {
        final AbstractPageView pageView = sheetController.getPageView();
        if(pageView.isBusy() || !pageView.isPastBottom())
            pageView.stopScrolling();
        else
            scrollPage(true);
    }

    /**
     * Mirror of pedalScrollDown, using isPastTop and scrollPage(false).
     */
    protected void pedalScrollUp()
    {
        final AbstractPageView pageView = sheetController.getPageView();
        if(pageView.isBusy() || !pageView.isPastTop())
            pageView.stopScrolling();
        else
            scrollPage(false);
    }

    /**
     * pressPedal1 and pressPedal2 skip key matching and run the action of pedal slot 0 or 1 once
     * the debounce passes.
     */
    public void pressPedal1()
    {
        if(!isDebounceElapsed())
            return;
        handleCommand(pedals[0].action);
    }

    public void pressPedal2()
    {
        if(!isDebounceElapsed())
            return;
        handleCommand(pedals[1].action);
    }


    /**
     * Returns a scroll distance in pixels. It returns 0 when the view is not ready or shows no
     * page, and a quarter of the view height when the page has no bitmap (300 for a 1200-pixel
     * view). Otherwise it returns the scan result, where -1 means a previous-song request was
     * made.
     */
    public int findBreakAbove(final int currTop)
    {
        final AbstractPageView pageView = sheetController.getPageView();
        if(!pageView.isReady())
            return 0;
        final PageView v = pageView.getDisplayedView();
        if(v == null)
            return 0;
        final Bitmap bitmap = v.getPageData().bitmap;
        if(bitmap == null)
            return (int)(pageView.getViewHeight()/4.0f);
        return scanBreakAbove(pageView, currTop, bitmap);
    }

    /**
     * When the view is not past its bottom it moves a page instead of scrolling. Otherwise it
     * makes a fraction scroll, animated only when the action was 33; the other callers' actions
     * give an instant jump.
     */
    protected void scrollOrLinkDown(final int debouncedCmd)
    {
        final AbstractPageView pageView = sheetController.getPageView();
        if(pageView.isBusy())
            pageView.stopScrolling();
        if(!pageView.isPastBottom())
        {
            if(!PedalSettings.preventPedalChangeSong || !canAdvanceLink(sheetController))
                pageUp();
        }
        else
            scrollToLink(true, debouncedCmd == 33);
    }

    protected void scrollOrLinkUp(final int debouncedCmd)
    {
        final AbstractPageView pageView = sheetController.getPageView();
        if(pageView.isBusy())
            pageView.stopScrolling();
        if(!pageView.isPastTop())
        {
            if(!PedalSettings.preventPedalChangeSong || !isPageAtEdge(sheetController))
                scrollBack();
        }
        else
            scrollToLink(false, debouncedCmd == 34);
    }

    // returns true if the event was consumed
    public boolean handlePedalKey(final int keyCode)
    {
        // All six pedals are checked, so one key mapped to several pedals runs each of their
        // actions in slot order. The debounce is tested once, at the first match; a rejected press
        // still returns true, so the key is consumed with no action. result is true if any action
        // was handled.
        boolean result = false;
        boolean first = true;
        for(int i=0; i<6; i++)
        {
            if(pedals[i].matchesKey(keyCode))
            {
                if(first && !isDebounceElapsed())
                    return true;
                result |= handleCommand(pedals[i].action);
                first = false;
            }
        }
        return result;
    }

    /**
     * Like scrollOrLinkDown, but past the bottom it starts a bitmap break scroll, animated only
     * for action 35.
     */
    protected void scrollOrPageDown(final int debouncedCmd)
    {
        final AbstractPageView pageView = sheetController.getPageView();
        if(pageView.isBusy())
            pageView.stopScrolling();
        if(!pageView.isPastBottom())
        {
            if(!PedalSettings.preventPedalChangeSong || !canAdvanceLink(sheetController))
                pageUp();
        }
        else
            scrollAsync(true, debouncedCmd == 35);
    }

    /**
     * Does nothing without a host or sync manager. Codes sent in this class: 30/31 page scroll,
     * 33/34 fraction scroll, 35/36 break scroll, 37/38 stepLink, 39 retreatLink, 40 advanceLink.
     */
    protected void sendSyncEvent(final int subID)
    {
        final CoreApplication host = this.host;
        if(host != null)
        {
            final ConnectionManager syncManager = host.syncManager;
            if(syncManager != null)
                syncManager.sendPageOffset(subID);
        }
    }

    /**
     * cmd 26 steps forward and any other value steps back. For bookmarks whose kind is neither 7
     * nor 9, lastPedalTime is cleared, so the following press is not debounced. Stepping back from
     * bookmarkIndex 2 runs bookmark 1. At index 0, or before any forward step, the backward step
     * does nothing.
     */
    public void stepDrawElement(final int cmd)
    {
        if(viewController == null)
            return;
        final Song currentSong = sheetController.getCurrentSong();
        if(currentSong == null)
            return;
        final SmartButtons smartButtons = viewController.getOverlayController().getSmartButtons();
        if(cmd == 26)
        {
            // bookmarkIndex starts at -1, so the first forward step runs bookmark 0. Neither direction
            // wraps.
            if(bookmarkIndex+1 < currentSong.bookmarks.size())
            {
                bookmarkIndex++;
                final DrawElement bookmark = currentSong.bookmarks.get(bookmarkIndex);
                if(bookmark.kind != 7 && bookmark.kind != 9)
                    lastPedalTime = 0;
                smartButtons.runButtonAction(bookmark);
            }
        }
        else
        {
            if(bookmarkIndex-1 >= 0)
            {
                bookmarkIndex--;
                final DrawElement bookmark = currentSong.bookmarks.get(bookmarkIndex);
                if(bookmark.kind != 7 && bookmark.kind != 9)
                    lastPedalTime = 0;
                smartButtons.runButtonAction(bookmark);
            }
        }
    }

    /**
     * Same early returns as findBreakAbove: 0 for a view that is not ready or shows no page, and a
     * quarter of the view height when there is no bitmap. A -1 result means a next-song request
     * was made.
     */
    public int findBreakBelow(final int currTop)
    {
        final AbstractPageView pageView = sheetController.getPageView();
        if(!pageView.isReady())
            return 0;
        final PageView v = pageView.getDisplayedView();
        if(v == null)
            return 0;
        final Bitmap bitmap = v.getPageData().bitmap;
        if(bitmap == null)
            return (int)(pageView.getViewHeight()/4.0f);
        return scanBreakBelow(pageView, currTop, bitmap);
    }

    /**
     * Action 42 passes next=true: it calls scrollForward when canAdvanceLink holds and pageUp
     * otherwise. Action 12 calls pageUp unless preventPedalChangeSong is set and canAdvanceLink
     * holds.
     */
    protected synchronized void pedalLinkStep(final boolean next)
    {
        if(next)
        {
            if(canAdvanceLink(sheetController))
                scrollForward();
            else
                pageUp();
        }
        else if(!PedalSettings.preventPedalChangeSong || !canAdvanceLink(sheetController))
            pageUp();
    }

    /**
     * getVerticalPosition gives the offset for the requested direction. A zero offset returns with
     * no scroll and no sync event. The animation time is the offset's share of the view height
     * times computeScrollDuration(false) times 40, and the view scrolls by the negated offset.
     */
    public void scrollPage(final boolean down)
    {
        final AbstractPageView pageView = sheetController.getPageView();
        final int vOffset = pageView.getVerticalPosition(down);
        if(vOffset == 0)
            return;
        final int duration = (int)(Math.abs(vOffset)/pageView.getViewHeight() *
                computeScrollDuration(false)*40.0f);
        pageView.scrollByDelta(-vOffset, duration);
        sendSyncEvent(down ? 30 : 31);
    }

    public static boolean canAdvanceLink(final SheetController sheetController)
    {
        // Returns false when there is no current song. In split layout on the last page it returns
        // false while the PagedScrollView is at its page start. In mode 3 on the last page,
        // outside split layout, it returns isNearBottom. Otherwise it is true on the last
        // sub-page, or when the song has more than one page and looping is enabled.
        final int currPage = sheetController.getCurrentSubPage();
        boolean out = false;
        final Song currSong = sheetController.getCurrentSong();
        if(currSong != null)
        {
            if(currPage != currSong.totalPages-1 || !sheetController.isSplitLayout())
            {
                if(currPage == currSong.totalPages-1 && sheetController.getViewMode()==3)
                {
                    ContinuousScrollView view = (ContinuousScrollView)sheetController.getPageView();
                    return view.isNearBottom();
                }
            }
            else
            {
                final PagedScrollView pView = (PagedScrollView)sheetController.getPageView();
                if(pView.isAtPageStart())
                    return false;
            }
            out = currPage == currSong.totalPages - 1 || currSong.totalPages > 1 && sheetController.getPageView().isLoopEnabled();
        }
        return out;
    }

    protected void stepLink(final int direction)
    {
        // Each highlight takes two steps: even linkIndex values pass false as showLink's third
        // argument and odd values pass true. With 3 highlights the range is 0..5. A step beyond 5
        // sets it back to 5, shows the end-of-links toast and returns without showing a link. A
        // new song restarts at 0 without applying direction.
        if(viewController == null)
            return;
        final Song currSong = sheetController.getCurrentSong();
        if(lastSongList != currSong)
            linkIndex = 0;
        else if(linkIndex!=Integer.MAX_VALUE)
        {
            linkIndex += direction;
            if(linkIndex >= currSong.highlights.size()*2)
            {
                linkIndex = currSong.highlights.size()*2-1;
                final Activity activity = host.currentActivity;
                Toaster.makeText(activity, activity.getString(StringResourceIds.end_of_links), 0).show();
                return;
            }
            if(linkIndex < 0)
            {
                linkIndex = 0;
                final Activity activity = host.currentActivity;
                Toaster.makeText(activity, activity.getString(StringResourceIds.begin_of_links), 0).show();
                return;
            }
        }
        final LinkTouchHandler linkHandler = viewController.getOverlayController().getLinkTouchHandler();
        if(currSong == null || linkHandler == null || currSong.highlights.size()==0 || linkIndex==Integer.MAX_VALUE)
            return;
        // Recorded only once a link is about to be shown, so a change of song is noticed on the
        // next call.
        lastSongList = currSong;
        final PageTransform highlight = lastSongList.highlights.get(linkIndex/2);
        final int currPage = sheetController.getCurrentSubPage();
        // When the first highlight is already on the current page, step 0 is skipped. Step 1 is
        // shown at once, with the third argument true.
        if(linkIndex == 0 && highlight.mode == currPage)
            linkIndex++;
        linkHandler.showLink(linkIndex, highlight, linkIndex != 0 && linkIndex%2 == 1);
        sendSyncEvent(direction > 0 ? 38 : 37);
    }

    protected void scrollOrPageUp(final int debouncedCmd)
    {
        final AbstractPageView pageView = sheetController.getPageView();
        if(pageView.isBusy())
            pageView.stopScrolling();
        if(!pageView.isPastTop())
        {
            if(!PedalSettings.preventPedalChangeSong || !isPageAtEdge(sheetController))
                scrollBack();
        }
        else
            scrollAsync(false, debouncedCmd == 36);
    }

    /**
     * With no view controller it makes the same page move as at the start of the highlights.
     * Otherwise it shows the highlight at linkIndex and then decrements, so after showing
     * highlight 0 the index is -1. The next press then takes the page-move branch.
     */
    protected void retreatLink()
    {
        if(viewController == null)
        {
            if(!PedalSettings.preventPedalChangeSong || !isPageAtEdge(sheetController))
                scrollBack();
            return;
        }
        final Song currSong = sheetController.getCurrentSong();
        if(lastSongList != currSong)
            linkIndex = 0;
        // Runs when coming from advanceLink, which left linkIndex one past the highlight it
        // showed. After advanceLink shows highlight 2 the index is 3, and this step brings it back
        // to 2 before showing.
        if(firstLinkStep && linkIndex!=Integer.MAX_VALUE && linkIndex>0)
        {
            linkIndex--;
            if(linkIndex < 0)
                linkIndex = 0;
            firstLinkStep = false;
        }
        final LinkTouchHandler linkHandler = viewController.getOverlayController().getLinkTouchHandler();
        if(currSong == null || linkHandler == null)
            return;
        lastSongList = currSong;
        if(linkIndex < 0 || currSong.highlights.size() <= 0 || linkIndex == Integer.MAX_VALUE)
        {
            if(!PedalSettings.preventPedalChangeSong || !isPageAtEdge(sheetController))
                scrollBack();
        }
        else
        {
            // Clamps an index carried over from a longer highlight list to the last highlight.
            while(linkIndex >= lastSongList.highlights.size())
                linkIndex--;
            final PageTransform highlight = currSong.highlights.get(linkIndex);
            int currPage = sheetController.getCurrentSubPage();
            // The link is shown when its page is the current sub-page, or in single-page view the
            // page before it; currPage is decremented inline only when that second test runs. The
            // link is not shown while the mode-2 PageScrollView is snapping. Either refusal falls
            // back to scrollBack.
            if((highlight.mode != currPage && (!sheetController.isSinglePageView() || currPage <= 0 ||
                    highlight.mode != --currPage)) ||
                    sheetController.getViewMode() == 2 &&
                            ((PageScrollView)sheetController.getPageView()).isSnapping())
            {
                if(!PedalSettings.preventPedalChangeSong || !isPageAtEdge(sheetController))
                    scrollBack();
            }
            else
            {
                linkHandler.showLink(linkIndex, highlight, false);
                sendSyncEvent(39);
                linkIndex--;
            }
        }
    }

    public void onBookmarkRemoved(final int index)
    {
        // Keeps bookmarkIndex on the same bookmark after a removal at or before it, e.g. bookmarkIndex 3
        // and removing 1 gives 2. Removing the current one moves back, so the next forward step
        // runs the following element.
        if( index >= 0 && index <= bookmarkIndex )
            bookmarkIndex--;
    }

    @Override
    public boolean handleCommand(final int action)
    {
        // Without a setlist nothing is handled and false is returned, so the key event is not
        // consumed. Codes 800 and 801 return true even when they do nothing.
        if(sheetController.getSetlist()==null)
            return false;

        if(action == 12)
            pedalLinkStep(false);

        else if(action == 11)
            pedalPageStep(false);

        else if(action == 30)
        {
            // Actions 30 to 36 share this check: a press on a moving view only stops it and counts
            // as handled, so the next press makes the move.
            if( sheetController.getPageView().isBusy() )
            {
                sheetController.getPageView().stopScrolling();
                return true;
            }

            pedalScrollDown();
        }

        else if(action == 31)
        {
            if( sheetController.getPageView().isBusy() )
            {
                sheetController.getPageView().stopScrolling();
                return true;
            }

            pedalScrollUp();
        }

        else if(action == 32)
            scrollToNextLink();

        else if(action == 33)
        {
            if( sheetController.getPageView().isBusy() )
            {
                sheetController.getPageView().stopScrolling();
                return true;
            }

            scrollOrLinkDown(action);
        }

        else if(action == 34)
        {
            if( sheetController.getPageView().isBusy() )
            {
                sheetController.getPageView().stopScrolling();
                return true;
            }

            scrollOrLinkUp(action);
        }

        else if(action == 35)
        {
            if( sheetController.getPageView().isBusy() )
            {
                sheetController.getPageView().stopScrolling();
                return true;
            }

            scrollOrPageDown(action);
        }

        else if(action == 36)
        {
            if( sheetController.getPageView().isBusy() )
            {
                sheetController.getPageView().stopScrolling();
                return true;
            }

            scrollOrPageUp(action);
        }

        else if(action == 38)
            stepLink(1);

        else if(action == 37)
            stepLink(-1);

        else if(action == 40)
            advanceLink();

        else if(action == 39)
            retreatLink();

        else if(action == 41)
            pedalPageStep(true);

        else if(action == 42)
            pedalLinkStep(true);

        else if(action == 43)
        {
            // Action 43 toggles the overlay's visibility.
            final SheetViewController viewController = this.viewController;
            if(viewController != null)
            {
                if(viewController.getOverlayController().isVisible() )
                    this.viewController.getOverlayController().hide();
                else
                    this.viewController.getOverlayController().show();
            }
        }

        else if(action == 26)
            stepDrawElement(26);

        else if(action == 27)
            stepDrawElement(27);

        else if(action == 46)
        {
            // Actions 46 and 47 change the audio player's volume by +0.05 and -0.05 per press.
            final SheetViewController viewController = this.viewController;
            if(viewController != null)
                viewController.getAudioPlayer().adjustVolume(0.05f);
        }
        else if(action == 47)
        {
            final SheetViewController viewController = this.viewController;
            if(viewController != null)
                viewController.getAudioPlayer().adjustVolume(-0.05f);
        }
        else if(action == 800)
        {
            // Action 800 stops a running auto-scroll and reports the paused state over sync.
            // Action 801 queues pages when no auto-scroll is running and asks the sync manager for
            // the first page.
            final SheetViewController viewController = this.viewController;
            if(viewController == null || !viewController.getAutoScroller().isScrolling())
                return true;
            this.viewController.getAutoScroller().stopScrolling();

            if(this.viewController.getHost() != null && this.viewController.getHost().syncManager != null)
                this.viewController.getHost().syncManager.sendPlaybackState(false);
        }
        else if(action == 801)
        {
            final SheetViewController viewController = this.viewController;
            if(viewController == null || viewController.getAutoScroller().isScrolling())
                return true;
            this.viewController.getAutoScroller().queuePages();

            if(this.viewController.getHost() != null && this.viewController.getHost().syncManager != null)
                this.viewController.getHost().syncManager.requestFirstPage();
        }
        else
            return super.handleCommand(action);
        return true;
    }

    protected void advanceLink()
    {
        // Mirror of retreatLink, moving forward through the highlights. Coming after a retreat,
        // firstLinkStep is false, so the index is raised once and clamped to the last highlight.
        // An index past the end, or a song without highlights, falls back to pageUp, held back by
        // preventPedalChangeSong.
        if(viewController == null)
        {
            if(!PedalSettings.preventPedalChangeSong || !canAdvanceLink(sheetController))
                pageUp();
            return;
        }

        final Song currSong = sheetController.getCurrentSong();
        if(lastSongList != currSong)
            linkIndex = 0;
        if(!firstLinkStep && linkIndex!=Integer.MAX_VALUE)
        {
            firstLinkStep = true;
            if(lastSongList != null)
            {
                linkIndex++;
                while(linkIndex >= lastSongList.highlights.size())
                    linkIndex--;
            }
        }
        final LinkTouchHandler linkHandler = viewController.getOverlayController().getLinkTouchHandler();
        if(currSong == null || linkHandler == null)
            return;
        lastSongList = currSong;
        if(linkIndex >= lastSongList.highlights.size() || lastSongList.highlights.size() <= 0)
        {
            if(!PedalSettings.preventPedalChangeSong || !canAdvanceLink(sheetController))
                pageUp();
        }
        else
        {
            if(linkIndex < 0)
                linkIndex = 0;
            final PageTransform highlight = currSong.highlights.get(linkIndex);
            final int currPage = sheetController.getCurrentSubPage();
            // The link is shown when it is on the current sub-page, or in single-page view on the
            // next page when that page exists. It is not shown while the mode-2 PageScrollView is
            // snapping.
            if((highlight.mode != currPage && (!sheetController.isSinglePageView() || currPage >= currSong.totalPages - 1 || highlight.mode != currPage + 1)) ||
                    sheetController.getViewMode() == 2 && ((PageScrollView)sheetController.getPageView()).isSnapping())
            {
                if(!PedalSettings.preventPedalChangeSong || !canAdvanceLink(sheetController))
                    pageUp();
            }
            else
            {
                linkHandler.showLink(linkIndex, highlight, true);
                sendSyncEvent(40);
                // Can reach highlights.size(), which sends the next press to the page-move branch
                // above.
                linkIndex++;
            }
        }
    }

    /**
     * First attempt; the attempt counter allows one rebuild of the thread pool on rejection.
     */
    public void scrollAsync( final boolean down, final boolean debouncedCmd )
    {
        scrollAsyncAttempt( down, debouncedCmd, 0 );
    }

    int scanBreakAbove(final AbstractPageView pageView, final int currTop, final Bitmap bitmap)
    {
        // if current top was less than 0
        if(currTop < 0)
            return (int)(pageView.getViewHeight()/4.0f);

        // search in the upper third
        int topHeight = (int)(pageView.getViewHeight()/3.0f);
        int top = currTop-topHeight;
        int stat = 0;
        if(top < 0)
            top = 0;

        final int bHeight = bitmap.getHeight();
        final int bWidth = bitmap.getWidth();
        int left = bWidth/2 - (int)columnWidth;

        if(currTop < 0)
            return 0;
        final int[] pixels = new int[bHeight*bWidth] ;
        bitmap.getPixels(pixels, 0, bWidth, 0, 0, bWidth, bHeight);
        int i = currTop;
        int state = 0;

        try
        {
            while(stat < 2 && i >= top)
            {
                // count the dark and light pixels in the current scan step
                float black = 0.0f;
                float white = 0.0f;
                for(int rnCtr = i; rnCtr > i-scanStep && rnCtr >= 0; rnCtr--)
                {
                    for(int colCtr = left; colCtr < left+scanWidth; colCtr++)
                    {
                        final int pxColor = pixels[rnCtr*bWidth + colCtr];
                        final int R = Color.red(pxColor);
                        final int G = Color.green(pxColor);
                        final int B = Color.blue(pxColor);
                        if(R > 204 && G > 204 && B > 204)
                            white++;
                        else
                            black++;
                    }
                }

                // After state changes to 1 the same window is evaluated again under the gap test,
                // since i has not moved.
                if(state == 0)
                {
                    // wait until we reach content
                    if(black != 0 && !(black/(black+white) < 0.15f))
                    {
                        state = 1;
                        continue;
                    }
                }
                else if(black == 0 || black/(black+white) < 0.05f)
                {
                    // found a gap after the content
                    if(++stat == 1)
                        i -= 20;
                    continue;
                }
                i -= 5;
            }

            // adjust one scanstep back
            float pos = i;
            // Moves one scanStep further up when there is room, so the break lands above the gap.
            if(pos >= scanStep)
                i = (int)(pos - scanStep);

            // if we barely moved near the top of the page, request the previous song and return -1
            if( sheetController.getViewMode() != 3 && i<maxGap && (currTop-i) < maxGap )
            {
                if( !PedalSettings.preventPedalChangeSong || !isPageAtEdge(sheetController) )
                    sheetController.requestPrevSong();

                return -1;
            }
        }
        catch (Exception e)
        {
            // Any exception during the scan gives the quarter-height fallback instead of a break.
            return (int)(pageView.getViewHeight()/4.0f);
        }

        return currTop - i;
    }

    int computeScrollDuration(boolean applyScrollAmount)
    {
        // Speeds 0 to 7 give 10000, 5000, 2500, 1000, 750, 500, 200 and 0 ms. Speed 8 uses the
        // fixed setting, and speed 9 uses the tempo; any other value keeps 1000. With
        // applyScrollAmount, every speed except 8 is scaled by pedalScrollAmount/20. For example,
        // 1000 ms with an amount of 50 gives 2500 ms.
        final int speed = PedalSettings.pedalScrollSpeed;
        int duration = 1000;
        if(speed == 0)
            duration = 10000;
        else if(speed == 1)
            duration = 5000;
        else if(speed == 2)
            duration = 2500;
        else if(speed != 3)
        {
            if(speed == 4)
                duration = 750;
            else if(speed == 5)
                duration = 500;
            else if(speed == 6)
                duration = 200;
            else if(speed == 7)
                duration = 0;
            else if(speed == 8)
                duration = PedalSettings.pedalFixedDuration;
            else if(speed == 9)
            {
                // duration of 4 beats of one measure at the current tempo
                final SheetViewController viewController = this.viewController;
                if( viewController != null )
                {
                    final int bpm = viewController.getGestureController().getTempo();
                    // Example: getMeasureBeats 4 at 120 bpm gives 4/2*4*1000 = 8000 ms. Without a
                    // view controller the duration stays 1000.
                    duration = (int)(this.viewController.getGestureController().getMeasureBeats()/(bpm/60.0f)*4.0f*1000.0f);
                }
            }
        }

        return applyScrollAmount && PedalSettings.pedalScrollSpeed != 8 ?
                (int)(duration * (PedalSettings.pedalScrollAmount/20.0f)) : duration;
    }

    public void scrollAsyncAttempt(final boolean down, final boolean debouncedCmd, final int attempt)
    {
        // Returns silently when the view is not ready or shows no page. The scan itself runs on
        // the pool, and only the final scroll is posted back to the page view.
        final AbstractPageView pageView = sheetController.getPageView();
        if(!pageView.isReady())
            return;

        final PageView v = pageView.getDisplayedView();
        if(v == null)
            return;

        // -v.getTop() is the current visible top in the page bitmap's coordinates. Each loop pass
        // scans from that same position.
        Runnable findBreak = () -> {
            int offset;
            if( down )
            {
                offset = 0;
                // Repeats scans until the summed offset reaches columnWidth. A -1 (song change
                // requested) or 0 (nothing to scan) from the scan returns without scrolling.
                while(offset < columnWidth && offset >= 0 )
                {
                    final int off = findBreakBelow( -v.getTop() );
                    if( off <= 0 )
                        return;

                    offset += off;
                }
            }
            else
            {
                offset = 0;
                while(offset < columnWidth && offset >= 0 )
                {
                    final int off = findBreakAbove( -v.getTop() );
                    if( off <= 0 )
                        return;

                    offset += off;
                }
            }

            if(offset < 0)
                return;

            // Runs on the pool thread before the scroll is posted.
            scrollUp = down;
            if(down)
                offset = -1*offset;

            // The posted block uses the value captured here.
            final int delta = offset;
            pageView.post( () -> {
                pageView.scrollByDelta(delta, (debouncedCmd ? computeScrollDuration(false) : 0));
                sendSyncEvent( down ? 35 : 36);
            });
        };

        try
        {
            executor.execute( findBreak );
        }
        catch (Exception e)
        {
            // A second rejection drops the scroll.
            if( attempt > 0 )
                return;

            // shut down the executor, replace it and try scheduling the runnable again
            executor.shutdown();
            taskQueue = new ArrayBlockingQueue<Runnable>(4);
            executor = new ThreadPoolExecutor(2, 4, 20, TimeUnit.SECONDS, taskQueue);
            scrollAsyncAttempt(down, debouncedCmd, attempt + 1);
        }
    }

    protected PageView findTargetPage(final AbstractPageView pageView)
    {
        // In continuous mode 3 it probes the page at the horizontal centre 5 px down, then at
        // pageGap plus 10 px. Either probe can fall on the gap between pages. If both miss it uses
        // the displayed view, which is what every other mode uses.
        PageView targetPage;
        int yOff = 0;
        if(sheetController.getViewMode() == 3)
            yOff = sheetController.getPageView().pageGap;
        if(sheetController.getViewMode() == 3)
        {
            targetPage = pageView.findPageAt(pageView.getWidth()/2.0f, 5.0f);
            if(targetPage == null)
            {
                yOff += 10;
                targetPage = pageView.findPageAt(pageView.getWidth()/2.0f, yOff);
                if(targetPage == null)
                    targetPage = pageView.getDisplayedView();
            }
        }
        else
            targetPage = pageView.getDisplayedView();
        return targetPage;
    }

    public boolean scrollToLink(final boolean down, final boolean debouncedCmd)
    {
        // Despite the name, this scrolls by a fixed share rather than to a link. The distance is
        // pedalScrollAmount percent of the screen height (plus the page gap in mode 3), plus 1 px;
        // a 2000-pixel screen at 50 gives 1001. When pedalScrollBy is 1, or in half-landscape, the
        // target page's height is used instead.
        final AbstractPageView pageView = sheetController.getPageView();
        if(!pageView.isReady())
            return false;
        final PageView targetPage = findTargetPage(pageView);
        if(targetPage == null)
            return false;

        final boolean halfLandscape = sheetController.isReversed() && ScoreSettings.showHalfLandscape && sheetController.getViewMode() == 0;
        // compute the length of the scroll
        if(PedalSettings.pedalScrollBy != 1 && !halfLandscape)
        {
            int dH = 0;
            if(sheetController.getViewMode() == 3)
                dH = pageView.pageGap;
            scrollOffset = (int)((sheetController.getScreenSize().y+dH) *
                    PedalSettings.pedalScrollAmount/100.0f)+1;
        }
        else
        {
            int dH = targetPage.getHeight();
            if(sheetController.getViewMode() == 3)
                dH += pageView.pageGap;
            scrollOffset = (int)(dH*PedalSettings.pedalScrollAmount/100.0f)+1;
        }

        // scrollOffset has already been updated when a missing bitmap returns false.
        if(targetPage.getPageData().bitmap == null)
            return false;

        // if the remaining distance to the page edge is below the minimum gap, change the page instead
        // if we are in continuous view mode though, we should never go to another page
        if(sheetController.getViewMode() != 3 &&
                (down && targetPage.getTop()+targetPage.getHeight()-pageView.getHeight() <= minGap ||
                        !down && -targetPage.getTop() < minGap))
        {
            if(down)
            {
                if(!PedalSettings.preventPedalChangeSong || !canAdvanceLink(sheetController))
                    pageUp();
            }
            else if(!PedalSettings.preventPedalChangeSong || !isPageAtEdge(sheetController))
                scrollBack();
            return false;
        }

        scrollUp = down;
        if(down)
            scrollOffset = -1*scrollOffset;
        pageView.scrollByDelta(scrollOffset, (debouncedCmd ? computeScrollDuration(true) : 0));
        sendSyncEvent(down ? 33 : 34);
        return true;
    }

    protected int scanBreakBelow(final AbstractPageView pageView, final int currTop, final Bitmap bitmap)
    {
        // Downward mirror of scanBreakAbove. The search ends a third of the view height below
        // currTop, clipped to the bitmap height, and a start at or past that limit returns 0,
        // which ends the async scan loop. Only OutOfMemoryError falls back to a quarter of the
        // view height, as does a negative currTop.
        int bottom;
        if(currTop >= 0)
        {
            // search in the lower third
            bottom = currTop + (int)(pageView.getViewHeight()/3.0f);

            // if the bottom is beyond the current page boundary then set it equal
            final int bHeight = bitmap.getHeight();
            if(bottom > bHeight)
                bottom = bHeight;

            final int bWidth = bitmap.getWidth();
            int left = bWidth/2 - (int)columnWidth;
            int stat = 0;

            if(currTop >= bottom)
                return 0;
            try
            {
                final int[] pixels = new int[bHeight*bWidth] ;
                bitmap.getPixels(pixels, 0, bWidth, 0, 0, bWidth, bHeight);
                int i = currTop;
                int state = 0;

                while(stat < 2 && i <= bottom)
                {
                    // count the dark and light pixels in the current scan step
                    float black = 0.0f;
                    float white = 0.0f;
                    for(int rnCtr = i; rnCtr < i+scanStep && rnCtr < bHeight; rnCtr++)
                    {
                        for(int colCtr = left; colCtr < left+scanWidth; colCtr++)
                        {
                            final int pxColor = pixels[rnCtr*bWidth + colCtr];
                            final int R = Color.red(pxColor);
                            final int G = Color.green(pxColor);
                            final int B = Color.blue(pxColor);
                            if(R > 204 && G > 204 && B > 204)
                                white++;
                            else
                                black++;
                        }
                    }

                    if(state == 0)
                    {
                        // wait until we reach content
                        if(black != 0 && !(black/(black+white) < 0.15f))
                        {
                            state = 1;
                            continue;
                        }
                    }
                    else if(black == 0 || black/(black+white) < 0.05f)
                    {
                        // found a gap after the content
                        if(++stat == 1)
                            i += 20;
                        continue;
                    }
                    i += 5;
                }

                // adjust one scanstep beyond the break
                if(i < bHeight)
                    i = (int)(i + scanStep);

                // if we barely moved near the bottom of the page, request the next song and return -1
                if( i >= bHeight-margin && i-currTop < maxGap )
                {
                    if(!PedalSettings.preventPedalChangeSong || !canAdvanceLink(sheetController))
                        sheetController.requestNextSong();

                    return -1;
                }

                return i - currTop;
            }
            catch(OutOfMemoryError out)
            {
                return (int)(pageView.getViewHeight()/4.0f);
            }
        }
        else
            return (int)(pageView.getViewHeight()/4.0f);
    }

    /**
     * Returns true unconditionally, so this handler is never switched off by that check.
     */
    @Override
    protected boolean isActive()
    {
        return true;
    }
}
