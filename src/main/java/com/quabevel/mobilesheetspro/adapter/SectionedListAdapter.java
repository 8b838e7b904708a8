/*
 * Presents section headers and the rows of several per-section Adapters as one flat list. The
 * parallel arrays rowTypes, rowOffsets and sectionAdapters map each list position either to a
 * header (type 0, with rowOffsets giving the header index) or to row type-1 of that position's
 * section adapter. This class only reads those arrays. The items list, also indexed by list
 * position, supplies the count and the SongEntry used for checkboxes, greying and icon clicks. In
 * selection mode, getView shows a checkbox on rows that have a song and hides it everywhere else.
 */
package com.quabevel.mobilesheetspro.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class SectionedListAdapter extends SelectableListAdapter implements SheetListAdapter.OnIconClickListener
{
	public interface OnItemSelectedListener
	{
		void onItemSelected(SongEntry entry);
	}

	/**
	 * Sorted by the collator when language sorting is on, otherwise by String order.
	 * getSectionPosition walks the sections in this order.
	 */
	public final Map<String,Adapter> sectionsByName;
	public final StyledArrayAdapter headerAdapter;

	
	public Adapter[] sectionAdapters;
	
	public int[] rowTypes;
	public int[] rowOffsets;
	
	OnItemSelectedListener listener;
	/**
	 * When true, position 1 gets its own view type 2, and the type count rises to 3.
	 */
	boolean hasPinnedRow = false;
	
	public SectionedListAdapter(Context context) {
		if(LibrarySettings.useLanguageSortingRules) {
			sectionsByName = new TreeMap<>(LibrarySettings.collator);
		}
		else
			sectionsByName = new TreeMap<>();

		items = new ArrayList<>();
		// Header text is 4 units smaller than the library text; for example, 18 gives 14.
		headerAdapter = new StyledArrayAdapter(context, LayoutIds.list_header, ViewIds.list_header_title, (LibrarySettings.libraryTextSize-4.0f));
	}

	public void setListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}

	public SongEntry getItemAt(int index) {
        if(index >= 0 && index < items.size())
            return items.get(index);
        else
            return null;
    }

	/**
	 * Sums only the section adapters' rows, excluding headers, unlike getCount, which is the size
	 * of items.
	 */
	public int getTotalCount() {
		int result = 0;
		for(Adapter r : sectionsByName.values())
			result += r.getCount();
		
		return result;
	}

    public int getCount() {
        return items.size();
    }

	public Object getItem(int position) {
		// For example, rowTypes[position] of 3 gives item 2 of sectionAdapters[position].
		int type = rowTypes[position];
		if (type == 0) {
			int idx = rowOffsets[position];
			return headerAdapter.getItem(idx);
		} else {
			Adapter sectionAdapter = sectionAdapters[position];
			if (sectionAdapter != null)
				return sectionAdapter.getItem(type-1);
		}
		
		return null;
	}

	public long getItemId(int position) {
        return position;
	}

	@Override
	public int getItemViewType(int position) {
		// The pinned check comes before rowTypes, so position 1 is never reported as a header
		// while a pinned row exists.
		if (hasPinnedRow && position == 1)
			return 2;

		if (rowTypes[position] == 0)
			return 0;
		else
			return 1;
	}

	@SuppressLint("SetTextI18n")
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int type = rowTypes[position];
		View result = null;

		if (type == 0) {

			int sectionIdx = rowOffsets[position];
			result = headerAdapter.getView(sectionIdx, convertView, parent);
		} else {

			
			Adapter sectionAdapter = sectionAdapters[position];
			type = type - 1;
			// Separate view types for headers keep a recycled header view from being passed to a
			// section adapter.
			result = sectionAdapter.getView(type, convertView, parent);

			// Return null if the section adapter produced no view
			if(result == null)
				return null;
			
			// Assign position to view tag
			SheetListAdapter.ViewHolder holder = (SheetListAdapter.ViewHolder)result.getTag();			
			// The holder's position is replaced by the flat list position, which is the index that
			// items and getItemAt use.
			if(holder != null) {
				holder.position = position;
			}
			
			if(selectionMode) {			
				// Rows whose adapter set no holder get one built here, so later calls find the
				// checkbox through the tag.
				if(holder == null) {
					holder = new SheetListAdapter.ViewHolder();
					holder.titleView = (TextView)result.findViewById(ViewIds.list_complex_title);
					holder.captionView = (TextView)result.findViewById(ViewIds.list_complex_caption);
					holder.checkBox = (CheckBox)result.findViewById(ViewIds.list_checkbox);
					holder.countView = (TextView)result.findViewById(ViewIds.list_count_text);

					result.setTag(holder);
				}

				if(holder.checkBox != null) {

					// Only entries with a song get a checkbox; header-like entries without one
					// have it hidden.
					SongEntry item = items.get(position);
					if(item.song != null) {
						holder.checkBox.setChecked(item.checked);

						if (holder.checkBox.getVisibility() != View.VISIBLE)
							holder.checkBox.setVisibility(View.VISIBLE);
					}
					else if (holder.checkBox.getVisibility() != View.GONE)
						holder.checkBox.setVisibility(View.GONE);
				}
			
			}
			else {				
				if(holder != null && holder.checkBox != null && holder.checkBox.getVisibility() != View.GONE)
					holder.checkBox.setVisibility(View.GONE);				
			}

			// Entries with a custom sort key are greyed. The color is set only when it differs
			// from the current one. Rows left unpainted (alternate row colour None) in a dark list
			// (quick find's dialog) take light colours.
			if (LibrarySettings.skipOneSongGroups && holder != null) {
			    SongEntry item = items.get(position);
			    TypedValue light = new TypedValue();
			    // If the theme does not resolve isLightTheme, dark stays false and the light-list
			    // colours are used.
			    boolean dark = LibrarySettings.alternateRowColor == 0
			            && holder.titleView.getContext().getTheme().resolveAttribute(android.R.attr.isLightTheme, light, true) && light.data == 0;
			    int grey = dark ? Color.LTGRAY : Color.GRAY, black = dark ? Color.WHITE : Color.BLACK;
			    if (item.sortKeyOverridden && holder.titleView.getCurrentTextColor() != grey) {
			        holder.titleView.setTextColor(grey);
                }
                else if (!item.sortKeyOverridden && holder.titleView.getCurrentTextColor() != black) {
			        holder.titleView.setTextColor(black);
                }
            }
		}
		
		return result;
	}

	@Override
	public int getViewTypeCount() {
		if (hasPinnedRow)
			return 3;
		else
			return 2;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers (type 0) cannot be clicked; section rows and the pinned row can.
		return (getItemViewType(position) != 0);
	}

	/**
	 * Headers are appended in call order while the map sorts by name. A repeated name replaces the
	 * map's adapter but adds a second header.
	 */
	public void addSection(String section, Adapter adapter)
	{
		headerAdapter.add(section);
		sectionsByName.put(section, adapter);
	}

	/**
	 * The result is the header position of the matching section, found without regard to case:
	 * each earlier section adds its row count plus 1 for its header. For sections A (3 rows), B (2
	 * rows) and C, C is at 7. The reverse order counts from the last section. No match gives -1.
	 */
	public int getSectionPosition(String query, boolean forwardOrder)
	{
		boolean found = false;
		int pos = 0;
		
		if(forwardOrder) {
			for (String section : sectionsByName.keySet()) {
				if (section.equalsIgnoreCase(query)) {
					found = true;
					break;
				} else {
					Adapter adapter = sectionsByName.get(section);

					pos += adapter.getCount() + 1;
				}
			}
			
			if(!found)
				pos = -1;
		}
		else {
			found = false;
			
			ArrayList<String> charsReversed = new ArrayList<>(sectionsByName.keySet());		
			Collections.reverse(charsReversed);
			
			for (String section : charsReversed) {
				if (section.equalsIgnoreCase(query)) {
					found = true;
					break;
				} else {
					Adapter adapter = sectionsByName.get(section);
					pos += adapter.getCount() + 1;
				}
			}
			
			if(!found)
				pos = -1;
		}
		
		return pos;

	}
	
	@Override
	public void onIconClick(int position) {
		
		if(listener != null) {
		    // getItemAt returns null for an index outside items, and that null reaches the
		    // listener.
		    listener.onItemSelected(getItemAt(position));
		}
	}

	@Override
	protected void onItemSelectionChanged(View item, int position, boolean isSelected) {
		// The row is expected to carry a SheetListAdapter holder with a checkbox, as getView sets
		// up in selection mode.
		SheetListAdapter.ViewHolder holder = (SheetListAdapter.ViewHolder) item.getTag();
		holder.checkBox.setChecked(isSelected);
	}
}
