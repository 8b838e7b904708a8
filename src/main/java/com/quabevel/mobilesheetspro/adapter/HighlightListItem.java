/*
 * Song list entry with a highlighted flag, set at construction and public afterward. Adapters
 * paint rows that have the flag set with the shared highlightColor.
 */
package com.quabevel.mobilesheetspro.adapter;

import android.graphics.Color;

import com.quabevel.mobilesheetspro.database.Sortable;

public class HighlightListItem extends SongEntry {
	static final int highlightColor=Color.rgb(140, 188, 229);
	
	public boolean highlighted=false;
	public HighlightListItem(String top, String bottom, Sortable song, boolean important, boolean checked, boolean highlight) {
		super(top,bottom,song,important,checked);
		
		highlighted=highlight;
	}
	
}
