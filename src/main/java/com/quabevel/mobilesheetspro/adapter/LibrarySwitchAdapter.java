/*
 * Fills rows of the list_switch_library layout from label/value pairs and marks two separate
 * positions: the row at activeIndex has its label colored, and the row at selectedIndex shows its
 * icon. setSelectedIndex always refreshes the list, while setActiveIndex refreshes it only when
 * asked.
 */
package com.quabevel.mobilesheetspro.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.StringPair;

import java.util.ArrayList;

public class LibrarySwitchAdapter extends BaseAdapter
{
    public LibrarySwitchAdapter(Context context, ArrayList<StringPair> items)
    {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    /**
     * The selected index starts at 0, so the first row shows the icon until it is changed.
     */
    int selectedIndex = 0;
    public void setSelectedIndex(int index)
    {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    ArrayList<StringPair> items = new ArrayList<StringPair>();
    LayoutInflater inflater;

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public Object getItem(int i)
    {
        return items.get(i);
    }

    /**
     * A fresh row stores its three child views in a holder kept in the view's tag, and recycled
     * rows read it back. Every bound row has its color and icon visibility set again, so a
     * recycled row never keeps the marks of an earlier position.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        ViewHolder holder;
        if (view == null)
        {
            view = inflater.inflate(LayoutIds.list_switch_library, viewGroup, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) view.findViewById(ViewIds.image);
            holder.text = (TextView) view.findViewById(ViewIds.text);
            holder.caption = (TextView) view.findViewById(ViewIds.caption);

            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }
        // A recycled view without a holder tag is returned as it is.
        if(holder != null)
        {
            holder.text.setText(items.get(i).label);
            holder.caption.setText(items.get(i).value);

            if(i == activeIndex)
            {
                holder.text.setTextColor(activeColor);
            }
            else
            {
                holder.text.setTextColor(inactiveColor);
            }

            if (i == selectedIndex)
            {
                holder.icon.setVisibility(View.VISIBLE);
            }
            else
            {
                // INVISIBLE keeps the icon's space, so labels stay aligned whether or not a row is
                // selected.
                holder.icon.setVisibility(View.INVISIBLE);
            }
        }
        return view;
    }

    /**
     * -1 leaves every label in inactiveColor until an active index is set.
     */
    int activeIndex = -1;
    int activeColor = 0xFF368F25;
    int inactiveColor = Color.WHITE;

    public int getActiveIndex()
    {
        return activeIndex;
    }

    // Tells the adapter which index is active
    public void setActiveIndex(int index, boolean refresh)
    {
        activeIndex = index;
        // Passing false lets the caller change the index without redrawing the list yet.
        if(refresh)
            notifyDataSetChanged();
    }


    class ViewHolder
    {
        ImageView icon;
        TextView text;
        TextView caption;
    }
}
