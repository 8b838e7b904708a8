/*
 * Relays the group list adapter's selection events to the editor, reached through the
 * ActionModeCallback. Each toggled row goes to onRowCheckChanged with the group list view, and any
 * selection change refreshes the context menu.
 */
package com.quabevel.mobilesheetspro.ui.group;

import com.quabevel.mobilesheetspro.adapter.SelectableListAdapter;
import com.quabevel.mobilesheetspro.adapter.SongEntry;

class GroupSelectionCallback implements SelectableListAdapter.SelectionListener
{
    final ActionModeCallback actionMode;

    GroupSelectionCallback(ActionModeCallback actionMode)
    {
        this.actionMode = actionMode;
    }
    @Override
    public void onItemToggled(SongEntry entry, int position, boolean checked)
    {
        actionMode.editor.onRowCheckChanged(actionMode.editor.groupListView, entry, position, checked);
    }

    @Override
    public void onSelectionChanged()
    {
        actionMode.editor.updateContextMenu();
    }
}
