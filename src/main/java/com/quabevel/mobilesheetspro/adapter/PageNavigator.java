/*
 * Turns page-forward and page-back requests into pageController moves. At the last page of a song
 * (advance) or its first page (retreat), it decides whether to wrap around the setlist in repeat
 * mode, leave the song change to the reader's fallback, refuse because an overlay link is active,
 * or show a boundary message. Both methods return true when they moved. After an ordinary move
 * they call onForwardMove or onBackwardMove with the page from before the move. The wrap paths
 * return before those hooks, after stopping both scrollers and setting resetRequested.
 */
package com.quabevel.mobilesheetspro.adapter;

import android.content.Context;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;

public abstract class PageNavigator extends AbstractPageView {

	/**
	 * A sub page at or beyond totalPages - endThreshold counts as the song's end. With 4 pages and
	 * 1, sub pages 0 to 2 move freely and sub page 3 triggers the end checks.
	 */
	int endThreshold = 1;
	/**
	 * Repeat wrapping needs the setlist's totalLength to exceed this; with 1, a one-page setlist
	 * never wraps.
	 */
	protected int pageThreshold = 1;

	public PageNavigator(Context context) {
		super(context);
	}

	@Override
	public boolean hasNextPage() {
		int current = pageController.getCurrentPage();
		// True when at least one page follows the current one, e.g. with 5 pages, current 3
		// gives 4 < 5 (true), current 4 gives false.
		return current+1 < pageController.getPageCount();
	}

	@Override
	public boolean hasPreviousPage() {
		int current = pageController.getCurrentPage();
		return current > 0;
	}

	public boolean advancePages(int pages)
	{
		int subPage = pageController.getCurrentSubPage();
		int currentPage = pageController.getCurrentPage();
		Song currentSong = pageController.getCurrentSong();

		if(currentSong == null)
		    return false;

		// Before the song's end the move is unconditional, even by several pages.
		if(subPage < currentSong.totalPages - endThreshold) {
            pageController.moveToPage(currentPage+pages);
        }
        else {
            // At the song's end with no next song flagged, the case depends on the repeat and
            // auto-load settings.
            if (!pageController.hasNextSongFlag()) {
                if (ScoreSettings.repeatMode
                        && pageController.getSetlist().totalLength > pageThreshold) {
                    // Both scrollers are stopped so an in-flight scroll or fling does not carry
                    // past the jump to page 0.
                    pageController.onSongBoundary();
                    scroller.forceFinished(true);
                    flingScroller.forceFinished(true);
                    pageController.goToPage(0, true);

                    // resetRequested is set only for songs of two pages or fewer, and cleared
                    // otherwise.
                    if (currentSong.totalPages <= 2) {
                        resetRequested = true;
                    }
                    else
                        resetRequested = false;
                    return true;
                }
                else if (!ScoreSettings.repeatMode && LibrarySettings.autoLoadNextSong &&
                        readerController != null && readerController.allowNextSongFallback()) {
                    // This returns false without moving, leaving the fallback decision to
                    // readerController.
                    return false;
                }
                else {
                    showEndMessage();
                    return false;
                }
            } else {
                // A next song exists, but an active overlay link blocks crossing into it; a toast
                // is shown instead.
                if (readerController != null && readerController.getOverlayController().hasActiveLink()) {
                    AppUtils.showLongToast(getContext(), getContext().getString(StringResourceIds.end_of_song_link));
                    return false;
                }
                else
                    pageController.moveToPage(currentPage + pages);

            }
        }

		// The hook gets the page from before the move and the step count.
		onForwardMove(currentPage, pages);

		return true;
	}

	public boolean retreatPages(int pages)
	{
		int subPage = pageController.getCurrentSubPage();
		int currentPage = pageController.getCurrentPage();
		Song currentSong = pageController.getCurrentSong();

        if(currentSong == null)
            return false;

		// Only sub page 0 needs the boundary checks; any later sub page simply moves back.
		if(subPage == 0) {
			if(!pageController.hasPreviousSong()) {
				if (ScoreSettings.repeatMode && pageController.getSetlist().totalLength > pageThreshold) {
                    pageController.onSongBoundary();
                    scroller.forceFinished(true);
                    flingScroller.forceFinished(true);
					// The wrap goes to the setlist's last page; for example, a totalLength of 12
					// goes to page 11.
					pageController.goToPage(pageController.getSetlist().totalLength - 1, true);
                    if (currentSong.totalPages <= 2) {
                        resetRequested = true;
                    }
                    else
                        resetRequested = false;
                    return true;
				}
				else if (!ScoreSettings.repeatMode && LibrarySettings.autoLoadNextSong &&
                        readerController != null && readerController.allowPrevSongFallback()) {
                    // This returns false without moving when the reader allows a previous-song
                    // fallback.
                    return false;
                }
				else {
                    showStartMessage();
                    return false;
                }
			}
			else
            {
                // A previous song exists, but an active overlay link blocks the move; a toast is
                // shown instead.
                if (readerController != null && readerController.getOverlayController().hasActiveLink()) {
                    AppUtils.showLongToast(getContext(), getContext().getString(StringResourceIds.start_of_song_link));
                    return false;
                }
                else
                    pageController.moveToPage(currentPage - pages);
            }
        }
		else {
            pageController.moveToPage(currentPage - pages);
        }
		onBackwardMove(currentPage, pages);

		return true;
	}

	protected abstract void onForwardMove(int currentPage, int pages);
	protected abstract void onBackwardMove(int currentPage, int pages);
}
