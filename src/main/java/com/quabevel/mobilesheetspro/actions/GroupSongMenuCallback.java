/*
 * Drives the action menu for selecting songs inside an open group. Attaching clears the old
 * selection, puts the list adapter into selection mode and wires up the share items; detaching
 * leaves selection mode and resets the host's menu state. Chosen items go to either the host's
 * single-song handler or its multi-song handler, depending on the host's pendingAction.
 */
package com.quabevel.mobilesheetspro.actions;

import com.quabevel.mobilesheetspro.adapter.SelectableListAdapter;
import com.quabevel.mobilesheetspro.adapter.SongEntry;
import com.quabevel.mobilesheetspro.common.MenuResources;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.ActionBarItem;
import com.quabevel.mobilesheetspro.core.ActionBarManager;
import com.quabevel.mobilesheetspro.core.ActionMenu;
import com.quabevel.mobilesheetspro.database.Song;

class GroupSongMenuCallback implements ActionBarManager.ActionMenuListener {

    final LibraryGroupPage host;
    final int startPosition;
    ShareActions shareMenu;

    GroupSongMenuCallback(LibraryGroupPage host, int startPosition)
    {
        this.host = host;
        this.startPosition = startPosition;
    }

    @Override
    public void onMenuAttached(ActionMenu actionMenu)
    {
        // Cleared before selection mode starts, so songs from an earlier menu are not carried
        // over.
        host.selectedSongs.clear();

        actionMenu.inflate(MenuResources.ab_group_song_menu);
        host.actionMenu = actionMenu;

        ((SelectableListAdapter)host.libraryListView.getAdapter()).enterSelectionMode(host.libraryListView, this.startPosition, host);

        // ShareActions receives the host's selectedSongs list and the open group for its three
        // share items.
        shareMenu = new ShareActions(host.mainActivity, host.libraryState,
                host.selectedSongs, null);
        shareMenu.shareItems(host.selectedGroup, actionMenu.findItem(ViewIds.ab_share_mss),
                actionMenu.findItem(ViewIds.ab_share), actionMenu.findItem(ViewIds.ab_share_files), null);
    }

    @Override
    public void onMenuDetached(ActionMenu actionMenu) {
        ((SelectableListAdapter)host.libraryListView.getAdapter()).exitSelectionMode();
        host.actionMenu = null;
        host.pendingAction = 0;
        shareMenu = null;
    }

    @Override
    public void onItemSelected(ActionBarItem item) {
        int id = item.getId();
        SelectableListAdapter adapter = (SelectableListAdapter) host.libraryListView.getAdapter();

        // When pendingAction is 1, only the first selected adapter item is used, read as a
        // SongEntry holding a Song.
        if(host.pendingAction == 1) {
            Song song = (Song) ((SongEntry) adapter.getSelectedItems().get(0)).song;
            host.onSongSelectedHandler(host.selectedGroup, id, song);
        } else {
            host.handleSongsMenuAction(host.selectedGroup, id, host.selectedSongs);
        }
    }
}
