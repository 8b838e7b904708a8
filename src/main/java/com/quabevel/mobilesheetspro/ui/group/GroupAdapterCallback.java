package com.quabevel.mobilesheetspro.ui.group;

import com.quabevel.mobilesheetspro.adapter.SelectableListAdapter;
import com.quabevel.mobilesheetspro.adapter.SongEntry;

/**
 * Forwards check changes in allSongsList and selection updates to the editor.
 */
class GroupAdapterCallback implements SelectableListAdapter.SelectionListener
{
    final GroupEditorHolder holder;
    final GroupEditor editor;

    GroupAdapterCallback(GroupEditorHolder holder, GroupEditor editor)
    {
        this.holder = holder;
        this.editor = editor;
    }
    @Override
    public void onItemToggled(SongEntry entry, int position, boolean checked)
    {
        editor.onRowCheckChanged(holder.editor.allSongsList, entry, position, checked);
    }

    @Override
    public void onSelectionChanged()
    {
        holder.editor.updateContextMenu();
    }
}
