/*
 * Expandable list adapter that shows songs as groups and, under each song, the file names listed
 * for it in a map keyed by song. Group and child ids are their positions, and ids are declared not
 * stable. Each group row has a remove button whose click handler is attached once when the row is
 * inflated. That handler reads the current group index from the row's holder, so a recycled row
 * reports the song it now shows. The index is passed to a listener that can be set at any time
 * after construction.
 */
package com.quabevel.mobilesheetspro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.Song;

import java.util.List;
import java.util.Map;

public class MissingFilesAdapter extends BaseExpandableListAdapter
{
    /**
     * Group positions are indexes into this list; each song is also the key used to find its files
     * in filesByGroup.
     */
    List<Song> groups;
    Map<Song, List<String>> filesByGroup;
    RemoveListener removeListener;
    Context context;

    static class GroupViewHolder {
        TextView title = null;
        ImageView removeButton = null;
        /**
         * Rewritten on every bind so the remove button's click reports the row's current position,
         * not the position it was inflated for.
         */
        int groupIndex = 0;
    }

    public interface RemoveListener {
        void onRemoveClicked(int song);
    }

    public MissingFilesAdapter(Context context, List<Song> groups, Map<Song, List<String>> filesByGroup) {
        this.context = context;
        this.groups = groups;
        this.filesByGroup = filesByGroup;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Looks up the song at the group position, then takes the child at that index from its
        // file list.
        return filesByGroup.get(groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Positions double as ids, which is why hasStableIds returns false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        String filename = (String) getChild(groupPosition, childPosition);
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        if ( convertView == null ) {
            convertView = layoutInflater.inflate(LayoutIds.missing_files_list_item_simple, parent, false);
        }

        ((TextView) convertView.findViewById(ViewIds.text)).setText(filename);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A song with no entry in the map counts as having zero files, so it shows as an empty
        // group.
        List<String> filesList = filesByGroup.get(groups.get(groupPosition));
        return (filesList == null ? 0 : filesList.size());
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Positions past the end give null instead of throwing.
        return groupPosition < groups.size()?groups.get(groupPosition):null;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Song group = (Song) getGroup(groupPosition);
        String title = group.title;
        GroupViewHolder holder;

        if ( convertView == null ) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(LayoutIds.missing_files_group_item, parent, false);
            holder = new GroupViewHolder();
            holder.title = (TextView) convertView.findViewById(ViewIds.text);
            holder.removeButton = (ImageView)convertView.findViewById(ViewIds.click_remove);
            // The holder is tagged on the button itself so the click handler can reach groupIndex
            // from the clicked view alone.
            holder.removeButton.setTag(holder);
            holder.removeButton.setOnClickListener(v -> {
                GroupViewHolder vh = (GroupViewHolder) v.getTag();
                if ( vh != null ) {
                    int songIndex = vh.groupIndex;
                    // The listener field is read at click time, so a listener set after the rows
                    // were built is still used.
                    if ( removeListener != null ) {
                        removeListener.onRemoveClicked(songIndex);
                    }
                }
            });

            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder)convertView.getTag();
        }


        holder.title.setText(title);
        // Text size is set to a fixed 18 on every bind.
        holder.title.setTextSize(18);
        holder.groupIndex = groupPosition;

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Replaces any earlier listener; null turns off remove notifications.
     */
    public void setRemoveListener(RemoveListener listener){
        removeListener = listener;
    }
}
