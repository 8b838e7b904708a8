/*
 * Runs a library group page's selection mode through the action bar menu. Attaching the menu
 * clears the previous selection, stores the menu on the page, starts selection at the pressed
 * position and builds a share helper over the selected groups. Detaching undoes that page state,
 * and each chosen item is passed to the page by its id.
 */
package com.quabevel.mobilesheetspro.actions;

import com.quabevel.mobilesheetspro.adapter.SelectableListAdapter;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.ActionBarItem;
import com.quabevel.mobilesheetspro.core.ActionBarManager;
import com.quabevel.mobilesheetspro.core.ActionMenu;

class GroupActionMenuListener implements ActionBarManager.ActionMenuListener  {
    final LibraryGroupPage page;
    final SelectableListAdapter adapter;
    final int startPosition;

    GroupActionMenuListener(LibraryGroupPage page, SelectableListAdapter adapter, int startPosition) {
        this.page = page;
        this.adapter = adapter;
        this.startPosition = startPosition;
    }

    @Override
    public void onMenuAttached(ActionMenu menu) {
        menu.inflate(page.getMenuResId());

        page.selectedGroups.clear();
        page.actionMenu = menu;
        adapter.enterSelectionMode(page.groupListView, startPosition, page);

        page.sortHelper = new ShareActions(page.mainActivity, page.libraryState, null, page.selectedGroups);
        page.sortHelper.shareItems(page.selectedGroup,
                menu.findItem(ViewIds.ab_share_mss),
                menu.findItem(ViewIds.ab_share),
                menu.findItem(ViewIds.ab_share_files),
                menu.findItem(ViewIds.ab_generate_song_list_share));
    }

    @Override
    public void onMenuDetached(ActionMenu menu) {
        // The adapter is read again from the list view instead of the field, so selection mode
        // ends on whichever adapter the list holds at detach time.
        SelectableListAdapter adapter = (SelectableListAdapter) page.groupListView.getAdapter();
        adapter.exitSelectionMode();
        page.actionMenu = null;
        // Clearing the pending action together with the menu and helper leaves the page with no
        // leftover selection state.
        page.pendingAction = 0;
        page.sortHelper = null;
    }

    @Override
    public void onItemSelected(ActionBarItem item) {
        page.handleGroupAction(item.getId());
    }
}
