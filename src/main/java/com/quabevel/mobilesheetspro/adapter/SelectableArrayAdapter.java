package com.quabevel.mobilesheetspro.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * ArrayAdapter that draws the selected row's text in selectedColor and every other row in
 * normalColor.
 */
public class SelectableArrayAdapter extends ArrayAdapter<String>
{	
	boolean useCustomTextSize = false;
	float customTextSize = 0.0f;
	int textViewId = -1;
	int selectedPosition = -1;
	int selectedColor = 0xff368f25;
	int normalColor = Color.BLACK;

	final String[] itemArray;
	final ArrayList<String> itemList;
	
	public SelectableArrayAdapter(Context context, int srcResId, int textViewId, String[] items)
	{
		super(context, srcResId, textViewId, items);
		this.textViewId = textViewId;
		this.itemArray = items;
		// Exactly one of itemArray and itemList is non-null, depending on the constructor used.
		itemList = null;
	}

	public SelectableArrayAdapter(Context context,
			int srcResId, int textViewId, ArrayList<String> items) {
		super(context, srcResId, textViewId, items);
		this.textViewId = textViewId;
		this.itemList = items;
		itemArray = null;		
	}
	
	public void setNormalColor(int color) {
		normalColor = color;
		// A light text colour is for a dark list (the device lists, the audio panel's tracks), where
		// the dark green doesn't read: the selected row is bright green, as in the other dark lists.
		if (Color.luminance(color) > 0.5f)
			selectedColor = Color.GREEN;
	}

	public int getSelectedPosition()
	{
		return selectedPosition;
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{	
		TextView textView = null;
		View view = super.getView(position, convertView, parent);
		
		if(convertView == null) {			
			// The text view is cached in the row tag only when the inflated view has no tag yet.
			// Otherwise textView stays null and the row is not restyled.
			if(view.getTag() == null) {
				textView = (TextView)view.findViewById(textViewId);
				view.setTag(textView);
			}
		}
		else
			textView = (TextView)view.getTag();
		
		
		if(textView != null) {		
			if(itemArray != null)
				textView.setText(itemArray[position]);
			else if (itemList != null)
				textView.setText(itemList.get(position));

			if(position == selectedPosition) {
				textView.setTextColor(selectedColor);
			}
			else
				textView.setTextColor(normalColor);
			
			// The custom size applies only with a non-negative textViewId and the flag set.
			if(textViewId >= 0 && useCustomTextSize)
				textView.setTextSize(customTextSize);
		}
		
		return view;
	}
	
	public void setCustomTextSize(float size, boolean flag)
	{
		useCustomTextSize = flag;
		customTextSize = size;
	}
	
	/**
	 * Without force, the new selection shows only when rows are next bound.
	 */
	public void setSelectedPosition(int position, boolean force)
	{	
		selectedPosition = position;
		
		if(force)
			notifyDataSetChanged();
	}
	
	/**
	 * Null when the adapter was built from a list.
	 */
	public String[] getItems()
	{
		return itemArray;
	}

}
