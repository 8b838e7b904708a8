/*
 * Shows an array of strings as single-text rows, drawing the row at selectedPosition in green
 * unless plain styling is on. Rows are inflated from layoutResId, and each row keeps its TextView
 * in the row tag so later binds skip the lookup. The constructors choose the layout: the row with
 * a remove icon by default, the remove or draggable row from a flag, or any layout id with an
 * explicit plain flag.
 */
package com.quabevel.mobilesheetspro.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ViewIds;

public class StringListAdapter extends SelectableArrayAdapter {
    /**
     * getView inflates this itself rather than using the superclass's layout, so each constructor
     * sets it to the same id it passes to super.
     */
    int layoutResId = LayoutIds.list_item_click_remove;
    /**
     * Plain style ignores selection and draws all text black.
     */
    boolean plainStyle = false;
    Context context = null;

    public StringListAdapter(Context context, String[] objects) {
        super(context, LayoutIds.list_item_click_remove, ViewIds.text, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        TextView v;
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(layoutResId, parent, false);
            v = (TextView) row.findViewById(ViewIds.text);
            row.setTag(v);
        } else {
            v = (TextView) row.getTag();
        }

        // If the layout has no view with the text id, or there is no item array, the row is
        // returned unbound.
        if (v != null && itemArray != null) {
            String item = itemArray[position];
            v.setText(item);

            if (!plainStyle && position == selectedPosition)
                v.setTextColor(Color.GREEN);
            else if (!plainStyle)
                v.setTextColor(Color.WHITE);
            else
                v.setTextColor(Color.BLACK);

            // The custom size is applied on every bind while enabled; otherwise the layout's size
            // stays.
            if (useCustomTextSize)
                v.setTextSize(customTextSize);
        }

        return row;
    }

    public StringListAdapter(Context context, String[] objects, boolean showDeleteIcon) {
        // The flag picks the same layout for super and for layoutResId: true gives the remove-icon
        // row, false the draggable row.
        super(context, (showDeleteIcon) ? LayoutIds.list_item_click_remove : LayoutIds.list_item_draggable, ViewIds.text, objects);
        this.context = context;
        this.layoutResId = (showDeleteIcon) ? LayoutIds.list_item_click_remove : LayoutIds.list_item_draggable;
    }

    public StringListAdapter(Context context, int layoutId, String[] objects, boolean plain) {
        super(context, layoutId, ViewIds.text, objects);
        this.context = context;
        this.layoutResId = layoutId;
        this.plainStyle = plain;
    }
}
