/*
 * Drives the song-selection action menu. When the menu attaches, it inflates the song menu, clears
 * the owner's selected set, puts the list adapter into selection mode at the pressed row and wires
 * up the share items. When the menu detaches, it undoes that state. Item taps go to the owner,
 * either for one song or for the whole selection.
 */
package com.quabevel.mobilesheetspro.actions;

import com.quabevel.mobilesheetspro.common.MenuResources;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.ActionBarItem;
import com.quabevel.mobilesheetspro.core.ActionBarManager;
import com.quabevel.mobilesheetspro.core.ActionMenu;
import com.quabevel.mobilesheetspro.database.Song;

import java.util.ArrayList;

class ShareActionModeCallback implements ActionBarManager.ActionMenuListener {
    ShareActions shareMenu;
    final SongListFragment owner;
    final int index;

    ShareActionModeCallback(SongListFragment owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void onMenuAttached(ActionMenu actionMenu) {
        //populate the song menu
        actionMenu.inflate(MenuResources.ab_song_menu);

        //initialize the selected song set
        owner.selectedSongs.clear();
        owner.actionMenu = actionMenu;
        // index is the list position that opened the menu, and the owner is passed as the
        // selection listener.
        owner.adapter.enterSelectionMode(owner.listView, index, owner);

        //populate the share options
        shareMenu = new ShareActions(owner.mainActivity,
                owner.libraryState,
                owner.selectedSongs,
                null);
        shareMenu.shareItems(
                null,
                actionMenu.findItem(ViewIds.ab_share_mss),
                actionMenu.findItem(ViewIds.ab_share),
                actionMenu.findItem(ViewIds.ab_share_files),
                null
        );
    }

    @Override
    public void onMenuDetached(ActionMenu actionMenu) {
        owner.adapter.exitSelectionMode();
        owner.actionMenu = null;
        // Resetting pendingAction to 0 makes the next menu session act on the whole selection
        // unless it is set to 1 again.
        owner.pendingAction = 0;
        shareMenu = null;
    }

    @Override
    public void onItemSelected(ActionBarItem item) {
        final int itemID = item.getId();

        if(owner.pendingAction == 1) {
            //act on the first selected song alone
            Song song = (Song) owner.adapter.getSelectedItems().get(0).song;
            owner.onSongSelectedHandler(null,
                    itemID,
                    song);
        } else {
            // The selection is copied into a new list, so the handler gets a snapshot that later
            // selection changes do not alter.
            owner.handleSongsMenuAction(null,
                    itemID,
                    new ArrayList<>(owner.selectedSongs));
        }
    }
}
