/*
 * Base adapter that adds a multi-select mode to a list of SongEntry items. enterSelectionMode
 * saves the ListView's item click listener and replaces it, so taps toggle an entry's checked flag
 * and report to the subclass through onItemSelectionChanged. When a listener was given, the taps
 * also update selectedItems. exitSelectionMode clears every checked flag and restores the saved
 * listener. Entering while already selecting, or exiting while not, does nothing.
 */
package com.quabevel.mobilesheetspro.adapter;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public abstract class SelectableListAdapter extends BaseAdapter {
	public ArrayList<SongEntry> items;
	
	ListView listView;
	AdapterView.OnItemClickListener originalClickListener;
	SelectionListener selectionListener;
	
	boolean selectionMode=false;
	ArrayList<SongEntry> selectedItems=new ArrayList<SongEntry>();
	
	public interface SelectionListener {
		void onItemToggled(SongEntry song, int position, boolean selected);
		void onSelectionChanged();
	}
	
	public void exitSelectionMode() {
		if(selectionMode) {			
			selectionMode=false;
			
			for(SongEntry se : selectedItems) {
				se.checked=false;
			}
			
			selectedItems.clear();
			
			// The saved listener is restored and the list view and listeners are dropped, so the
			// next selection mode starts with none held.
			listView.setOnItemClickListener(originalClickListener);
			listView=null;
			originalClickListener=null;
			selectionListener=null;
			
			this.notifyDataSetChanged();
		}
	}
	
	public ArrayList<SongEntry> getSelectedItems() {
		return selectedItems;
	}
	
	public void refreshSelection() {
		// The selection is rebuilt from every entry whose song has the same runtime class as the
		// first selected song's. It does nothing outside selection mode or with an empty
		// selection.
		if(!selectionMode || selectedItems.size()==0) return;
		
		Class<?> classType = selectedItems.get(0).song.getClass();
		
		for(SongEntry se : selectedItems) {
			se.checked=false;
		}
		
		selectedItems.clear();
		
		for(SongEntry entry : items) {
			if(entry.song!=null && entry.song.getClass() == classType) {
				entry.checked=true;
				selectedItems.add(entry);
			}
		}
		
		this.notifyDataSetChanged();
		
		if(selectionListener!=null)
			selectionListener.onSelectionChanged();
	}
	
	public void enterSelectionMode(ListView listView, int startPosition, SelectionListener listener) {
		if(selectionMode) return;
		
		selectedItems.clear();
		
		selectionMode=true;
		
		this.listView=listView;
		this.originalClickListener=listView.getOnItemClickListener();
		this.selectionListener = listener;
		
		int length = items.size();
		
		// Only the start position is checked. An out-of-range start leaves every entry unchecked.
		for(int i = 0; i < length; ++i) {
			items.get(i).checked = (i==startPosition);
		}
		
		listView.setOnItemClickListener((parent, itemView, position, id)->{
			if (!(position >= items.size())) {
				SongEntry entry = items.get(position);

				// Entries without a song can't be toggled.
				if (entry.song == null) {
					return;
				}

				entry.checked = !entry.checked;

				onItemSelectionChanged(itemView, position, entry.checked);

				// selectedItems changes only when a listener was given; without one, only the
				// checked flags change.
				if (selectionListener != null) {
					if (entry.checked) {
						selectedItems.add(entry);
					} else {
						selectedItems.remove(entry);
					}

					selectionListener.onItemToggled(entry, position, entry.checked);
				}
			}
		});
		
		this.notifyDataSetChanged();
		
		// The start item is added only if in range and it has a song; its checked flag was already
		// set above either way.
		if(selectionListener!=null && startPosition >= 0 && startPosition < length && items.get(startPosition).song != null) {
			selectedItems.add(items.get(startPosition));
			selectionListener.onItemToggled(selectedItems.get(0), startPosition, true);
		}
	}

	protected abstract void onItemSelectionChanged(View view, int position, boolean selected);
}
