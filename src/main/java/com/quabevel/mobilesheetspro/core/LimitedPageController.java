/*
 * A sheet controller that turns off annotations and page touch. The base attach runs and is
 * followed by setRenderCounts(1,1). Page views are attached as not current, with touch events
 * disabled. The annotation hooks report nothing, and updatePage does nothing. insertSong wraps a
 * non-null song in a one-song setlist and loads it asynchronously at the given track; a null song
 * is ignored.
 */
package com.quabevel.mobilesheetspro.core;

import android.app.Activity;
import android.view.View;

import com.quabevel.mobilesheetspro.adapter.AbstractPageView;
import com.quabevel.mobilesheetspro.adapter.PageAdapter;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;

public class LimitedPageController extends SheetController {

    public LimitedPageController(CoreApplication mainController, Activity activity) {
        super(mainController, activity);
    }

    @Override
    public void attach(View pageContainer, boolean initial) {
        super.attach(pageContainer, initial);
        setRenderCounts(1,1);
    }

    @Override
    public void insertSong(Song s, int track) {
        if ( s != null ) {
            Setlist sl = new Setlist(s,"");
            loadSongAsync(sl, true, 0, track);
        }
    }

    @Override
    public boolean hasAnnotationOnPage(int page) {
        return false;
    }

    @Override
    public void attachPageView(AbstractPageView pageView, PageAdapter adapter, boolean isCurrentPage) {
        super.attachPageView(pageView, adapter, false);
        pageView.setTouchEventsEnabled(false);
    }

    @Override
    public void releaseAnnotations() {
    }

    @Override
    protected boolean refreshAnnotations(Setlist sl) {
        return false;
    }

    @Override
    public void updatePage(Song song, boolean animate, int flags) {
    }
}
