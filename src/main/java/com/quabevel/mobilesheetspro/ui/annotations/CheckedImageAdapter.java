/*
 * Shows a list of CheckedItem objects as rows with a checkbox, an icon and a label, and uses the
 * same rows for the drop-down list. getView reuses row views through a ViewHolder kept in the
 * row's tag. Each checkbox's tag holds the item that row currently shows, so the one listener
 * attached when the row is inflated writes check changes back to whichever item the reused row
 * displays. setSelectedPosition marks one row as activated and redraws every row.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ViewIds;

import java.util.List;

public class CheckedImageAdapter extends ArrayAdapter<CheckedItem> {

    /**
     * Holds the views of one row.
     */
    static class ViewHolder {
        CheckBox checkbox;
        ImageView icon;
        TextView label;
    }

    /**
     * Applied only when a row is first inflated, and only if it is not black, so calling
     * setTextColor later does not restyle rows that already exist.
     */
    int textColor = Color.BLACK;

    List<CheckedItem> items = null;
    LayoutInflater inflater;

    public CheckedImageAdapter(Context context, List<CheckedItem> _items) {
        super(context, LayoutIds.checked_image_item, _items);
        inflater = LayoutInflater.from(context);
        items = _items;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /** The row shown as the current one; -1 for none. */
    int selectedPosition = -1;

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows use exactly the same layout and binding as the closed view.
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        CheckedItem item = items.get(position);

        final ViewHolder holder;
        if(row == null) {
            row = inflater.inflate(LayoutIds.checked_image_item, parent, false);
            holder = new ViewHolder();
            holder.checkbox = row.findViewById(ViewIds.checkbox);
            holder.icon = row.findViewById(ViewIds.icon);
            holder.label = row.findViewById(ViewIds.text);
            row.setTag(holder);
            if(textColor != Color.BLACK)
                holder.label.setTextColor(textColor);
            // The listener is attached once per inflated row and reads the item from the checkbox
            // tag rather than capturing it, so it follows the row as it is reused for other
            // positions.
            holder.checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // update the item currently stored in the checkbox tag
                CheckedItem i = (CheckedItem) holder.checkbox.getTag();
                i.setChecked(buttonView.isChecked());
            });
            holder.checkbox.setTag(item);
        } else {
            holder = (ViewHolder) row.getTag();
            // The tag must point at the new item before setChecked runs below, because setChecked
            // fires the listener; with the old tag still in place, the new item's state would be
            // written into the previous item.
            holder.checkbox.setTag(item);
        }

        holder.checkbox.setChecked(item.checked);
        holder.icon.setImageDrawable(item.icon);
        holder.label.setText(item.text);

        // A selectedPosition of -1 matches no row, so no row is highlighted.
        row.setActivated(position == selectedPosition);
        return row;
    }
}
