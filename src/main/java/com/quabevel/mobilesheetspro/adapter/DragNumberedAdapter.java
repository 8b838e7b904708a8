/*
 * Adapter for a drag-reorderable list of plain strings, where each row shows its 1-based number
 * beside the text. The constructor's flag picks a layout with or without a remove control, and
 * getView inflates that same layout itself. It recycles rows through a holder that also keeps the
 * row's original background. The selected row, an optional highlighted row and a dimmed mode are
 * shown by changing text colour and background on each bind.
 */
package com.quabevel.mobilesheetspro.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ViewIds;

public class DragNumberedAdapter extends SelectableArrayAdapter{

    /**
     * Caches the row's two text views and the background the row had when it was inflated, so a
     * highlight can later be undone on a recycled row.
     */
    protected class DragViewHolder{
        public TextView number;
        public TextView text;
        public Drawable background;
    }
    
    LayoutInflater inflater;
    int layoutId = LayoutIds.numbered_item_drag_remove;
    /**
     * -1 matches no position, so no row is highlighted until setHighlightPosition is called.
     */
    int highlightPosition = -1;
    boolean dimmed = false;

    public DragNumberedAdapter(Activity context, String[] input, boolean includeRemove) {
        super(context,
                includeRemove?LayoutIds.numbered_item_drag_remove:LayoutIds.numbered_item_drag,
                ViewIds.text,
                input);

        // Kept equal to the layout given to the superclass because getView inflates rows with this
        // id directly.
        layoutId = includeRemove?LayoutIds.numbered_item_drag_remove:LayoutIds.numbered_item_drag;
        inflater = context.getLayoutInflater();
    }

    public DragNumberedAdapter(Context context, String[] input, boolean includeRemove) {
        super(context,
                includeRemove?LayoutIds.numbered_item_drag_remove:LayoutIds.numbered_item_drag,
                ViewIds.text,
                input);

        layoutId = includeRemove?LayoutIds.numbered_item_drag_remove:LayoutIds.numbered_item_drag;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Only stores the position; rows show the change the next time they are bound.
     */
    public void setHighlightPosition(int position)
    {
        highlightPosition = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	DragViewHolder convertHolder = null;

        if ( convertView == null ) {
            convertView = inflater.inflate(layoutId, parent, false);
            convertHolder = new DragViewHolder();
            convertHolder.number = (TextView)convertView.findViewById(ViewIds.number);
            convertHolder.text = (TextView)convertView.findViewById(ViewIds.text);
            // Captured once at inflation; it is the only reference to the normal background once a
            // highlight colour replaces it.
            convertHolder.background = convertView.getBackground();
            convertView.setTag(convertHolder);
        } else {
            convertHolder = (DragViewHolder) convertView.getTag();
        }

        if ( convertHolder != null ) {
            // Numbers are 1-based, so position 0 shows "1".
            convertHolder.number.setText(String.valueOf(position + 1));
            convertHolder.text.setText(itemArray[position]);
            // The row at the inherited selectedPosition gets green text; other rows get black text
            // when dimmed and white otherwise.
            if (position == selectedPosition) {
                convertHolder.text.setTextColor(Color.GREEN);
            } else {
                if(dimmed)
                    convertHolder.text.setTextColor(Color.BLACK);
                else
                    convertHolder.text.setTextColor(Color.WHITE);

            }

            if ( highlightPosition == position ) {
                convertView.setBackgroundColor(HighlightListItem.highlightColor);
            } else if ( convertView.getBackground() != convertHolder.background ) {
                convertView.setBackgroundDrawable(convertHolder.background);
            }

            // The custom size is applied to the number as well so both columns stay the same size.
            if ( useCustomTextSize ) {
                convertHolder.text.setTextSize(customTextSize);
                convertHolder.number.setTextSize(customTextSize);
            }
        }

        return convertView;
    }
}
