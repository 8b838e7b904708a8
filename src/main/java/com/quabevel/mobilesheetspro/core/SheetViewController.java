/*
 * Runs the score reader on top of SheetController. It builds the reader's helper panels (overlay,
 * setlist window, metronome, link panel, smart buttons, bookmarks, orientation, seek bar, media
 * player and auto scroller) and picks one of several page view types for each orientation from the
 * "display_settings" preferences. Navigation overrides first close an open notes popup and report
 * no movement. During a sync session, a client only forwards requests to the group, while the host
 * moves locally and broadcasts page-turn units. The load paths (loadSong, insertSong) first
 * reconcile the sync flag with the page-turn view (mode 9), then call the base class, and the host
 * then announces the new position. loadPage then refreshes the panels, audio and notes for the
 * newly shown song.
 */
package com.quabevel.mobilesheetspro.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManager;

import com.quabevel.mobilesheetspro.adapter.AbstractPageView;
import com.quabevel.mobilesheetspro.adapter.ContinuousScrollView;
import com.quabevel.mobilesheetspro.adapter.PageAdapter;
import com.quabevel.mobilesheetspro.adapter.PageScrollView;
import com.quabevel.mobilesheetspro.adapter.PageTurnView;
import com.quabevel.mobilesheetspro.adapter.TwoPageView;
import com.quabevel.mobilesheetspro.adapter.PagedScrollView;
import com.quabevel.mobilesheetspro.bookmarks.BookmarkController;
import com.quabevel.mobilesheetspro.bookmarks.LinkPanel;
import com.quabevel.mobilesheetspro.bookmarks.MetronomeController;
import com.quabevel.mobilesheetspro.bookmarks.OrientationController;
import com.quabevel.mobilesheetspro.bookmarks.PageSeekController;
import com.quabevel.mobilesheetspro.bookmarks.ReaderOverlay;
import com.quabevel.mobilesheetspro.bookmarks.SetlistWindow;
import com.quabevel.mobilesheetspro.bookmarks.SmartButtonsWindow;
import com.quabevel.mobilesheetspro.chordpro.TextPageLoader;
import com.quabevel.mobilesheetspro.common.PdfRenderLibrary;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.DrawElement;
import com.quabevel.mobilesheetspro.database.ListFilter;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.SetlistSongEntry;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.dialogs.NotesPopupDialog;
import com.quabevel.mobilesheetspro.render.PageState;
import com.quabevel.mobilesheetspro.settings.AudioSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.ViewUtils;
import com.quabevel.mobilesheetspro.ui.annotations.AnnotationsActivity;
import com.quabevel.mobilesheetspro.ui.audio.MediaPlayerPanel;
import com.quabevel.mobilesheetspro.ui.views.PageView;

import java.util.ArrayList;

public class SheetViewController extends SheetController {
    /**
     * These helper fields are all created together in initViews and stay null until it runs; many
     * methods below dereference them without a null check, so they must not be called before
     * initViews.
     */
    ReaderOverlay overlayController = null;
    SetlistWindow scrollController = null;
    MetronomeController gestureController = null;
    LinkPanel pageLoader = null;
    SmartButtonsWindow annotationController = null;
    BookmarkController sliderController = null;
    OrientationController orientationController = null;
    PageSeekController statusController = null;
    MediaPlayerPanel audioPlayer = null;
    AutoScroller autoScroller = null;
    /**
     * Set by requestAudioResync and consumed once in loadPage, which starts audio playback and
     * then clears it.
     */
    boolean pendingAudioSync = false;
    /**
     * Used when we want to keep the overlay state when setting up a new song
     * */
    boolean restoreOverlay = true;
    /**
     * Only consulted in sync page-turn mode 2, where it records whether the last single-page step
     * went forward. canScrollForward and canScrollBackward use it to alternate between a one-page
     * unit sent to the group and a full local turn, and goToPage resets it to true.
     */
    boolean pageTurnForward = true;

    // temporary page saving state when deferring to the setlist
    int savedPageIndex = 0;
    int savedScrollPos = 0;
    /**
     * openPage fills this field with the setlist it leaves, together with the sheet index and sub
     * page above; applyDeferredPage reloads that position and clears all three. While it is
     * non-null, getCurrentPages returns the setlist's own songs.
     */
    Setlist deferredPage;

    /**
     * The two Type fields hold the view mode in effect for each orientation, which a song's layout
     * settings may override. The two Setting fields hold the user's stored choice. All four are
     * kept within 0..3 by the paths that assign them from settings.
     */
    int portraitAdapterType = 0;
    int landscapeAdapterType = 0;
    int portraitAdapterSetting = 0;
    int landscapeAdapterSetting = 0;
    /**
     * Read from the TwoPageTurnMode preference in showEmptyView, written by setPageTurnMode
     * outside sync, and applied whenever applyAdapterType builds a TwoPageView.
     */
    int twoPageTurnMode;

    /**
     * Turned on by setSyncMode, which also switches to view mode 9 (PageTurnView). loadSong and
     * insertSong turn it off again when the sync manager is missing or the group is neither active
     * nor busy.
     */
    boolean syncActive = false;
    /**
     * These two values are passed to PageTurnView.configure each time applyAdapterType builds the
     * mode 9 view.
     */
    boolean syncSeparate = false;
    int syncPageOffset = 0;

    /**
     * The notes popup currently shown, or null. Both dismissPageDialog and the popup's own dismiss
     * listener set it back to null.
     */
    NotesPopupDialog pageDialog;
    /**
     * Set by requestRedraw; loadPage clears it and schedules applyPendingRefresh for after the
     * page view's next layout.
     */
    boolean pendingRedraw;

    /**
     * The score shows in place of the library from prepareSongDisplay until the return to the
     * library.
     */
    boolean songViewActive = false;

    public boolean isShowing() {
        return songViewActive;
    }

    public void setSongViewActive(boolean active) {
        songViewActive = active;
    }

    public android.os.Handler getHandler() {
        return handler.getHandler();
    }

    /**
     * Before another song or setlist opens, the notes dialog of the last page closes.
     */
    public void prepareForLoad() {
        dismissPageDialog();
    }

    /**
     * The metronome and the auto-scroll stop.
     */
    public void stopTimers() {
        // The null checks let this run before initViews has created the metronome and auto
        // scroller.
        if ( gestureController != null )
            gestureController.stop();
        if ( autoScroller != null )
            autoScroller.stopScrolling();
    }

    public SheetViewController(CoreApplication host) {
        super(host, host.currentActivity);
        // pendingRefresh and syncHost are inherited flags. syncHost gates the host broadcasts in
        // canScrollForward, canScrollBackward and goToPage.
        pendingRefresh = true;
        syncHost = true;
    }

    @Override
    public int getBottomPadding() {
        // The bottom padding is the overlay's page slider index, so the overlay must already exist
        // when layout asks for it.
        return overlayController.getPageSliderIndex();
    }

    @Override
    public boolean allowNextSongFallback() {
        // An open notes popup consumes the gesture: it is closed and no fallback song is loaded.
        if ( dismissPageDialog() )
            return false;

        // A sync client may not change songs on its own; only the host or a non-synced reader
        // loads a neighbour.
        if ( syncActive && !host.syncManager.isHosting() )
            return false;

        Setlist songList = getSetlist();
        if ( songList != null ) {
            // if we are showing a playlist, then load the next song
            if ( songList.id < 0 && contextRef.get() instanceof MainActivity) {
                final MainActivity mainActivity = (MainActivity)contextRef.get();
                final Song song = mainActivity.mainController.getNextSong(getCurrentSong(), true);
                if ( song != null ) {
                    // open the activity and add the song
                    pageView.post(() -> {
                        // disable the overlay so that the transition isn't as abrupt
                        mainActivity.mainController.selectSong(song);
                        // Clearing the flag keeps releaseAnnotations from hiding the bars during
                        // this one load; releaseAnnotations sets it back to true afterwards.
                        restoreOverlay = false;
                        insertSong(song, 0);
                    });

                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean allowPrevSongFallback() {
        // Mirrors allowNextSongFallback, but takes the previous song of the navigation list.
        if ( dismissPageDialog() )
            return false;
        if ( syncActive && !host.syncManager.isHosting() )
            return false;

        Setlist songList = getSetlist();
        if ( songList != null ) {
            // if we are showing a playlist, we'll try to load the previous song
            if( songList.id < 0 && contextRef.get() instanceof MainActivity) {
                final MainActivity mainActivity = (MainActivity)contextRef.get();
                final Song song = mainActivity.mainController.getPreviousSong(getCurrentSong(), true);
                if ( song != null ) {
                    // open the activity and add the song
                    pageView.post(() -> {
                        // disable the overlay so that the transition isn't as abrupt
                        mainActivity.mainController.selectSong(song);
                        restoreOverlay = false;
                        insertSong(song, 0);
                    });

                    return true;
                }
            }
        }

        return false;
    }

    public boolean dismissPageDialog() {
        // Returning true tells navigation callers to swallow their action. Clearing the field here
        // as well as in the dismiss listener means a second call returns false.
        if ( pageDialog != null ) {
            pageDialog.dismissNotes();
            pageDialog = null;
            return true;
        }

        return false;
    }

    /**
     * Only asks the orientation controller to restore the orientation; no other state is changed.
     */
    public void clearIndexState() {
        // restore the orientation
        orientationController.restoreOrientation();
    }

    /**
     * A stored setlist (id >= 0) saves the song index and sub page in its setlist record. A
     * playlist (negative id) saves the sub page as the current song's last page. Without a song
     * book nothing is saved, and any exception is swallowed, so a failed save never interrupts
     * reading.
     */
    public void saveReadingPosition() {
        Setlist list = getSongBook();
        if ( list == null )
            return;

        try {
            if ( list.id >= 0 ) {
                // update the list
                host.database.saveSetlistPosition(list, getCurrentSongIndex(),
                        getCurrentSubPage());
            } else {
                // update the song itself
                host.database.updateSongLastPage(getCurrentSong(), getCurrentSubPage());
            }
        } catch (Exception ex){
            // we should inform the user in the future
        }
    }

    public AutoScroller getAutoScroller() {
        return autoScroller;
    }

    public BookmarkController getSliderController() {
        return sliderController;
    }

    public int getLandscapeAdapterSetting() {
        return landscapeAdapterSetting;
    }

    public int getPortraitAdapterSetting() {
        return portraitAdapterSetting;
    }

    public LinkPanel getPageLoader() {
        return pageLoader;
    }

    public MediaPlayerPanel getAudioPlayer() {
        return audioPlayer;
    }

    public MetronomeController getGestureController() {
        return gestureController;
    }

    public OrientationController getIndexController() {
        return orientationController;
    }

    public ReaderOverlay getOverlayController() {
        return overlayController;
    }

    public PageSeekController getStatusController() {
        return statusController;
    }

    public SetlistWindow getScrollController() {
        return scrollController;
    }

    public SmartButtonsWindow getAnnotationController() {
        return annotationController;
    }

    /**
     * Tap action 17 opens the tapped page in the annotation editor, as the overlay's annotate
     * button opens the current one.
     */
    public PageActionHandler getPageActionHandler() {
        // Each call builds a new handler. The lambda ignores position and passes song.index and
        // pageNo as extras to AnnotationsActivity, started from the current activity.
        return (song, position, pageNo) -> getActivity().startActivity(new Intent(getActivity(), AnnotationsActivity.class)
                .putExtra(AnnotationsActivity.EXTRA_SONG_ID, song.index).putExtra(AnnotationsActivity.EXTRA_PAGE, pageNo));
    }

    /**
     * While a deferred page is pending, the setlist's own songs are returned. From MainActivity
     * with a navigation list, a setlist holding exactly one song is replaced by that navigation
     * list. Any exception in that branch, including one from a null setlist, falls through to the
     * last return, which gives null when there is no setlist.
     */
    public ArrayList<Song> getCurrentPages() {
        SongList songList = getSetlist();
        if ( deferredPage != null ) {
            return songList != null ? songList.songs : null;
        }

        // first, check the playlist and return that if we only have one song
        if ( contextRef.get() instanceof  MainActivity ) {
            try {
                MainActivity mainActivity = (MainActivity) contextRef.get();
                if ( mainActivity.mainController.getNavigationList() != null ) {
                    if ( songList.songs.size() == 1 && mainActivity.mainController.getNavigationList() != null) {
                        return mainActivity.mainController.getNavigationList();
                    }

                    return songList.songs;
                }
            } catch (Exception e) {
            }
        }

        return songList != null ? songList.songs : null;
    }

    @Override
    public boolean gotoNextContentPage() {
        // As with every navigation override here, an open notes popup is closed instead of moving.
        if ( dismissPageDialog() )
            return false;

        return super.gotoNextContentPage();
    }

    @Override
    public boolean canScrollForward() {
        // Returns true when the view moved, or when a mode 2 single-page unit was sent in its
        // place. The order is: close the popup; as a sync client only request the next page; in
        // mode 2 alternate single-page units; then scroll locally and, as host, broadcast the
        // result.
        if ( dismissPageDialog() )
            return false;

        // A sync client only sends a next-page request and reports no local movement.
        if ( syncActive && !host.syncManager.isHosting() ) {
            host.syncManager.requestNextPage();
            return false;
        }

        int pageNo = getCurrentPage();
        // Because && binds tighter than ||, the page test reads (!pageTurnForward && page < count
        // - 1) || page < count - 2. For example, with 10 pages and page 7 current, 7 < 8 holds, so
        // the step qualifies if the PageTurnView allows a single page. The cast assumes the sync
        // view is shown.
        if ( syncActive && host.isSyncConnected() && host.syncManager.getPageTurnMode() == 2 &&
                (!pageTurnForward && getCurrentPage() < getPageCount() - 1 || getCurrentPage() < getPageCount() - 2) &&
                ((PageTurnView)pageView).canAdvanceSinglePage() ) {
            // try a single page
            if ( !pageTurnForward ) {
                // After a backward unit, the next forward press only sends unit pageNo + 1 and
                // flips the flag, without moving locally.
                pageTurnForward = true;
                host.syncManager.sendPageTurnUnit(pageNo + 1, true);
                return true;
            }

            // The flag was forward, so it is cleared and a full turn follows; the broadcast block
            // below may set it back to true.
            pageTurnForward = false;
        }

        // Records the song index before the turn, but only when hosting a connected session, so
        // that a move into another song can be detected. The value -1 means not recorded.
        int lastSong = -1;
        if ( syncHost && host.isSyncConnected() )
            lastSong = getCurrentSongIndex();
        // This is the page before the turn; the non-sync host path compares against it to measure
        // how far the view moved.
        int currentPage = getCurrentPage();
        if ( super.canScrollForward() ) {
            if (syncHost && host.isSyncConnected()) {
                if ( syncActive ) {
                    // In mode 2, the unit is broadcast only after a one-page move, or at a song
                    // boundary when songs are kept separate; other modes always broadcast. The
                    // unit is the current page plus one, so page 3 goes out as 4.
                    if ( host.syncManager.getPageTurnMode() != 2 ||
                      getCurrentPage() - pageNo == 1 || ((PageTurnView)pageView).getSeparateSongs() && ((PageTurnView)pageView).isSongBoundary() ) {
                        host.syncManager.sendPageTurnUnit(getCurrentPage() + 1, true);
                        if ( host.syncManager.getPageTurnMode() == 2 ) {
                            pageTurnForward = true;
                        }
                    }
                } else {
                    // if the next page is on a new song,
                    // and paused, we only want to send next song
                    if (lastSong >= 0 && lastSong != getCurrentSongIndex() &&
                            host.syncManager.isPaused() && !host.syncManager.isAutoJoin()) {
                        // When the turn crossed into another song while the group is paused and
                        // not auto-joining, only the new song index and sub page are sent.
                        host.syncManager.sendPageIndexPair(getCurrentSongIndex(), getCurrentSubPage());
                    } else if (Math.abs(getCurrentPage() - currentPage) <= 1 || host.syncManager.isAutoJoin()) {
                        if ( !pageView.consumeResetRequest() )
                            syncHostOnShow();
                    }
                }
            }

            // True whenever the local scroll succeeded, whether or not anything was broadcast.
            return true;
        }

        return false;
    }

    public boolean isSyncActive() {
        return syncActive;
    }

    @Override
    public boolean gotoPreviousContentPage() {
        if ( dismissPageDialog() )
            return false;

        return super.gotoPreviousContentPage();
    }

    public boolean hasOverlayContent() {
        return overlayController.hasActiveLink() || overlayController.hasActiveTool() || overlayController.hasActiveSelection();
    }

    @Override
    public boolean canScrollBackward() {
        // An open notes popup is closed instead of moving back.
        if ( dismissPageDialog() )
            return false;

        // A sync client sends requestLastPage as its previous-page request and reports no local
        // movement.
        if ( syncActive && !host.syncManager.isHosting() ) {
            host.syncManager.requestLastPage();
            return false;
        }

        int pageNo = getCurrentPage();
        // b2Up stays true unless the mode 2 single-page branch below falls through to a full turn.
        // While it is true, the mode 2 broadcast further down is always sent.
        boolean b2Up = true;
        // The mode 2 backward unit applies past page 1 when the PageTurnView reports a page in the
        // middle of a song. If the last step was forward, it sends pageNo - 1 and returns without
        // moving. Otherwise it flips the flag and makes a full turn with b2Up cleared.
        if ( syncActive && host.isSyncConnected() && host.syncManager.getPageTurnMode() == 2 &&
                getCurrentPage() > 1 && ((PageTurnView)pageView).isSongMiddlePage() ) {
            // try a single page
            if ( pageTurnForward ) {
                pageTurnForward = false;
                host.syncManager.sendPageTurnUnit(pageNo - 1, true);
                return true;
            }
            pageTurnForward = true;
            b2Up = false;
        }

        int lastSong = -1;
        if (syncHost && host.isSyncConnected())
            lastSong = getCurrentSongIndex();
        int currentPage = getCurrentPage();

        if ( super.canScrollBackward() ) {
            // Unlike the forward path, this branch tests only syncActive, not syncHost or the
            // connection.
            if (syncActive) {
                // Besides the cases in the forward path, a turn that lands on the song's last sub
                // page also broadcasts. The unit is again the current page plus one.
                if ( host.syncManager.getPageTurnMode() != 2 ||
                        pageNo - getCurrentPage() == 1 || b2Up || getCurrentSubPage() == getCurrentSong().totalPages - 1) {
                    host.syncManager.sendPageTurnUnit(getCurrentPage() + 1, true);
                    if ( host.syncManager.getPageTurnMode() == 2 ) {
                        pageTurnForward = true;
                    }
                }
            } else if ( syncHost && host.isSyncConnected() ){
                // As in canScrollForward: a change of song into a paused, non-auto-joining group
                // sends only the index pair, and a short step or auto-join runs syncHostOnHide.
                if (lastSong >= 0 && lastSong != getCurrentSongIndex() &&
                        host.syncManager.isPaused() && !host.syncManager.isAutoJoin()) {
                    host.syncManager.sendPageIndexPair(getCurrentSongIndex(), getCurrentSubPage());
                } else if (Math.abs(getCurrentPage() - currentPage) <= 1 || host.syncManager.isAutoJoin()) {
                    if ( !pageView.consumeResetRequest() )
                        syncHostOnHide();
                }
            }

            return true;
        }

        return false;
    }

    public boolean hasDeferredPage() {
        return deferredPage != null;
    }

    @Override
    public void goToFirstPage() {
        // An open popup is closed first. Without a current song nothing happens, not even the
        // link-state reset.
        if ( dismissPageDialog() )
            return;

        // exit link mode if necessary
        if ( getCurrentSong() != null ) {
            host.pedalController.resetLinkState();
            super.goToFirstPage();
        }
    }

    public void initializeRenderer() {
        // revert back to the full screen if needed
        if ( pageView != null ) {
            pageView.getTouchActionManager().resetFullScreen();
        }

        // The screen size is recomputed before the render refresh below, which uses it.
        updateScreenSize();

        // An UnsatisfiedLinkError marks the native PDF library as not loaded. Other exceptions,
        // and a failed static initializer, are ignored so that the rest of the refresh still runs.
        try {
            if ( ScoreSettings.nightMode ) {
                PdfRenderLibrary.setNightMode(true);
            } else {
                PdfRenderLibrary.setNightMode(false);
            }
        } catch (Exception | ExceptionInInitializerError ex) {
        } catch (UnsatisfiedLinkError ex) {
            PdfRenderLibrary.libraryLoaded = false;
        }

        // recreate the theme
        try {
            // The link layer and the smart buttons are recolored for night mode and the background
            // is redrawn; any failure here is ignored.
            overlayController.getLinkTouchHandler().setNightMode(ScoreSettings.nightMode);
            overlayController.getSmartButtons().applyNightColors(ScoreSettings.nightMode);
            pageView.updateBackground();
        } catch(Exception ex) {

        }

        // System UI visibility is reapplied while in pinching mode, because the steps above may
        // have reset full screen.
        if ( pinching )
            ReaderOverlay.applySystemUiVisibility(host.currentActivity);

        // refreshRender runs in any case; applyPendingRefresh follows only when refreshAll reports
        // that it refreshed.
        final boolean wasRefreshed = overlayController.refreshAll();
        scrollController.refresh();

        refreshRender(false);
        if ( wasRefreshed )
            applyPendingRefresh();

        // recompute the layout
        overlayController.getHostLayout().setAlignment(ScoreSettings.qabLocation);
    }

    /**
     * Reloads the setlist that openPage saved, at the saved sheet index and sub page, and then
     * clears all three fields so that a second call does nothing. For example, leaving from sheet
     * 4 at sub page 2 reloads with loadSong(list, 4, 2).
     */
    public void applyDeferredPage() {
        if ( deferredPage != null ) {
            loadSong(deferredPage, savedPageIndex, savedScrollPos);
            deferredPage = null;
            savedPageIndex = 0;
            savedScrollPos = 0;
        }
    }

    @Override
    public void attach(View v, boolean force) {
        // The focus listener replaces any earlier one on the view. Whenever the view regains focus
        // while in pinching mode, system UI visibility is reapplied.
        super.attach(v, force);

        // add a focus listener that reapplies the system UI visibility
        v.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                if (pinching) {
                    ReaderOverlay.applySystemUiVisibility(host.currentActivity);
                }
            }
        });
    }

    public void requestAudioResync() {
        pendingAudioSync = true;
    }

    public void dismissFocus() {
        ReaderOverlay.applySystemUiVisibility(getActivity());
    }

    @Override
    public boolean goToPreviousSong(boolean fallback) {
        if ( dismissPageDialog() )
            return false;

        return super.goToPreviousSong(fallback);
    }

    public void refreshOverlays() {
        overlayController.refresh();
    }

    /**
     * Overwrites any earlier deferred state with the current setlist and position, then shows the
     * source song by itself. With autoReloadLastPage it opens at the song's stored currentPage,
     * which syncPageState keeps up to date for playlists; otherwise it opens at page 0.
     */
    public void openPage(Song source) {
        // save the active page so we can go back to it when finished
        deferredPage = getSetlist();
        savedPageIndex = state.currentSheetIndex;
        savedScrollPos = getCurrentSubPage();

        if ( LibrarySettings.autoReloadLastPage )
            insertSong(source, source.currentPage);
        else
            insertSong(source, 0);
    }

    public void requestRedraw() {
        pendingRedraw = true;
    }

    /**
     * During sync with a PageTurnView, the mode goes to the sync manager and the view and is not
     * persisted; the overlay refreshes only for local changes. Otherwise the mode applies to a
     * TwoPageView if one is shown and is stored as TwoPageTurnMode, which later TwoPageView builds
     * read through twoPageTurnMode.
     */
    public void setPageTurnMode(int mode, boolean fromSync) {
        if ( syncActive && pageView instanceof PageTurnView ) {
            host.syncManager.setPageTurnMode(host.currentActivity, mode, fromSync);
            ((PageTurnView)pageView).setPageTurnMode(mode);
            if ( !fromSync ) {
                overlayController.refreshAll();
            }
        } else {
            if ( pageView instanceof TwoPageView )
                ((TwoPageView)pageView).setPageTurnMode(mode);
            twoPageTurnMode = mode;

            SharedPreferences sharedPref = host.currentActivity.getSharedPreferences(
                    "display_settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("TwoPageTurnMode", mode);
            AppUtils.applyPreferences(editor);
        }
    }

    /**
     * Requires a current song. A song whose layoutSettings hide the header reuses headerMargin as
     * its portrait view mode and footerMargin as its landscape view mode; other songs use the
     * stored settings. isReversed is treated as landscape. For example, in landscape with
     * footerMargin 2, mode 2 is chosen.
     */
    public void applyPageLayout() {
        Song song = getCurrentSong();
        boolean landscape = isReversed();

        int adapterSetting = 0;
        if ( song.layoutSettings != null && !song.layoutSettings.showHeader ) {
            adapterSetting = landscape ?
                    song.layoutSettings.footerMargin :
                    song.layoutSettings.headerMargin;
        } else {
            adapterSetting = landscape ?
                    landscapeAdapterSetting :
                    portraitAdapterSetting;
        }

        // Both active Type fields are updated from the same source, so that the picker reflects
        // the song's override in both orientations.
        if ( song.layoutSettings != null && !song.layoutSettings.showHeader ) {
            // update the picker state
            portraitAdapterType = song.layoutSettings.headerMargin;
            landscapeAdapterType = song.layoutSettings.footerMargin;
        } else {
            portraitAdapterType = portraitAdapterSetting;
            landscapeAdapterType = landscapeAdapterSetting;
        }


        // Out-of-range values fall back to single page (0) before the comparison.
        if ( adapterSetting < 0 || adapterSetting > 3 )
            adapterSetting = 0;

        // The view is rebuilt only when the mode actually changes, and alignPending is cleared
        // before that rebuild.
        if ( adapterSetting != viewMode ) {
            alignPending = false;
            applyAdapterType(adapterSetting, false, null);
        }
    }

    /**
     * Stores one orientation's choice (reverse means landscape) in memory and in preferences. It
     * neither rebuilds the view nor touches the active Type fields.
     */
    public void setAdapterType(int adapterType, boolean reverse) {
        SharedPreferences sharedPref = host.currentActivity.getSharedPreferences(
                "display_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        if ( reverse ) {
            landscapeAdapterSetting = adapterType;
            editor.putInt("AdapterTypeLandscape", adapterType);
        } else {
            portraitAdapterSetting = adapterType;
            editor.putInt("AdapterTypePortrait", adapterType);
        }

        AppUtils.applyPreferences(editor);
    }

    /**
     * Copies the current sub page and sheet index into the sortMode and displayMode fields of both
     * the setlist and the song book. For a playlist book (negative id), the sub page also becomes
     * the song's currentPage, which openPage reads. getSongBook must not return null here.
     */
    protected void syncPageState() {
        Setlist list = getSetlist();
        Setlist songBook = getSongBook();
        if ( songBook.id < 0 ) {
            // save the modified page settings to the song
            Song song = getCurrentSong();
            if ( song != null )
                song.currentPage = state.currentSubIndex;
        }

        if ( list != null ) {
            list.sortMode = state.currentSubIndex;
            list.displayMode = state.currentSheetIndex;
        }

        songBook.sortMode = state.currentSubIndex;
        songBook.displayMode = state.currentSheetIndex;
    }

    /**
     * reverse selects landscape. overrideHeight holds the landscape scale mode and overrideWidth
     * the portrait one, stored under ScaleModeLandscape and ScaleMode; showEmptyView reads them
     * back clamped to 0..3. The overlay and the view then refresh.
     */
    public void setScaleMode(int mode, boolean reverse) {
        SharedPreferences sharedPref = host.currentActivity.getSharedPreferences(
                "display_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        if ( reverse ) {
            overrideHeight = mode;
            editor.putInt("ScaleModeLandscape", mode);
        } else {
            overrideWidth = mode;
            editor.putInt("ScaleMode", mode);
        }

        AppUtils.applyPreferences(editor);

        overlayController.refreshAll();
        refreshView(false);
    }

    @Override
    protected void initViews() {
        super.initViews();
        scrollController = new SetlistWindow(this);
        orientationController = new OrientationController(this);
        statusController = new PageSeekController(this);
        sliderController = new BookmarkController(this);
        pageLoader = new LinkPanel(this);
        annotationController = new SmartButtonsWindow(this);
        audioPlayer = new MediaPlayerPanel(this);
        gestureController = new MetronomeController(host.currentActivity, this);
        autoScroller = new AutoScroller(this);

        // init the overlay controller
        overlayController = new ReaderOverlay(host, this);
        gestureController.setOverlayController(overlayController);
    }

    /**
     * Does nothing without a current song. Otherwise it calls sortJobs(true) on the navigator,
     * cancels off-screen render tasks, and refreshes scrolling and the overlay.
     */
    public void onPageSelected() {
        Song song = getCurrentSong();
        if ( song == null )
            return;

        navigator.sortJobs(true);
        renderer.cancelOffscreenTasks();
        refreshScroll();
        overlayController.refreshAll();
    }

    @Override
    public void onLayoutChanged(boolean fromUser) {
        Context context = contextRef.get();
        Song song = getCurrentSong();

        // The cast assumes the context is a MainActivity whenever a song is shown.
        if ( song != null && context != null ) {
            ((MainActivity)context).releaseTimer();
        }

        // The steps below push the current song, which may be null, into every side panel before
        // the base class handles the change.
        gestureController.loadSettings(fromUser);

        overlayController.setSongTitle(song);
        scrollController.selectItem(getCurrentSongIndex());
        pageLoader.refreshList(song);

        annotationController.refreshList(song);

        // When bookmarks are shown for all songs, onSongChanged and loadPage update them instead;
        // this call covers only the single-song view.
        if ( !sliderController.isDisplayAll() )
            sliderController.updateBookmarks(state.layout, song);

        audioPlayer.loadSong(song, fromUser, true);

        openMediaForPage(song);

        // The auto scroller is told about the new song first. A user-started load of a looping
        // song is then queued again with enqueuePage.
        autoScroller.cancelIfChanged(song);
        if ( fromUser && song != null && song.viewSettings != null &&
                song.viewSettings.loop ) {
            autoScroller.enqueuePage(song);
        }

        // The notes popup opens only for user loads and is not forced, so disabled notes stay
        // hidden.
        if ( fromUser ) {
            openDialogForPage(song, false);
        }

        // Uses the same header override as applyPageLayout. setAdapterTypes clamps the values and
        // rebuilds only for the visible orientation.
        if ( song != null && song.layoutSettings != null && !song.layoutSettings.showHeader ) {
            setAdapterTypes(song.layoutSettings.headerMargin, song.layoutSettings.footerMargin);
        } else {
            setAdapterTypes(portraitAdapterSetting, landscapeAdapterSetting);
        }

        super.onLayoutChanged(fromUser);
    }

    @Override
    public void showEmptyView() {
        // Reloads every display preference. Scale modes default to the current field values when
        // their key is absent, and adapter types default to 0. Each value outside 0..3 becomes 0;
        // for example, a stored AdapterTypePortrait of 7 gives single page.
        SharedPreferences sharedPref = host.currentActivity.getSharedPreferences(
                "display_settings", Context.MODE_PRIVATE);
        twoPageTurnMode = sharedPref.getInt("TwoPageTurnMode", 0);
        overrideHeight = sharedPref.getInt("ScaleModeLandscape", overrideHeight);
        if(overrideHeight < 0 || overrideHeight > 3)
            overrideHeight = 0;
        overrideWidth = sharedPref.getInt("ScaleMode", overrideWidth);
        if(overrideWidth < 0 || overrideWidth > 3)
            overrideWidth = 0;
        portraitAdapterSetting  = sharedPref.getInt("AdapterTypePortrait", 0);
        if(portraitAdapterSetting < 0 || portraitAdapterSetting > 3)
            portraitAdapterSetting = 0;

        landscapeAdapterSetting = sharedPref.getInt("AdapterTypeLandscape", 0);
        if(landscapeAdapterSetting < 0 || landscapeAdapterSetting > 3)
            landscapeAdapterSetting = 0;

        // The active types start equal to the stored settings, and the view is built for the
        // current orientation without saving.
        portraitAdapterType = portraitAdapterSetting;
        landscapeAdapterType = landscapeAdapterSetting;
        applyAdapterType(reverseLayout ? landscapeAdapterType : portraitAdapterType, false, sharedPref);
    }

    @Override
    public boolean isRenderable(int index) {
        // Never renders in view mode 1. Otherwise it needs a layout setlist and a song at the
        // given position, and ScoreSettings.nextUpMode decides. Any mode other than 1 or 2
        // refuses.
        if ( viewMode == 1 )
            return false;

        boolean render = false;
        if ( host != null && host.layoutEngine != null ) {
            Setlist songList = host.layoutEngine.getSetlist();
            if ( songList == null )
                return false;

            // get the song and page for the target
            Song song = songList.getSongForPosition(index);
            // get the page of the song
            int page = songList.toSongOffset(index);
            // The value named songIndex comes from getSubPageCountAt(index) and is compared with
            // the setlist's song count.
            int songIndex = getSubPageCountAt(index);

            if ( song != null ) {
                switch (ScoreSettings.nextUpMode) {
                    // Refuses while pages remain in the song, and outside a single-song
                    // auto-loading playlist also refuses when no song follows. For example, a
                    // 5-page song at page 4 with value 1 in a 3-song list gives 5 < 5 false and 2
                    // >= 3 false, so the page renders; at page 2, 3 < 5 refuses.
                    case 1:
                        // check if there are pages remaining in the song
                        if ( songList.id < 0 && songList.songs.size() == 1 && LibrarySettings.autoLoadNextSong ?
                                page + 1 < song.totalPages :
                                page + 1 < song.totalPages || songIndex + 1 >= songList.songs.size() ) {
                            return false;
                        }
                        break;
                    // With auto load from MainActivity, it refuses only when both the setlist and
                    // the navigation list hold at most one song; without auto load, only the
                    // setlist's song count counts.
                    case 2:
                        // check if there is more than one song in the setlist or playlist
                        if ( LibrarySettings.autoLoadNextSong && contextRef.get() instanceof MainActivity ) {
                            MainActivity mainActivity = (MainActivity) contextRef.get();
                            ArrayList<Song> playlist = mainActivity.getMainController().getNavigationList();
                            if ( songList.songs.size() <= 1 &&
                                    (playlist == null || playlist.size() <= 1) ) {
                                return false;
                            }
                        } else if ( songList.songs.size() <= 1 ) {
                            return false;
                        }
                        break;
                    default:
                        return false;
                }
                render = true;
            }
        }

        return render;
    }

    @Override
    protected void onSongLoaded() {
        super.onSongLoaded();

        // setup audio so that we can initialize the metronome
        if ( !AudioSettings.stopAudioInBack)
            audioPlayer.releasePlayers(false);
        // Players are first released without forcing only when stopAudioInBack is off; they are
        // reset in every case.
        audioPlayer.resetPlayers();
    }

    @Override
    public void clampPageToCount() {
        // After the base clamp, the seek bar's maximum follows the setlist's totalLength;
        // getSetlist must not be null here.
        super.clampPageToCount();
        statusController.setMaxProgress(getSetlist().totalLength);
    }

    @Override
    @SuppressLint("InlinedApi")
    public void setPinching(boolean pinching) {
        // The base stores the flag first, so this.pinching is the new value. Entering pinching
        // mode switches soft input to pan. Leaving it switches soft input to unspecified, resets
        // the two-page view's touches, exits overlay modes, hides the bars without fading, and
        // hands saveReadingPosition to execute.
        super.setPinching(pinching);
        if (this.pinching) {
            // set the adjust pan mode
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } else {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);

            // ensure that any current touches or positions are released
            if ( pageView != null && viewMode == 1 )
                pageView.onDataChanged();

            overlayController.exitModes();

            // turn off fullscreen, but don't fade out
            overlayController.hideBars(false);

            // save the reading position
            execute(this::saveReadingPosition, true);
        }

        // Either way scrolling stops: only the auto scroller when it runs, otherwise the page
        // view's own scroll.
        if ( autoScroller.isScrolling() ) {
            autoScroller.stopScrolling();
        } else if ( pageView != null ) {
            pageView.stopScrolling();
        }
    }

    @Override
    protected void notifyPageListener()
    {
        // moveSubPage(0, false) runs before the base notification. syncPageState then copies the
        // position into the lists before the overlay page number, the seek bar and the overlay
        // refresh.
        moveSubPage(0, false);

        super.notifyPageListener();

        int pageOffset = getCurrentPage();
        Song song = getCurrentSong();

        syncPageState();

        overlayController.updatePageNumber(song, getCurrentSubPage());
        statusController.setPosition(song, state.currentSheetIndex, pageOffset);
        overlayController.refreshAll();
    }

    /**
     * In page-turn modes 1 and 2 a spread holds two pages, so a delta of ±2 is a single step;
     * otherwise ±1 is. Any other distance jumps directly. For example, in mode 0 with page 3
     * current, target 4 calls stepForward and target 7 calls goToPage(7).
     */
    public boolean renderPageTurn(int pageNumber) {
        int delta = pageNumber - getCurrentPage();
        boolean shiftPages = pageView.getPageTurnMode() == 1 || pageView.getPageTurnMode() == 2;
        boolean ret = false;
        if ( (delta == 2 && shiftPages) || delta == 1 && !shiftPages ) {
            ret = pageView.stepForward();
        } else if ( (delta == -2 && shiftPages) || (delta == -1 && !shiftPages) ) {
            ret = pageView.stepBackward();
        } else {
            ret = pageView.goToPage(pageNumber);
        }

        // When not hosting, the page view is hidden for a number at or past the layout's
        // totalLength, and shown otherwise. The casts assume a PageTurnView.
        if ( !host.syncManager.isHosting() && pageNumber >= state.layout.totalLength ) {
            // hide the page
            ((PageTurnView)pageView).setRenderPage(false);
        } else {
            ((PageTurnView)pageView).setRenderPage(true);
        }

        return ret;
    }

    @Override
    public void onSongBoundary() {
        // Crossing into another song resets the pedal link state.
        host.pedalController.resetLinkState();
    }

    @Override
    public void reload() {
        // Quiets everything before the base reload. Audio pauses unless it may play in the
        // background, a playing metronome stops while an idle one is paused, the auto-scroll
        // thread shuts down, and the reading position is saved.
        if ( audioPlayer != null && !AudioSettings.playAudioInBack )
            audioPlayer.onHostPause();
        if ( gestureController != null ) {
            if ( gestureController.playing )
                gestureController.stop();
            else
                gestureController.pause();
        }
        if ( autoScroller != null ) {
            autoScroller.shutdown();
        }
        saveReadingPosition();

        super.reload();
    }

    @Override
    public void pauseRendering() {
        // Unlike reload, this releases the players outright and stops the metronome and auto
        // scroll without null checks, so initViews must have run.
        super.pauseRendering();

        audioPlayer.releasePlayers(false);
        gestureController.stop();
        autoScroller.stopScrolling();
    }

    @Override
    public void rebuildLayout() {
        // This reverses reload: audio resumes only when it is not meant to play in the background,
        // then the auto-scroll thread restarts.
        if ( audioPlayer != null && !AudioSettings.playAudioInBack )
            audioPlayer.onHostResume();
        // startThread pairs with the shutdown done in reload.
        if ( autoScroller != null ) {
            autoScroller.startThread();
        }
        if ( gestureController != null ) {
            gestureController.resume();
        }

        // System UI visibility is reapplied for pinching mode before the base rebuild.
        if ( pinching ) {
            ReaderOverlay.applySystemUiVisibility(host.currentActivity);
        }

        super.rebuildLayout();
    }

    @Override
    public void recalculateAndRender() {
        // Saves the position the same way as saveReadingPosition, but keyed on getSetlist rather
        // than getSongBook, and before the base recalculation. Failures are swallowed.
        Setlist list = getSetlist();
        if ( list != null ) {
            try {
                if (list.id >= 0) {
                    // update the list
                    host.database.saveSetlistPosition(list,
                            getCurrentSongIndex(), getCurrentSubPage());
                } else {
                    // update the song itself
                    host.database.updateSongLastPage(getCurrentSong(), getCurrentSubPage());
                }
            } catch (Exception ex) {
                // we should inform the user in the future
            }
        }

        super.recalculateAndRender();
    }

    @Override
    public boolean goToPage(int pageNo, boolean fromSync) {
        // Outside sync this is the base behaviour. A sync client only sends its selection and
        // returns false; the host steps or jumps locally.
        if ( dismissPageDialog() )
            return false;

        if ( !syncActive )
            return super.goToPage(pageNo, fromSync);

        // if we are not the host, then inform the group of the desired page
        if ( !host.syncManager.isHosting() ) {
            host.syncManager.sendPageSelection(pageNo, fromSync);

            return false;
        }

        // Resetting the flag makes the next mode 2 forward press start with a full turn in
        // canScrollForward.
        pageTurnForward = true;

        boolean ret = false;
        int delta = pageNo - getCurrentPage();
        boolean shiftPages = pageView.getPageTurnMode() == 1 || pageView.getPageTurnMode() == 2;
        // Adjacent steps (two pages in turn modes 1 and 2, one page otherwise) go through
        // stepForward or stepBackward. Any other distance goes through goToPage. In mode 1 from page
        // 4, target 6 gives delta 2.
        if ( (delta == 2 && shiftPages) || delta == 1 && !shiftPages ) {
            ret = pageView.stepForward();
        } else if ( (delta == -2 && shiftPages) || (delta == -1 && !shiftPages) ) {
            ret = pageView.stepBackward();
        } else {
            ret = pageView.goToPage(pageNo);
        }

        // The new page plus one is broadcast only when the view reports success and the host is
        // connected.
        if ( ret && syncHost && host.isSyncConnected() ) {
            host.syncManager.sendPageTurnUnit(getCurrentPage() + 1, true);
        }

        return ret;
    }

    @SuppressLint("InlinedApi")
    public void applyAdapterType( int type, boolean save, SharedPreferences sharedPreferences ) {
        Context context = contextRef.get();
        if ( type != viewMode && context != null ) {
            if ( save ) {
                if ( sharedPreferences == null ) {
                    sharedPreferences = host.currentActivity.getSharedPreferences(
                            "display_settings", Context.MODE_PRIVATE);
                }
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if ( reverseLayout ) {
                    landscapeAdapterType = landscapeAdapterSetting = type;
                    editor.putInt("AdapterTypeLandscape", type);
                } else {
                    portraitAdapterType = portraitAdapterSetting = type;
                    editor.putInt("AdapterTypePortrait", type);
                }

                AppUtils.applyPreferences(editor);
            }

            // The old view is torn down before a new one is attached: recycling is paused
            // (loadPage turns it back on), offsets are reset, navigator and renderer work is
            // cleared, and the view is removed and detached from its adapter.
            if(pageView != null) {
                // disable bitmap recycling
                AbstractPageView.disableRecycling();

                // reset the window
                pageView.resetOffsets();

                // disable the current navigator for cleanup
                navigator.cancelAll();
                // disable the current renderer for cleanup
                renderer.clearAll();
                container.removeView(pageView);
                pageView.setAdapter(null);
            }

            // update the current type
            viewMode = type;

            // Each rebuild gets a fresh adapter. Types 0 to 3 and 9 build a view; any other value
            // still sets viewMode but attaches nothing.
            PageAdapter adapter = new PageAdapter(context, this);

            switch (type)
            {
                case 0: // single page
                {
                    PagedScrollView scroll = new PagedScrollView(host.currentActivity);
                    attachPageView(scroll, adapter, true);
                    break;
                }
                case 1: // 2-page
                {
                    // The two-page view picks up the stored twoPageTurnMode right after it is
                    // attached.
                    TwoPageView twoPageView = new TwoPageView(host.currentActivity);
                    attachPageView(twoPageView, adapter, true);

                    // configure page turn
                    twoPageView.setPageTurnMode(twoPageTurnMode);
                    break;
                }
                case 2: // double page scroll
                {
                    PageScrollView scroll = new PageScrollView(host.currentActivity);
                    attachPageView(scroll, adapter, false);
                    break;
                }
                case 3: // continuous scroll
                {
                    ContinuousScrollView scroll = new ContinuousScrollView(host.currentActivity);
                    attachPageView(scroll, adapter, true);
                    break;
                }
                case 9: // page turn view
                {
                    // The sync view is configured with the current host role and with the song
                    // separation and page offset stored by setSyncMode.
                    PageTurnView view = new PageTurnView(host.currentActivity);
                    attachPageView(view, adapter, false);

                    // configure page turn
                    view.configure(host.syncManager.isHosting(), syncSeparate, syncPageOffset);
                    break;
                }
                default:
                    break;
            }

            // The overlay refreshes after every rebuild, including one that attached nothing.
            overlayController.refreshAll();
        }
    }

    @Override
    public void insertSong(final Song song, int pageIndex) {
        // The context is cast to MainActivity; a null context skips only the keyboard link reset.
        MainActivity mainActivity = (MainActivity)contextRef.get();
        if ( mainActivity != null && mainActivity.getKeyboardHandler() != null ) {
            mainActivity.getKeyboardHandler().resetLinkState();
        }

        // Sync is dropped when the manager is missing or the group is neither active nor busy, and
        // the orientation's normal view is restored. Otherwise, if the sync view is shown, its
        // master role is refreshed and rendering is re-enabled; a mode 9 view with no manager also
        // drops sync.
        if ( (syncActive && (host.syncManager == null || (!host.syncManager.isGroupActive() && !host.syncManager.isBusy()))) ) {
            syncActive = false;

            SharedPreferences sharedPref = host.currentActivity.getSharedPreferences(
                    "display_settings", Context.MODE_PRIVATE);
            applyAdapterType(reverseLayout ? landscapeAdapterType : portraitAdapterType, false, sharedPref);
        } else if ( pageView != null && viewMode == 9 ) {
            if ( host.syncManager != null ) {
                // set the master
                ((PageTurnView)pageView).setIsMaster(host.syncManager.isHosting());
                ((PageTurnView)pageView).setRenderPage(true);
            } else {
                syncActive = false;

                SharedPreferences sharedPref = host.currentActivity.getSharedPreferences(
                        "display_settings", Context.MODE_PRIVATE);
                applyAdapterType(reverseLayout ? landscapeAdapterType : portraitAdapterType, false, sharedPref);
            }
        }

        super.insertSong(song, pageIndex);

        // The host broadcasts the new song after the local insert. While syncing, the page index
        // goes out one-based (0 becomes 1). This reads the first entry of songs, so the song
        // needs at least one file.
        if ( host.syncManager != null && host.syncManager.isHosting() ) {
            host.syncManager.sendSongSelection(
                    song.index,
                    song.title,
                    song.songs.get(0).getFilePath(),
                    syncActive ? pageIndex + 1 : pageIndex,
                    song.titleSort,
                    song.rotation,
                    song.subtitle,
                    song.filePath);
        }
    }

    @Override
    public void releaseAnnotations() {
        // After the base release, the overlay title and page and all side panels are cleared for
        // the next load.
        super.releaseAnnotations();

        // also reset the overlay to make it cleaner
        overlayController.clearTitleAndPage();

        // turn off fullscreen, but don't fade out
        if (restoreOverlay) {
            // The bars stay visible only for a load started by the playlist fallback. Resetting
            // the flag right after limits that to one load.
            overlayController.hideBars(false);
        }

        restoreOverlay = true;

        // also reset the side displays
        statusController.clearLabels();
        scrollController.clear();
        sliderController.updateAdapters();

        pageLoader.clearList();
        annotationController.showEmpty();
        audioPlayer.resetPlayers();
    }

    @Override
    public void setReverseLayout(boolean value) {
        if ( value != reverseLayout ) {
            if ( autoScroller.isScrolling() ) {
                autoScroller.stopScrolling();
            } else if ( pageView != null )
                pageView.stopScrolling();
            audioPlayer.getView().postDelayed(() -> audioPlayer.clampToBounds(), 250);

            // For example, turning to landscape with landscapeAdapterType 3 while viewMode is 0
            // and sync is off takes the rebuild path.
            int adapterType = value ? landscapeAdapterType : portraitAdapterType;
            if ( adapterType != viewMode && pageView != null && !syncActive) {
                // The flag is set at once, while the rebuild is posted 100 ms later and skipped if
                // the activity is gone or finishing. alignPending stays set until the new view
                // runs its pending runnable, which then applies the pending refresh.
                reverseLayout = value;

                pageView.postDelayed(() -> {
                    Activity activity = host.currentActivity;
                    if (activity != null && !activity.isFinishing()) {
                        updateScreenSize();

                        alignPending = true;
                        applyAdapterType(adapterType, false, null);
                        pageView.addPendingRunnable(() -> {
                            alignPending = false;
                            applyPendingRefresh();
                        });

                        pageView.requestLayout();
                    }
                }, 100);
            } else {
                // Without a rebuild, only changeReverseLayout and the overlay margins are updated.
                changeReverseLayout(value);
                overlayController.updateLayoutMargins();
            }
        }
    }

    /**
     * The song's links are sent as MIDI commands only from MainActivity, when the song has links
     * and the MIDI helper has connections.
     */
    protected void openMediaForPage(Song song) {
        if ( song == null || !(contextRef.get() instanceof MainActivity) ||
                song.links.size() == 0 || host.midiHelper == null || !host.midiHelper.hasConnections() )
            return;

        ((MainActivity)contextRef.get()).sendMidiCommands(song.links, true, true, null);
    }

    @Override
    protected void onSongChanged(Song song) {
        // The media player is told the song is at its start only when page 0 is current.
        audioPlayer.loadSong(song, getCurrentPage() == 0, false);
        statusController.setSetList(state.layout);
        statusController.setPosition(getCurrentSong(), getCurrentSongIndex(), getCurrentPage());

        // Bookmarks for all songs are refreshed here; the single-song view is handled in
        // onLayoutChanged.
        if ( sliderController.isDisplayAll() )
            sliderController.updateBookmarks(state.layout, song);

        super.onSongChanged(song);
    }

    /**
     * Clamps both values to 0..3 and rebuilds only for the orientation that is showing. The
     * Setting fields are untouched, so stored preferences do not change. For example, with
     * reverseLayout false and a portrait change from 0 to 2, applyAdapterType(2) runs.
     */
    protected void setAdapterTypes(int portraitType, int landscapeType) {
        if(portraitType < 0 || portraitType > 3)
            portraitType = 0;
        if(landscapeType < 0 || landscapeType > 3)
            landscapeType = 0;

        if(landscapeAdapterType != landscapeType) {
            landscapeAdapterType = landscapeType;
            if(reverseLayout)
                applyAdapterType(landscapeAdapterType, false, null);
        }

        if(portraitAdapterType != portraitType) {
            portraitAdapterType = portraitType;
            if(!reverseLayout)
                applyAdapterType(portraitAdapterType, false, null);
        }
    }

    public void rotatePages(int rotation, int mode) {
        Context context = contextRef.get();
        if ( context == null || getCurrentSong() == null )
            return;

        // Shows an indeterminate, non-cancelable progress dialog and hands it to RotatePagesTask.
        // Without a context or a current song, nothing happens.
        ProgressDialog p = ProgressDialog.show(context, context.getString(StringResourceIds.rotatingTitle),
                context.getString(StringResourceIds.rotatingMsg), true, false );
        new RotatePagesTask(this, rotation, mode, p).execute();
        p.show();
    }

    @Override
    protected void updateSongAt(Song song, int index) {
        // Refreshes the playlist and seek bar for the changed song before the base update.
        audioPlayer.refreshPlaylist();
        statusController.setSetList(state.layout);
        statusController.setPosition(getCurrentSong(), getCurrentSongIndex(), getCurrentPage());

        if ( sliderController.isDisplayAll() )
            sliderController.updateBookmarks(state.layout, song);

        super.updateSongAt(song, index);
    }

    @Override
    public void setSongList(Setlist songList) {
        // to ensure that the song list has all of its info before displaying on main button controls
        if ( songList != null && songList.songStyles == null ) {
            // Song notes are loaded lazily when songStyles is missing: here for a stored setlist,
            // and below for MainActivity's filter when it is a different Setlist still lacking
            // them. openDialogForPage then reads songStyles from either list.
            if ( songList.id >= 0 ) {
                host.database.loadSetlistSongNotes(songList);
            }

            // also check if we have the main activity in the back
            MainActivity mainActivity = (MainActivity)contextRef.get();
            if ( mainActivity != null ) {
                SongList mainSongList = mainActivity.mainController.getFilter();
                if ( mainSongList instanceof Setlist && songList != mainSongList ) {
                    if ( ((Setlist)mainSongList).songStyles == null ) {
                        host.database.loadSetlistSongNotes((Setlist)mainSongList);
                    }
                }
            }
        }

        super.setSongList(songList);
        // After the base sets the list, the orientation controller gets the new layout and the
        // seek bar drops its song.
        orientationController.applySetlist(state.layout);

        statusController.setSong(null);
    }

    public void setSyncMode(boolean enabled, boolean separateSongs, int pageOffset) {
        Activity activity = getActivity();
        if ( activity == null )
            return;

        // Separation and offset are stored first, so that applyAdapterType(9) configures the view
        // with them. Repeating the current enabled state changes only these two fields and leaves
        // the view as it is.
        syncSeparate = separateSongs;
        syncPageOffset = pageOffset;
        try {
            // Turning sync off restores the orientation's active type; turning it on switches to
            // mode 9. Any exception is ignored.
            if ( syncActive && !enabled ) {
                syncActive = false;

                SharedPreferences sharedPref = activity.getSharedPreferences(
                        "display_settings", Context.MODE_PRIVATE);
                applyAdapterType(reverseLayout ? landscapeAdapterType : portraitAdapterType, false, sharedPref);
            } else if ( !syncActive && enabled ) {
                syncActive = true;
                applyAdapterType(9, false, null);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean goToNextSong(boolean fallback) {
        // An open popup is closed instead of moving to the next song.
        if ( dismissPageDialog() ) {
            return false;
        }

        return super.goToNextSong(fallback);
    }

    @Override
    public void loadSong(Setlist songList, int songIndex, int pageIndex) {
        // Uses the same sync reconciliation as insertSong before the base load.
        MainActivity mainActivity = (MainActivity)contextRef.get();
        if ( mainActivity != null && mainActivity.getKeyboardHandler() != null ) {
            mainActivity.getKeyboardHandler().resetLinkState();
        }

        if ( (syncActive && (host.syncManager == null || (!host.syncManager.isGroupActive() && !host.syncManager.isBusy()))) ) {
            syncActive = false;

            SharedPreferences sharedPref = host.currentActivity.getSharedPreferences(
                    "display_settings", Context.MODE_PRIVATE);
            applyAdapterType(reverseLayout ? landscapeAdapterType : portraitAdapterType, false, sharedPref);
        } else if ( pageView != null && viewMode == 9 ) {
            if ( host.syncManager != null ) {
                // set the master
                ((PageTurnView)pageView).setIsMaster(host.syncManager.isHosting());
                ((PageTurnView)pageView).setRenderPage(true);
            } else {
                // the sync group is gone, so ensure that syncing turns off
                syncActive = false;

                SharedPreferences sharedPref = host.currentActivity.getSharedPreferences(
                        "display_settings", Context.MODE_PRIVATE);
                applyAdapterType(reverseLayout ? landscapeAdapterType : portraitAdapterType, false, sharedPref);
            }
        }

        super.loadSong(songList, songIndex, pageIndex);

        // Afterwards the host passes the list, song index and page to the sync manager, one-based
        // while syncing.
        if ( host.syncManager != null && host.syncManager.isHosting() ) {
            host.syncManager.setPageData(songList,
                    songIndex,
                    syncActive ? pageIndex + 1 : pageIndex);
        }
    }

    @Override
    void loadPage(int pageNo) {
        // Clears busy and turns recycling back on after applyAdapterType paused it.
        busy = false;
        AbstractPageView.enableRecycling();

        // select the first page and update the title
        PageManager manager = state;
        // Page 0 is never passed to selectPage. In sync, a page that selectPage rejects moves to
        // the layout's last page and hides the page view.
        if (pageNo != 0 && !manager.selectPage(pageNo) && syncActive) {
            manager = state;
            manager.selectPage(manager.layout.totalLength - 1);
            ((PageTurnView)pageView).setRenderPage(false);
        }

        scrollController.setSetlist(state.layout);
        statusController.setSetList(state.layout);

        if ( sliderController.isDisplayAll() )
            sliderController.updateBookmarks(state.layout, getCurrentSong());
        audioPlayer.refreshPlaylist();
        // Treated as a user load, so the notes popup may open and looping songs are queued.
        onLayoutChanged(true);
        notifyPageListener();

        if ( pendingAudioSync ) {
            audioPlayer.startPlayback();
            pendingAudioSync = false;
        }

        container.requestFocus();

        // The inherited pendingAction runs if set; it is not cleared here.
        Runnable action = pendingAction;
        if(action != null)
            action.run();

        // A nonzero position resets the view offsets; at position 0 only a layout pass is
        // requested.
        if ( state.currentPosition != 0 ) {
            pageView.resetOffsets();
        } else {
            pageView.requestLayout();
        }

        overlayController.getPageSlider().refreshVisibility();

        // A requested redraw runs once, after the page view's next layout.
        if ( pendingRedraw ) {
            pendingRedraw = false;
            ViewUtils.runOnLayout(pageView, this::applyPendingRefresh, 0);
        }
    }

    /**
     * Source priority is: an entry for song.index in the current stored setlist; otherwise, when
     * the current list lacks styles or is not stored, the entry in MainActivity's filter setlist;
     * otherwise the song's own notes. force overrides the enabled flags and the client
     * restriction.
     */
    public void openDialogForPage(Song song, boolean force) {
        // as a client, only display notes if ordered to
        if ( !force && syncActive && host.syncManager != null && !host.syncManager.isHosting() ) {
            return;
        }

        Context context = contextRef.get();
        if ( song == null || context == null )
            return;

        // Dismissal clears pageDialog, so dismissPageDialog then returns false, and system UI
        // visibility is reapplied.
        DialogInterface.OnDismissListener listener = dialog -> {
            pageDialog = null;
            // force update
            ReaderOverlay.applySystemUiVisibility(getActivity());
        };

        boolean setlistStyle = false;
        Setlist setlist = getSetlist();
        SetlistSongEntry entry = null;
        if ( setlist != null && setlist.songStyles != null && setlist.id >= 0 ) {
            entry = setlist.songStyles.get(song.index);
            // A disabled entry here does not set setlistStyle, so the song's own notes can still
            // open.
            if ( entry != null && (force || entry.enabled) ) {
                pageDialog = new NotesPopupDialog(context, entry.name,
                        entry.sortMode, entry.minValue, entry.maxValue);
                pageDialog.setOnDismissListener(listener);
                pageDialog.show();
                setlistStyle = true;
            }
        } else {
            // check if there is something in the setlist to view
            SongList mainSongList = ((MainActivity)context).mainController.getFilter();
            if ( mainSongList instanceof Setlist && ((Setlist)mainSongList).songStyles != null && ((Setlist)mainSongList).id >= 0 ) {
                entry = ((Setlist)mainSongList).songStyles.get(song.index);
                if ( entry != null ) {
                    if ( force || entry.enabled ) {
                        pageDialog = new NotesPopupDialog(context, entry.name,
                                entry.sortMode, entry.minValue, entry.maxValue);
                        pageDialog.setOnDismissListener(listener);
                        pageDialog.show();
                    }

                    // Here any found entry blocks the song notes, even when it was disabled and no
                    // popup opened.
                    setlistStyle = true;
                }
            }
        }

        if ( !setlistStyle ) {
            ListFilter filter = song.songNotes;
            if ( filter != null && (force || filter.enabled) ) {
                pageDialog = new NotesPopupDialog(context, filter.name, filter.sortMode,
                        filter.minValue, filter.maxValue);
                pageDialog.setOnDismissListener(listener);
                pageDialog.show();
            }
        }
    }

    @Override
    protected void updateScreenSize() {
        super.updateScreenSize();

        // Publishes screenSize to CoreApplication statics, with x as displayWidth and y as
        // densityBucket.
        CoreApplication.displayWidth = screenSize.x;
        CoreApplication.densityBucket = screenSize.y;
    }

    @Override
    public boolean computePageSizeAndCheck(Song source, TextPageLoader loader) {
        // Reconciles the song's page count with the loader's. Returns true only when the counts
        // differed and the update ran to the end; exceptions give false.
        if ( loader == null ) {
            return false;
        }

        try {
            int pageCount = loader.getPageCount();

            if ( pageCount != source.totalPages ) {
                // update the source to the new page count
                PdfHandle pdf = source.songs.get(0);
                boolean save = true;

                // Growing adds pending pages on the first file. The loop ends only if
                // addPendingPage raises totalPages.
                if ( source.totalPages < pageCount ) {
                    while ( source.totalPages < pageCount ) {
                        source.addPendingPage(pdf);
                    }
                } else {
                    // Shrinking removes last pages while removeLastPage succeeds, then sets the
                    // first file's path to the range "1-N" and skips the file save. For example, 5
                    // stored pages with a loader count of 3 give two removals, path "1-3" and
                    // totalPages 3.
                    while ( source.totalPages > pageCount ) {
                        // remove as many pages as we can
                        if ( !source.removeLastPage() ) {
                            break;
                        }
                    }

                    pdf.setPdfPath("1-" + pageCount);
                    save = false;
                }

                // totalPages takes the loader's count even if the removal loop stopped early.
                source.totalPages = pageCount;
                // save the new page count to the database
                host.database.touchSong(source);

                // update the pdf path
                if ( save ) {
                    host.database.saveSongFiles(source, true, false);
                }

                return true;
            }
        } catch ( Exception ex ) {

        }

        return false;
    }

    @Override
    public void drawOverlay(Canvas canvas, PageView pageView, PageState state) {
        // The base overlay is drawn first, then links, then smart buttons on top for the same
        // page.
        super.drawOverlay(canvas, pageView, state);

        overlayController.getLinkTouchHandler().draw(state.source, canvas, state.pageNo, pageView);
        overlayController.getSmartButtons().drawButtons(state.source, canvas, state.pageNo, pageView);
    }

    /**
     * Sends an element's children as MIDI commands, under the same conditions as openMediaForPage
     * but with false as the third argument.
     */
    protected void openPageEntries(DrawElement currentElement) {
        if ( currentElement == null || !(contextRef.get() instanceof MainActivity) ||
                currentElement.children.size() == 0 || host.midiHelper == null || !host.midiHelper.hasConnections() )
            return;

        ((MainActivity)contextRef.get()).sendMidiCommands(currentElement.children, true, false, null);
    }
}
