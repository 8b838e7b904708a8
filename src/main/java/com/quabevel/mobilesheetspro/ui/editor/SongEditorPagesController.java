/*
 * Page controller for the song editor's preview. The page mode is fixed at 0, and the empty view
 * is a touch-disabled NoOverlayPageView fed by EditorPageAdapter. Page width and height follow the
 * screen orientation, and an optional hook runs after each song load.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import android.content.res.Configuration;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.quabevel.mobilesheetspro.adapter.AbstractPageView;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.LimitedPageController;
import com.quabevel.mobilesheetspro.database.Song;

public class SongEditorPagesController extends LimitedPageController {
    Runnable songLoadedHook;

    public SongEditorPagesController(CoreApplication appContext, AppCompatActivity activity) {
        super(appContext, activity);
    }

    @Override
    public int getPageMode(Song song) {
        return 0;
    }

    @Override
    public void showEmptyView() {
        // viewMode is reset to 0 before the new view is attached.
        viewMode = 0;
        AbstractPageView view = new NoOverlayPageView(getActivity());
        attachPageView(view, new EditorPageAdapter(getActivity(), this), false);
        // Touch is turned off after attachPageView, so the preview does not react to touch input.
        view.setTouchEventsEnabled(false);
    }

    @Override
    public void attach(View view, boolean leftHanded) {
        super.attach(view, leftHanded);
        // Runs after super.attach, which these calls depend on; the renderer's zoom scaling is
        // turned off and the view refreshed once.
        setRenderCounts(3, 3);
        getRenderer().setScalingEnabled(false);
        getPageView().refreshAllPages();
    }

    @Override
    public int getPageWidth() {
        // In landscape, viewSize is used as it is; in portrait, x and y are swapped. For example,
        // a viewSize of 1200x800 gives a width of 800 and a height of 1200 in portrait.
        return getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? viewSize.x : viewSize.y;
    }

    @Override
    public int getPageHeight() {
        return getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? viewSize.y : viewSize.x;
    }

    /** Runs the hook after each song load. */
    public void setOnSongLoadedHook(Runnable hook) {
        // Passing null removes the hook.
        songLoadedHook = hook;
    }

    @Override
    protected void onSongLoaded() {
        // With no hook set, a song load causes no extra work here.
        if (songLoadedHook != null) {
            songLoadedHook.run();
        }
    }
}
