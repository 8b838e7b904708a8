package com.quabevel.mobilesheetspro.storage;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Builds list entries and plain list adapters from string arrays, and reorders arrays for the
 * drag lists.
 */
public class AdapterFactory {
    /** The entries from index start on. */
    public static String[] buildEntries(String[] items, int start) {
        return Arrays.copyOfRange(items, Math.min(start, items.length), items.length);
    }

    /**
     * An adapter that shows the entries from index start on, one text row each. The rows are made
     * with the list's own context, so no context is passed here.
     */
    public static ListAdapter createAdapter(String[] items, int start) {
        final String[] entries = buildEntries(items, start);
        return new BaseAdapter() {
            @Override
            public int getCount() {
                return entries.length;
            }

            @Override
            public Object getItem(int position) {
                return entries[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView : LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false);
                ((TextView) row.findViewById(android.R.id.text1)).setText(entries[position]);
                return row;
            }
        };
    }

    /** Moves the item at from to to, shifting the ones between by one place. */
    public static void moveItem(Object[] items, int from, int to) {
        Object moved = items[from];
        if (from < to)
            System.arraycopy(items, from + 1, items, from, to - from);
        else
            System.arraycopy(items, to, items, to + 1, from - to);
        items[to] = moved;
    }
}
