/*
 * Wraps every song in an unchecked SelectableItem held in allItems, and keeps shownItems as the
 * subset the last filter matched. Both lists hold the same item objects, so a check made while
 * filtered persists after the filter changes. Row clicks, selectAll and deselectAll flip checked
 * flags and notify the listener. getSelectedItems reads across every song, and getView draws only
 * shownItems.
 */
package com.quabevel.mobilesheetspro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.ui.common.SelectableItem;

import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * Lists songs to pick from, each with a check box: the title, and as a caption the page count
 * and the file as the display options ask. A filter narrows the rows to matching titles.
 */
public class SongListAdapter extends BaseAdapter {
    public interface SelectionListener {
        void onItemSelected(SelectableItem<Song> item, int position, boolean selected);

        void onAllSelected();

        void onAllDeselected();
    }

    /**
     * Used here only for its Context when reading the page label. getView inflates rows with the
     * parent's context.
     */
    final LayoutInflater inflater;
    final ArrayList<SelectableItem<Song>> allItems = new ArrayList<>();
    ArrayList<SelectableItem<Song>> shownItems = new ArrayList<>();
    boolean showPages;
    boolean showDetails;
    /**
     * Null until enableSelection runs. selectAll and deselectAll check for null, while the click
     * handler uses the listener it captured.
     */
    SelectionListener listener;

    public SongListAdapter(Context context, ArrayList<Song> songs, boolean showPages, boolean showDetails) {
        inflater = LayoutInflater.from(context);
        for (Song song : songs)
            allItems.add(new SelectableItem<>(song, false));
        shownItems.addAll(allItems);
        this.showPages = showPages;
        this.showDetails = showDetails;
    }

    /**
     * Only stores the flags. They take effect the next time getView runs.
     */
    public void setDisplayOptions(boolean showPages, boolean showDetails) {
        this.showPages = showPages;
        this.showDetails = showDetails;
    }

    /**
     * A click on a row toggles it and tells the listener.
     */
    public void enableSelection(ListView listView, int position, SelectionListener listener) {
        this.listener = listener;
        listView.setOnItemClickListener((parent, view, pos, id) -> {
            // pos indexes shownItems, so both the item and the position given to the listener
            // refer to the filtered list, not allItems.
            SelectableItem<Song> item = shownItems.get(pos);
            item.setChecked(!item.isChecked());
            // The list redraws before the listener is told.
            notifyDataSetChanged();
            listener.onItemSelected(item, pos, item.isChecked());
        });
    }

    public void selectAll() {
        setAllChecked(true);
        if (listener != null)
            listener.onAllSelected();
    }

    public void deselectAll() {
        setAllChecked(false);
        if (listener != null)
            listener.onAllDeselected();
    }

    void setAllChecked(boolean checked) {
        // Only shown items change. After a filter, selecting all checks just the matching songs,
        // and hidden songs keep their flags.
        for (SelectableItem<Song> item : shownItems)
            item.setChecked(checked);
        notifyDataSetChanged();
    }

    public ArrayList<SelectableItem<Song>> getSelectedItems() {
        ArrayList<SelectableItem<Song>> selected = new ArrayList<>();
        // Walks allItems, so checked songs hidden by the current filter are still returned, in
        // library order.
        for (SelectableItem<Song> item : allItems) {
            if (item.isChecked())
                selected.add(item);
        }
        return selected;
    }

    /**
     * Shows only the songs whose title the matcher finds; a null matcher shows them all.
     */
    public void filter(Matcher matcher) {
        shownItems = new ArrayList<>();
        for (SelectableItem<Song> item : allItems) {
            // find matches anywhere in the title, so "lo" matches "Hello". reset reuses the one
            // Matcher for each title, and allItems' order is kept.
            if (matcher == null || matcher.reset(item.getValue().title).find())
                shownItems.add(item);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shownItems.size();
    }

    @Override
    public Object getItem(int position) {
        return shownItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the shown list, so they change whenever the filter does.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every field below is set on each call to avoid stale values.
        if (convertView == null)
            convertView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.list_complex, parent, false);
        SelectableItem<Song> item = shownItems.get(position);
        Song song = item.getValue();
        ((TextView) convertView.findViewById(ViewIds.list_complex_title)).setText(song.title);
        StringBuilder caption = new StringBuilder();
        // With both options on and 3 pages, the caption reads the page label, a space, 3, a comma
        // and space, then the first file's name.
        if (showPages)
            caption.append(inflater.getContext().getString(StringResourceIds.pageCountLabel)).append(' ').append(song.totalPages);
        // The file part is skipped when the song has no files.
        if (showDetails && !song.songs.isEmpty()) {
            if (caption.length() > 0)
                caption.append(", ");
            caption.append(song.songs.get(0).getFileName());
        }
        ((TextView) convertView.findViewById(ViewIds.list_complex_caption)).setText(caption);
        CheckBox checkBox = convertView.findViewById(ViewIds.list_checkbox);
        checkBox.setVisibility(View.VISIBLE);
        checkBox.setChecked(item.isChecked());
        // The box is display only. It is neither clickable nor focusable, so taps reach the row's
        // click handler, which toggles the item.
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        return convertView;
    }
}
