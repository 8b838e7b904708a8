/*
 * Runs the action bar's selection mode for the recent library: song mode when the pressed target
 * is a Song, setlist mode otherwise. Attaching picks the matching menu, clears both selections,
 * starts selection at position and connects the share items. The chosen mode, kept in
 * owner.songMode, routes every later menu tap.
 */
package com.quabevel.mobilesheetspro.actions;

import com.quabevel.mobilesheetspro.common.MenuResources;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.ActionBarItem;
import com.quabevel.mobilesheetspro.core.ActionBarManager;
import com.quabevel.mobilesheetspro.core.ActionMenu;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.adapter.SongEntry;

import java.util.ArrayList;

class SongMenuCallbacks implements ActionBarManager.ActionMenuListener {
    final RecentLibrary owner;
    final Object target;
    final int position;
    ShareActions popupMenu;

    SongMenuCallbacks(RecentLibrary owner, Object target, int position) {
        this.owner = owner;
        this.target = target;
        this.position = position;
    }

    @Override
    public void onMenuAttached(ActionMenu m) {
        owner.songMode = target instanceof Song;

        m.inflate(owner.songMode ? MenuResources.ab_song_menu : MenuResources.ab_library_setlist_menu);
        owner.selectedSongs.clear();
        owner.selectedSetlists.clear();
        owner.actionMenu = m;
        owner.recentAdapter.enterSelectionMode(owner.listView, position, owner);

        // ShareActions gets only the list for the current mode and null for the other; menu items
        // that don't apply are passed as null.
        popupMenu = new ShareActions(owner.mainActivity, owner.libraryState,
                owner.songMode ? owner.selectedSongs : null,
                owner.songMode ? null : owner.selectedSetlists);
        popupMenu.shareItems(null,
                owner.songMode ? null : m.findItem(ViewIds.ab_share_mss),
                m.findItem(ViewIds.ab_share),
                m.findItem(ViewIds.ab_share_files),
                !owner.songMode? m.findItem(ViewIds.ab_generate_song_list_share) : null);
    }

    @Override
    public void onMenuDetached(ActionMenu m) {
        owner.recentAdapter.exitSelectionMode();
        owner.actionMenu = null;
        owner.pendingAction = 0;
    }

    @Override
    public void onItemSelected(ActionBarItem item) {
        int itemId = item.getId();
        if(owner.songMode) {
            // With pendingAction 1, the first selected adapter entry must be a SongEntry holding a
            // Song, which goes to the single-song handler.
            if(owner.pendingAction == 1) {
                Song s = (Song) ((SongEntry) owner.recentAdapter.getSelectedItems().get(0)).song;
                owner.onSongSelectedHandler(null, itemId, s);
            }
            else {
                // A copy of selectedSongs is passed, so changes to the selection during handling
                // don't alter the list the handler works on.
                owner.handleSongsMenuAction(null, itemId, new ArrayList<Song>(owner.selectedSongs));
            }
        }
        else {
            owner.handleContextAction(itemId);
        }
    }
}
