package com.quabevel.mobilesheetspro.bookmarks;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.LinkTouchHandler;
import com.quabevel.mobilesheetspro.core.SheetViewController;
import com.quabevel.mobilesheetspro.core.SmartButtons;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.ui.annotations.AnnotationsActivity;
import com.quabevel.mobilesheetspro.ui.common.TintableImageButton;

import java.util.ArrayList;

/**
 * The overlay over a shown song: a top bar with the title, the page number and a button per
 * panel, the page seek bar, the quick action bar and the next-up preview. A page tap shows or
 * hides it. The panels (setlist, bookmarks, links, smart buttons, metronome) open one at a time
 * above the seek bar. It also holds the page's link and smart button layers.
 */
public class ReaderOverlay {
    final CoreApplication app;
    final SheetViewController host;
    final Activity activity;

    final View topBar;
    final ViewGroup bottomLayout;
    final TextView titleView;
    final TextView pageNumberView;
    final TextView playbackView;
    final TextView capoView;
    final String capoLabel;

    final PageSeekController pageSlider;
    final QuickActionBar quickActions;
    final NextUpController nextUp;
    final TintableImageButton audioButton;
    final LinkTouchHandler linkTouchHandler;
    final SmartButtons smartButtons;

    final ArrayList<Panel> panels = new ArrayList<>();
    final Panel setlistPanel;
    final Panel bookmarksPanel;
    final Panel linksPanel;
    final Panel smartButtonsPanel;
    final Panel metronomeSettings;

    boolean visible = false;
    int mode = 0;

    /**
     * One overlay panel: its view is shown in the bottom area, above the seek bar, and showing it
     * closes the panel shown before.
     */
    public class Panel {
        final View view;

        Panel(View view, int buttonId) {
            this.view = view;
            panels.add(this);
            View button = activity.findViewById(buttonId);
            if (button != null)
                button.setOnClickListener(v -> toggle());
        }

        public boolean isShowing() {
            return view.getParent() == bottomLayout;
        }

        public void show() {
            for (Panel p : panels) {
                if (p != this)
                    p.hide();
            }
            if (!isShowing()) {
                if (view.getParent() != null)
                    ((ViewGroup) view.getParent()).removeView(view);
                bottomLayout.addView(view, 0);
            }
        }

        public void hide() {
            if (isShowing())
                bottomLayout.removeView(view);
        }

        public void toggle() {
            if (isShowing())
                hide();
            else
                show();
        }
    }

    public ReaderOverlay(CoreApplication app, SheetViewController host) {
        this.app = app;
        this.host = host;
        this.activity = host.getActivity();
        topBar = activity.findViewById(ViewIds.overlayTopLayout);
        bottomLayout = activity.findViewById(ViewIds.overlayBottomLayout);
        titleView = activity.findViewById(ViewIds.songTitle);
        pageNumberView = activity.findViewById(ViewIds.pageNum);
        playbackView = activity.findViewById(ViewIds.tvPlaybackTime);
        capoView = activity.findViewById(ViewIds.tvScoreCapo);
        capoLabel = activity.getString(StringResourceIds.labelCapo);

        pageSlider = host.getStatusController();
        quickActions = new QuickActionBar(host);
        audioButton = quickActions.playerButton;
        nextUp = new NextUpController(activity, new NextUpProviderAdapter(this));
        linkTouchHandler = new LinkTouchHandler(host, pageNumberView);
        smartButtons = new SmartButtons(host);

        setlistPanel = new Panel(host.getScrollController().getView(), ViewIds.btnSetlist);
        bookmarksPanel = new Panel(host.getSliderController().getPanel(), ViewIds.btnBookmarks);
        linksPanel = new Panel(host.getPageLoader().getView(), ViewIds.btnLinks);
        smartButtonsPanel = new Panel(host.getAnnotationController().getView(), ViewIds.btnSmartButtons);
        metronomeSettings = new Panel(host.getGestureController().getView(), ViewIds.btnMetronome);
        View annotate = activity.findViewById(ViewIds.btnAnnotations);
        if (annotate != null)
            annotate.setOnClickListener(v -> activity.startActivity(new Intent(activity, AnnotationsActivity.class)
                    .putExtra(AnnotationsActivity.EXTRA_SONG_ID, host.getCurrentSong().index).putExtra(AnnotationsActivity.EXTRA_PAGE, host.getCurrentSubPage())));
    }

    /**
     * Hides the status bar while reading when the settings ask for it, or dims it.
     */
    public static void applySystemUiVisibility(Activity activity) {
        if (activity == null)
            return;
        int flags = 0;
        if (ScoreSettings.hideStatusBar)
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        else if (ScoreSettings.dimStatusBar)
            flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    public View getTopBar() {
        return topBar;
    }

    public PageSeekController getPageSlider() {
        return pageSlider;
    }

    /**
     * The height the overlay covers at the bottom of the page.
     */
    public int getPageSliderIndex() {
        return pageSlider.getVisibleHeight();
    }

    public QuickActionBar getHostLayout() {
        return quickActions;
    }

    public TintableImageButton getAutoScrollButton() {
        return quickActions.autoScrollButton;
    }

    public LinkTouchHandler getLinkTouchHandler() {
        return linkTouchHandler;
    }

    public SmartButtons getSmartButtons() {
        return smartButtons;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        topBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        pageSlider.shown = visible;
        pageSlider.refreshVisibility();
        if (visible) {
            refresh();
            quickActions.showQuickActions();
            host.getAudioPlayer().showIfPlaylistReady();
        } else {
            for (Panel p : panels)
                p.hide();
            host.getAudioPlayer().fadeOutIfNeeded();
            applySystemUiVisibility(activity);
        }
    }

    public void show() {
        setVisible(true);
    }

    public void hide() {
        setVisible(false);
    }

    public void toggle() {
        setVisible(!visible);
    }

    /**
     * Hides the bars; panels close with them.
     */
    public void hideBars(boolean animate) {
        setVisible(false);
    }

    public boolean isPopupShowing() {
        for (Panel p : panels) {
            if (p.isShowing())
                return true;
        }
        return false;
    }

    public void toggleTableOfContents() {
        setlistPanel.toggle();
    }

    public void toggleBookmarks() {
        bookmarksPanel.toggle();
    }

    public void nextPage() {
        host.canScrollForward();
    }

    /** Switches between the 2-page view (adapter type 1) and single pages (type 0), and saves it. */
    public void toggleTwoPageMode() {
        host.applyAdapterType(host.getViewMode() == 1 ? 0 : 1, true, null);
    }

    /**
     * The page zoom's step: 0 none, 1 placing the first half, 2 the second.
     */
    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Leaves page zoom, link mode and smart button editing.
     */
    public void exitModes() {
        mode = 0;
        setTouchLinkMode(false);
        smartButtons.setEditMode(false);
    }

    public boolean hasActiveLink() {
        return linkTouchHandler.isLinkMode();
    }

    public boolean hasActiveTool() {
        return smartButtons.getPlacing();
    }

    public boolean hasActiveSelection() {
        return smartButtons.getEditMode();
    }

    public void setTouchLinkMode(boolean linkMode) {
        linkTouchHandler.setLinkMode(linkMode);
        if (host.getPageView() != null)
            host.getPageView().invalidateChildViews();
    }

    /**
     * The page seek bar; it slides out with the reader when the library slides in.
     */
    public View getHorizontalThumb() {
        return pageSlider.seekLayout;
    }

    /**
     * The quick action column; it slides out with the reader when the library slides in.
     */
    public View getVerticalThumb() {
        return quickActions.quickActionBox;
    }

    /**
     * Hides both thumbs while the library covers the reader; VISIBLE brings back only those that
     * the overlay shows.
     */
    public void setThumbVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            pageSlider.refreshVisibility();
            quickActions.quickActionBox.setVisibility(quickActions.visible ? View.VISIBLE : View.GONE);
        } else {
            pageSlider.seekLayout.setVisibility(visibility);
            quickActions.quickActionBox.setVisibility(visibility);
        }
    }

    /**
     * Shows the performance mode's state on the quick action bar's button.
     */
    public void updatePerformanceMode() {
        quickActions.perfButton.setChecked(ScoreSettings.performanceMode);
    }

    public void refreshSmartButtons(boolean relayout) {
        if (relayout)
            host.getPageView().relayoutAllPages();
        else
            host.getPageView().invalidateChildViews();
    }

    public void setSongTitle(Song song) {
        titleView.setText(song != null ? song.title : "");
    }

    /**
     * Shows the page within the song as "page / pages", counting from 1.
     */
    public void updatePageNumber(Song song, int subPage) {
        pageNumberView.setText(song != null ? (subPage + 1) + " / " + song.totalPages : "");
    }

    public void clearTitleAndPage() {
        titleView.setText("");
        pageNumberView.setText("");
    }

    /**
     * Shows the audio player's time on the bar, or hides it.
     */
    public void setPlaybackText(String text, boolean show) {
        playbackView.setText(text);
        playbackView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Restarts the quick action bar's wait before it hides itself.
     */
    public void resetHideTimer() {
        quickActions.scheduleAutoHide();
    }

    /**
     * Lays the bar out again after a label on it appeared or went.
     */
    public void updateLayoutMargins() {
        topBar.requestLayout();
    }

    public void refresh() {
        Song song = host.getCurrentSong();
        setSongTitle(song);
        updatePageNumber(song, host.getCurrentSubPage());
    }

    /**
     * Refreshes the bars and tells whether they are shown.
     */
    public boolean refreshAll() {
        refresh();
        pageSlider.refreshVisibility();
        // The next song's title shows on the last page before it (mode 1) or all the time (mode 2).
        if (ScoreSettings.nextUpMode == 2)
            nextUp.show(nextUp.provider.getNextSong());
        else
            nextUp.applyStyle();
        return visible;
    }
}
