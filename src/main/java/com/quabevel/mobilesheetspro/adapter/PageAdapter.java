/*
 * Supplies one PageView per page of the SheetController to an adapter-backed view. getView reuses
 * the given PageView or builds a new one, sized to the controller's page view width and the
 * parent's height. If the page's PageState is idle with a bitmap, it hands that render to the
 * view. Otherwise, when a setlist exists, it shows a missing-file error or sends the page to be
 * rendered again. The Context is held weakly, so a view built after the Context is collected gets
 * null.
 */
package com.quabevel.mobilesheetspro.adapter;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.core.SheetController;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.render.PageState;
import com.quabevel.mobilesheetspro.ui.views.PageView;

import java.lang.ref.WeakReference;

public class PageAdapter extends BaseAdapter
{
	protected final SheetController document;
	protected final WeakReference<Context> contextRef;

	public PageAdapter(Context context, SheetController document) {
		contextRef = new WeakReference<>(context);
		this.document = document;
	}
	
	public int getCount() {
		return document.getPageCount();
	}

	/**
	 * Pages have no item object; rows are addressed only by position.
	 */
	public Object getItem(int position) {
		return null;
	}

	/**
	 * Every position reports id 0.
	 */
	public long getItemId(int position) {
		return 0;
	}

	public android.view.View getView(int position,
			android.view.View convertView, ViewGroup parent) {
		PageView pageView;
		if(convertView == null) {
			// The width comes from the controller's page view and the height from the parent, so a
			// parent not yet laid out gives height 0.
			pageView = new PageView(contextRef.get(), this.document, new Point((int)this.document.getPageView().getViewWidth(), parent.getHeight()));
		}
		else {
			pageView = (PageView) convertView;
		}

		PageState renderData = document.getRenderData(position);
		// A render is used only when it is finished (Idle) and has a bitmap; any other state goes
		// to the else branch.
		if(renderData != null && renderData.bitmap != null && renderData.state == PageState.RenderState.Idle) {
			// isReady is read before setPageData so that onPageMeasured runs only the first time a
			// view receives page data.
			boolean isSet = pageView.isReady();
			pageView.setPageData(renderData);

			if(!isSet)
				document.getPageView().onPageMeasured(pageView);
		}
		else {
			Setlist setlist = document.getSetlist();
			if(setlist != null) {
				int songIndex = document.getSetlist().toSongOffset(position);
                // With no current song or an empty song, nothing is set and the view is returned
                // as it was.
                if (document.getCurrentSong() != null && document.getCurrentSong().pages.size() > 0) {
                    if (document.getRenderer().isMissingPage(position)) {
                        // render error
                        int songOffset = document.getSetlist().toSongOffset(position);
                        // The song for the error message is looked up by
                        // getSubPageCountAt(position), and its page name by the song offset.
                        Song errorSong = document.getSongAt(document.getSubPageCountAt(position));
                        String errorFile = "";
                        if (errorSong != null)
                            errorFile = errorSong.getPageName(songOffset);

                        // The string resource is formatted with the missing file name, which stays
                        // empty when the song lookup returns null.
                        String errorString = document.getActivity().getString(StringResourceIds.file_does_not_exist, errorFile);
                        pageView.showLoadError(errorString, errorSong);
                    } else {
                        // resend the page for rendering
                        pageView.setPage(songIndex, position, document.getZoomScale(document.getSongAt(document.getSubPageCountAt(position)), position, songIndex));
                        // retain tile offset
                        if (renderData != null && renderData.tileOffset != null)
                            pageView.getPageData().tileOffset = new Point(renderData.tileOffset.x, renderData.tileOffset.y);
                    }
                }

			}
			else {
				// Without a setlist, the view shows an error with an empty message and no song.
				pageView.showLoadError("", null);
			}
		}


		return pageView;
	}

}
