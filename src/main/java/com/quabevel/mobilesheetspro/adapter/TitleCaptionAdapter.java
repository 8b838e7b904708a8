/*
 * Binds song entries to rows with a title and, unless LibrarySettings.showSimpleSongTitles picks
 * the small title-only layout, a caption below it. One position can be marked selected, which
 * colors its title and refreshes the list at once. highlightText switches to white titles and
 * light gray captions, and compact sizes text from LibrarySettings.libraryTextSize.
 */
package com.quabevel.mobilesheetspro.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;

import java.util.ArrayList;

public class TitleCaptionAdapter extends BaseAdapter {
    LayoutInflater inflater;
    ArrayList<SongEntry> items;

    boolean highlightText = false;
    boolean compact = false;

    /**
     * -1 marks no row as selected, since positions start at 0.
     */
    int selectedPosition = -1;
    /**
     * Opaque green in ARGB used for the selected title.
     */
    int selectedColor = 0xff368f25;
    int normalColor = Color.BLACK;

    public TitleCaptionAdapter(Context context, ArrayList<SongEntry> entries, boolean highlight, boolean compact) {
        this.items = entries;
        this.inflater = LayoutInflater.from(context);
        this.highlightText = highlight;
        this.compact = compact;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Indexes the list directly, so an out-of-range index throws.
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View v, ViewGroup parent) {
        TitleCaptionHolder holder;

        if (v == null) {
            // The simple-titles setting is read here and again when binding, and the caption view
            // is only looked up for the full layout. A reused row therefore has to be bound under
            // the same setting it was inflated with.
            v = inflater.inflate((LibrarySettings.showSimpleSongTitles) ? LayoutIds.list_complex_item_click_remove_small : LayoutIds.list_complex_item_click_remove, parent, false);
            holder = new TitleCaptionHolder();

            holder.title = (TextView) v.findViewById(ViewIds.drag_list_title);
            if (!LibrarySettings.showSimpleSongTitles)
                holder.caption = (TextView) v.findViewById(ViewIds.drag_list_caption);
            v.setTag(holder);
        } else
            holder = (TitleCaptionHolder) v.getTag();

        SongEntry item = items.get(i);

        holder.title.setText(item.getTitle());

        // The title color is set on every bind because rows are reused, so a recycled row cannot
        // keep the selected color.
        if (i == selectedPosition)
            holder.title.setTextColor(selectedColor);
        else if (highlightText)
            holder.title.setTextColor(Color.WHITE);
        else
            holder.title.setTextColor(normalColor);

        // Compact mode overrides the layout sizes: the caption gets 0.8125 of the title size, so
        // 16 gives 13.
        if (compact)
            holder.title.setTextSize(LibrarySettings.libraryTextSize);

        if (!LibrarySettings.showSimpleSongTitles) {
            holder.caption.setText(item.getCaption());
            if (compact)
                holder.caption.setTextSize(LibrarySettings.libraryTextSize * 0.8125f);

            // Captions are only recolored when highlighting; otherwise they keep the layout's
            // color.
            if (highlightText)
                holder.caption.setTextColor(Color.LTGRAY);
        }

        return v;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        // Refreshes right away so both the previously selected row and the new one are rebound
        // with their colors.
        notifyDataSetChanged();
    }

    /**
     * Caches a row's title and caption views in the row tag; caption stays null for the title-only
     * layout.
     */
    static class TitleCaptionHolder {
        TextView title = null;
        TextView caption = null;
    }
}
