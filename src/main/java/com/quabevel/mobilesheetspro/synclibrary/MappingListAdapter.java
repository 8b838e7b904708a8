/*
 * Feeds a ListView from two parallel StringPair lists, showing in each row the second value of
 * names and of paths at the same index. Rows reuse recycled views through a ViewHolder stored as
 * the tag of both the row and its remove button. The holder records the row's current position so
 * a click maps back to the right pair. The lists are shared with the caller, who must keep them
 * the same length and call notifyDataSetChanged after changing them.
 */
package com.quabevel.mobilesheetspro.synclibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ViewIds;

import java.util.ArrayList;

public class MappingListAdapter extends BaseAdapter {
    ArrayList<StringPair> names;
    ArrayList<StringPair> paths;
    LayoutInflater inflater;
    MappingRemoveListener removeListener;

    public interface MappingRemoveListener
    {
        void onRemove(StringPair name, StringPair path);
    }

    public MappingListAdapter(Context context, ArrayList<StringPair> names, ArrayList<StringPair> paths,
                              MappingRemoveListener removeListener)
    {
        this.names = names;
        this.paths = paths;
        inflater = LayoutInflater.from(context);
        this.removeListener = removeListener;
    }

    @Override
    public int getCount() {
        // Row count follows names alone, so paths must be at least as long.
        return names.size();
    }

    @Override
    public Object getItem(int i) {
        if(i >= 0 && i < names.size()) {
            return names.get(i);
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        final ViewHolder holder;
        if(v == null) {
            v = inflater.inflate(LayoutIds.backup_folder_mapping_item, parent, false);

            holder = new ViewHolder();

            holder.nameView = (TextView)v.findViewById(ViewIds.name);
            holder.pathView = (TextView)v.findViewById(ViewIds.path);
            holder.removeButton = (ImageView)v.findViewById(ViewIds.click_remove);
            // The listener is attached once when the view is made and reads the position from the
            // holder at click time, so it stays right after the view is recycled for another row.
            holder.removeButton.setOnClickListener(view -> {
                Object o = view.getTag();
                if(o != null) {
                    final ViewHolder clickedHolder = (MappingListAdapter.ViewHolder) o;
                    if(removeListener != null) {
                        // The pair objects of the clicked row are passed to removeListener, which
                        // decides what to do with them.
                        removeListener.onRemove(names.get(clickedHolder.position), paths.get(clickedHolder.position));
                    }
                }
            });

            v.setTag(holder);
            if(holder.removeButton != null) {
                holder.removeButton.setTag(holder);
            }
        } else {
            holder = (ViewHolder)v.getTag();
        }

        if(position >= 0) {
            StringPair namesPair = names.get(position);
            StringPair pathsPair = paths.get(position);

            holder.nameView.setText(namesPair.getSecond());
            holder.pathView.setText(pathsPair.getSecond());
        } else {
            holder.nameView.setText("");
            holder.pathView.setText("");
        }
        // Updated on every bind so the remove button targets the row now shown.
        holder.position = position;

        return v;
    }

    protected static class ViewHolder {
        TextView nameView = null;
        ImageView removeButton = null;
        TextView pathView = null;

        int position = 0;
    }
}
