/*
 * Renders song entries as list rows with a title, an optional caption and a checkbox, and paints
 * the one row chosen through setSelectedPosition in the highlight color. Rows are reused: each
 * newly inflated row gets a CheckableRowHolder that caches its child views and the background it
 * was inflated with. That cached background lets a recycled row that is no longer selected get its
 * original drawable back. The checkbox appears only in selection mode for entries that carry a
 * song, and its tag points at the entry it reflects.
 */
package com.quabevel.mobilesheetspro.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.ViewIds;

import java.util.ArrayList;

public class CheckableListAdapter extends ComplexListAdapter {

    /**
     * Position painted with the highlight color; -1 matches no row because list positions start at
     * 0. Nothing in this class refreshes the list when it changes, so a new value only shows on
     * the next bind.
     */
    int selectedPosition = -1;

    public void setSelectedPosition(int pos) {
        selectedPosition = pos;
    }

    static class CheckableRowHolder extends ViewHolder {
        /**
         * Background of the freshly inflated row, captured before any highlight is applied, so the
         * highlight can be undone when the row is reused for an unselected position.
         */
        public Drawable defaultBackground;
    }

    public CheckableListAdapter(Context context, ArrayList<SongEntry> objects,
                                float text_size, boolean showCaption, int layoutRes) {
        super(context, objects, text_size, showCaption, layoutRes);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        CheckableRowHolder holder;
        if (v == null) {
            v = inflater.inflate(this.layoutRes, parent, false);

            holder = new CheckableRowHolder();
            holder.checkBox = (CheckBox) v.findViewById(ViewIds.list_checkbox);
            holder.titleView = (TextView) v.findViewById(ViewIds.list_complex_title);
            if (showCaption)
                holder.captionView = (TextView) v.findViewById(ViewIds.list_complex_caption);
            holder.defaultBackground = v.getBackground();

            v.setTag(holder);
        } else {
            holder = (CheckableRowHolder) v.getTag();
        }

        SongEntry song = items.get(position);
        holder.titleView.setText(song.getTitle());
        // 18 is treated as the default size, so rows keep their layout text size unless another
        // size was configured. The caption is sized at 0.8125 of the title, so a text size of 16
        // gives a 13 caption.
        if(this.textSize != 18.0f) {
            holder.titleView.setTextSize(this.textSize);
            if ( holder.captionView != null )
                holder.captionView.setTextSize(this.textSize * 0.8125f);
        }
        if (showCaption)
            holder.captionView.setText(song.getCaption());

        holder.position = position;
        // As in ComplexListAdapter: only selection mode shows the checkbox, set from the item, and
        // entries without a song hide it.
        if (selectionMode && holder.checkBox != null && song.song != null) {
            holder.checkBox.setTag(song);
            holder.checkBox.setChecked(song.checked);
            if (holder.checkBox.getVisibility() != View.VISIBLE)
                holder.checkBox.setVisibility(View.VISIBLE);
        } else if (holder.checkBox != null && holder.checkBox.getVisibility() != View.GONE) {
            holder.checkBox.setVisibility(View.GONE);
        }

        // A reused row may still carry the highlight color from an earlier position. The default
        // background is restored only when the current one differs by reference, which avoids
        // resetting it on every bind.
        if (selectedPosition == position)
            v.setBackgroundColor(HighlightListItem.highlightColor);
        else {
            Drawable background = v.getBackground();
            if (background != holder.defaultBackground)
                v.setBackgroundDrawable(holder.defaultBackground);
        }

        return v;
    }
}
