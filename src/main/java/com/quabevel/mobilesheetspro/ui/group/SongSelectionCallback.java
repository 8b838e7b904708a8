/*
 * Serves as the adapter's selection listener for the library action mode, keeping the editor's
 * checked rows and menu in step with allSongsList.
 */
package com.quabevel.mobilesheetspro.ui.group;

import com.quabevel.mobilesheetspro.adapter.SelectableListAdapter;
import com.quabevel.mobilesheetspro.adapter.SongEntry;

/**
 * Forwards check changes in allSongsList and selection updates to the editor.
 */
class SongSelectionCallback implements SelectableListAdapter.SelectionListener
{
    final SongActionModeCallback actionMode;
    final GroupEditor editor;

    /**
     * onMenuAttached passes its own editor here, so editor and actionMode.editor name the same
     * object.
     */
    SongSelectionCallback(SongActionModeCallback actionMode, GroupEditor editor)
    {
        this.actionMode = actionMode;
        this.editor = editor;
    }
    @Override
    public void onItemToggled(SongEntry entry, int position, boolean checked)
    {
        editor.onRowCheckChanged(actionMode.editor.allSongsList, entry, position, checked);
    }

    @Override
    public void onSelectionChanged()
    {
        actionMode.editor.updateContextMenu();
    }
}
