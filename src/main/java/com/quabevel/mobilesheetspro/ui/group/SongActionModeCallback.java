/*
 * Runs the action bar while library songs are selected: attaching the menu publishes it as
 * editor.contextMenu and puts allSongsList's adapter into selection mode, starting from position;
 * detaching reverses both and resets selectedCount, and item presses reach handleEditAction by id.
 */
package com.quabevel.mobilesheetspro.ui.group;

import com.quabevel.mobilesheetspro.adapter.SelectableListAdapter;
import com.quabevel.mobilesheetspro.common.MenuResources;
import com.quabevel.mobilesheetspro.core.ActionBarItem;
import com.quabevel.mobilesheetspro.core.ActionBarManager;
import com.quabevel.mobilesheetspro.core.ActionMenu;

/**
 * Action mode for library-song selection in allSongsList. position is the row that started
 * selection mode.
 */
class SongActionModeCallback implements ActionBarManager.ActionMenuListener
{
    final GroupEditor editor;
    final int position;

    SongActionModeCallback(GroupEditor editor, int position)
    {
        this.editor = editor;
        this.position = position;
    }

    @Override
    public void onMenuAttached(ActionMenu menu)
    {
        menu.inflate(MenuResources.ab_group_editor_song_menu);
        // Stored before selection mode starts, so selection callbacks that call updateContextMenu
        // find the menu in place.
        editor.contextMenu = menu;
        ((SelectableListAdapter) editor.allSongsList.getAdapter()).enterSelectionMode(editor.allSongsList, position, new SongSelectionCallback(this, editor));
    }

    @Override
    public void onMenuDetached(ActionMenu menu)
    {
        ((SelectableListAdapter) editor.allSongsList.getAdapter()).exitSelectionMode();
        editor.contextMenu = null;
        // Reset so the next action mode counts from zero.
        editor.selectedCount = 0;
    }

    @Override
    public void onItemSelected(ActionBarItem item)
    {
        editor.handleEditAction(item.getId());
    }
}
