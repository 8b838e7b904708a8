/*
 * Builds the page views that the song editor's pager shows, reusing a recycled PageView when one
 * is passed in. For each position it asks the SheetController for render data, and a finished
 * render is set on the view directly. Otherwise, if a setlist and a current song exist, the page
 * is loaded at its song-relative offset and zoom, or a missing-file error is shown. If there are
 * no pages, no setlist or no song, the view shows the prompt to add a file.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import com.quabevel.mobilesheetspro.adapter.PageAdapter;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.core.SheetController;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.render.PageState;
import com.quabevel.mobilesheetspro.ui.views.PageView;

public class EditorPageAdapter extends PageAdapter {
    public EditorPageAdapter(Context context, SheetController document) {
        super(context, document);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PageView pageView;

        if (convertView == null) {
            // A new view is sized to the parent's current width and height.
            pageView = new PageView(contextRef.get(), document, new Point(parent.getWidth(),
                    parent.getHeight()));
        } else {
            pageView = (PageView) convertView;
        }

        // This is null when no render job exists for the position, which sends it down the loading
        // branches below.
        PageState job = document.getRenderData(position);
        // A finished render (bitmap present, state Idle) is shown directly; onPageMeasured fires only
        // when the view was not ready before.
        if (job != null && job.bitmap != null && job.state == PageState.RenderState.Idle) {
            // Remember whether the view was ready before the data is set
            boolean previouslyReady = pageView.isReady();
            pageView.setPageData(job);
            if (!previouslyReady) {
                document.getPageView().onPageMeasured(pageView);
            }
        } else if (document.getSetlist() != null && document.getCurrentSong() != null) {
            // The position counts across the whole setlist, and toSongOffset maps it to the page
            // index inside its own song.
            int page = document.getSetlist().toSongOffset(position);

            if (document.getCurrentSong().pages.size() > 0) {
                if (document.getRenderer().isMissingPage(position)) {
                    int pageNum = document.getSetlist().toSongOffset(position);
                    // The result of getSubPageCountAt is used as the song index for getSongAt. A
                    // null song gives an empty page name and a null song in the error view.
                    Song s = document.getSongAt(document.getSubPageCountAt(position));
                    String pageName = s == null ? "" : s.getPageName(pageNum);

                    pageView.showLoadError(
                            document.getActivity().getString(StringResourceIds.file_does_not_exist,
                                    pageName), s);
                } else {
                    // The zoom scale is looked up for the song at this position and its
                    // song-relative page.
                    pageView.setPage(page, position, document.getZoomScale(document.getSongAt(document.getSubPageCountAt(position)), position, page));

                    // A new Point is made so the view's page data does not share the job's Point
                    // object.
                    if (job != null && job.tileOffset != null) {
                        pageView.getPageData().tileOffset = new Point(job.tileOffset.x, job.tileOffset.y);
                    }
                }
            } else {
                // The current song has no pages, so the view shows the prompt to add a file
                // instead of loading a page.
                pageView.showLoadError(contextRef.get().getString(StringResourceIds.add_a_file_msg), null);
            }
        } else {
            pageView.showLoadError(contextRef.get().getString(StringResourceIds.add_a_file_msg), null);
        }

        return pageView;
    }
}
