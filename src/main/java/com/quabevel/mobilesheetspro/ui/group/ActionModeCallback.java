/*
 * Drives the group list's contextual action menu. When the menu attaches, it inflates the editor's
 * menu, empties the shared selection and puts the list adapter into selection mode, starting at
 * the pressed row. It also wires share actions to the selected groups, and detaching undoes that
 * state. Menu picks go to the editor's handleGroupAction by item id, and row toggles reach the
 * editor through a GroupSelectionCallback built around this object.
 */
package com.quabevel.mobilesheetspro.ui.group;

import com.quabevel.mobilesheetspro.actions.ShareActions;
import com.quabevel.mobilesheetspro.adapter.SectionedListAdapter;
import com.quabevel.mobilesheetspro.adapter.SelectableListAdapter;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.ActionBarItem;
import com.quabevel.mobilesheetspro.core.ActionBarManager;
import com.quabevel.mobilesheetspro.core.ActionMenu;

class ActionModeCallback implements ActionBarManager.ActionMenuListener
{
    final GroupEditor editor;
    /**
     * List position of the row whose press opened the menu; selection mode starts from it.
     */
    final int position;

    ActionModeCallback(GroupEditor editor, int position)
    {
        this.editor = editor;
        this.position = position;
    }
    @Override
    public void onMenuAttached(ActionMenu menu)
    {
        editor.pendingSave = true;

        menu.inflate(editor.getMenuResId());
        // Cleared before selection mode starts, so rows from an earlier menu are not counted; the
        // ShareActions built below is handed this same list.
        editor.selectedGroups.clear();
        editor.contextMenu = menu;
        ((SectionedListAdapter) editor.groupListView.getAdapter()).enterSelectionMode(editor.groupListView, position, new GroupSelectionCallback(this));

        editor.shareActions = new ShareActions(editor.activity, editor.appContext, null, editor.selectedGroups);
        editor.shareActions.shareItems(editor.currentGroup,
                menu.findItem(ViewIds.ab_share_mss),
                menu.findItem(ViewIds.ab_share),
                menu.findItem(ViewIds.ab_share_files),
                menu.findItem(ViewIds.ab_generate_song_list_share));
    }

    @Override
    public void onMenuDetached(ActionMenu menu)
    {
        ((SelectableListAdapter) editor.groupListView.getAdapter()).exitSelectionMode();
        // context menu closed
        editor.contextMenu = null;
        // Count and share helper are reset here because onMenuAttached builds a new ShareActions
        // for every menu.
        editor.selectedCount = 0;
        editor.shareActions = null;
    }

    @Override
    public void onItemSelected(ActionBarItem item)
    {
        editor.handleGroupAction(item.getId());
    }
}
