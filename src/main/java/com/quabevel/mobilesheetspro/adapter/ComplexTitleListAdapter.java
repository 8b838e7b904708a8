/*
 * Extends the sectioned list adapter so that rows whose item is a HighlightListItem get a
 * highlight background. The parent builds or recycles each row view. This code then recolors or
 * installs a HighlightDrawable, keeping the row's earlier background so it can be put back once
 * the item is no longer highlighted.
 */
package com.quabevel.mobilesheetspro.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;

public class ComplexTitleListAdapter extends SectionedListAdapter {
	int titleLayout;

	public ComplexTitleListAdapter(Context context) {
		super(context);
		titleLayout=ViewIds.list_complex_title;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view=super.getView(position, convertView, parent); 
		
		if(view!=null) {
			Object item = items.get(position);
			if(item instanceof HighlightListItem) {
				HighlightListItem highlight = (HighlightListItem)item;
				Drawable bg = view.getBackground();
				// A recycled row may already carry a HighlightDrawable. It is recolored only when
				// its paint color differs, so repeated binds leave it alone.
				if(bg!=null && bg instanceof HighlightDrawable) {
					HighlightDrawable highDrawable = (HighlightDrawable)bg;
					
					if(highlight.highlighted) {
						if(highDrawable.paint.getColor()!=HighlightListItem.highlightColor) {
							highDrawable.setColor(HighlightListItem.highlightColor);						
						}
					} else if(LibrarySettings.alternateRowColor==0) {
						// The saved background is restored only while alternateRowColor is 0.
						// Otherwise the highlight drawable stays on the row.
						view.setBackgroundDrawable(highDrawable.originalBackground);
					}
					
				} else if(highlight.highlighted){
					// The first time a row is highlighted, its current background is saved in
					// originalBackground before being replaced; the non-highlighted branch above
					// restores it.
					HighlightDrawable nbg = new HighlightDrawable(HighlightListItem.highlightColor,-14575885); 
					nbg.originalBackground=view.getBackground();
					view.setBackgroundDrawable(nbg);			    
				} 
			}
		}
		
		return view;
	}
}
