/*
 * Supplies page views for the crop screen. A new view is a CropOverlay sized to the parent and
 * wired to the given crop listener, while a recycled view is reused as it is. If the page's render
 * data is missing, has no bitmap or is not idle, the view is asked to load the page by its song
 * offset and zoom. Otherwise the ready data is attached directly and the controller's page view is
 * told the page was measured.
 */
package com.quabevel.mobilesheetspro.adapter;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import com.quabevel.mobilesheetspro.core.SheetController;
import com.quabevel.mobilesheetspro.render.PageState;
import com.quabevel.mobilesheetspro.ui.views.CropOverlay;
import com.quabevel.mobilesheetspro.ui.views.PageView;

public class CropPageAdapter extends PageAdapter {
	CropOverlay.CropListener cropListener;
	public CropPageAdapter(Context context, SheetController document, CropOverlay.CropListener cropListener) {
		super(context,document);
		
		this.cropListener=cropListener;
	}
	
	@Override
	 public View getView(int position, View convertView, ViewGroup parent) {
		PageView pageView;
		if(convertView==null) {
			// Only new views get the crop listener; recycled ones keep the listener set when they
			// were created.
			CropOverlay crop=new CropOverlay(contextRef.get(),document,new Point(parent.getWidth(),parent.getHeight()));
			pageView = crop;
			crop.setCropListener(cropListener);
		} else {
			pageView = (PageView)convertView;		
		}
		
		PageState pageState = document.getRenderData(position);

		if(pageState==null || pageState.bitmap==null || pageState.state!=PageState.RenderState.Idle) {
			// Without a setlist no song offset can be computed, so the view is returned without a
			// page.
			if(document.getSetlist()==null) return pageView;
            
			// Maps the overall position to a key within its song, passed to setPage together with
			// the position.
			int key = document.getSetlist().toSongOffset(position);
			
			pageView.setPage(key, position,
					document.getZoomScale(document.getSongAt(document.getSubPageCountAt(position)), position, key));
		} 
		else {
		
			pageView.setPageData(pageState);
			document.getPageView().onPageMeasured(pageView);
		}
		
		return pageView;		
	}
}
