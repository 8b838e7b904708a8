/*
 * Lists pairs of strings as rows, showing the first value as a name and the second as a path, each
 * with a remove button. The list is kept by reference, so changes made to it by the owner show
 * once the adapter is told its data changed. Clicking remove does not change the list itself; it
 * hands the pair for that row's current position to the OnItemRemoveListener, which decides what
 * happens.
 */
package com.quabevel.mobilesheetspro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.synclibrary.StringPair;

import java.util.ArrayList;

public class FolderMappingAdapter extends BaseAdapter {
    LayoutInflater inflater;
    ArrayList<StringPair> items;
    /**
     * May be null, in which case remove clicks do nothing.
     */
    OnItemRemoveListener listener;

    public interface OnItemRemoveListener {
        void onItemRemoved(StringPair item);
    }

    protected static class FolderRowHolder {
        TextView nameView = null;
        ImageView removeButton = null;
        TextView pathView = null;
        /**
         * Position last bound to this row, rewritten on every getView so the click handler reports
         * the row's current pair rather than the one it was inflated for.
         */
        int position = 0;
    }

    public FolderMappingAdapter(Context context, ArrayList<StringPair> items, OnItemRemoveListener listener) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions return null instead of throwing.
        if(position < 0 || position >= items.size())
            return null;

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FolderRowHolder holder;
        View v = convertView;
        if(v == null) {
            v = inflater.inflate(LayoutIds.folder_mapping_item,
                    parent, false);
            holder = new FolderRowHolder();

            holder.nameView = (TextView) v.findViewById(ViewIds.name);
            holder.pathView = (TextView) v.findViewById(ViewIds.path);
            holder.removeButton = (ImageView) v.findViewById(ViewIds.click_remove);
            // The click handler is attached once per inflated row and finds its row through the
            // button's tag, set just below, because a reused row later shows other positions.
            holder.removeButton.setOnClickListener(button -> {
                Object tag = button.getTag();
                if(tag != null) {
                    FolderRowHolder h = (FolderRowHolder) tag;
                    if(listener != null)
                        listener.onItemRemoved(items.get(h.position));
                }

            });

            v.setTag(holder);
            // Without this tag the click handler finds no holder and ignores the click.
            if(holder.removeButton != null)
                holder.removeButton.setTag(holder);
        }
        else
            holder = (FolderRowHolder) v.getTag();

        // A negative position blanks both texts instead of indexing the list.
        if(position >= 0) {
            StringPair pair = items.get(position);
            holder.nameView.setText(pair.getFirst());
            holder.pathView.setText(pair.getSecond());
        }
        else {
            holder.nameView.setText("");
            holder.pathView.setText("");
        }

        holder.position = position;

        return v;
    }
}
