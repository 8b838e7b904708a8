/*
 * Runs the action bar's selection mode for the bookmark list. Attaching a menu clears the owner's
 * selection and starts selection at startPosition; detaching ends it and clears the menu and the
 * pending action. Delete removes each selected bookmark and refreshes the reader's bookmarks once
 * if any changed song is in the current setlist; edit opens the dialog for the first selection.
 */
package com.quabevel.mobilesheetspro.actions;

import com.quabevel.mobilesheetspro.common.MenuResources;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.ActionBarItem;
import com.quabevel.mobilesheetspro.core.ActionBarManager;
import com.quabevel.mobilesheetspro.core.ActionMenu;
import com.quabevel.mobilesheetspro.database.ListEntry;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;

/**
 * Action-bar callbacks for the bookmark list. startPosition is passed through to enterSelectionMode.
 */
class BookmarkMenuCallbacks implements ActionBarManager.ActionMenuListener {
    final LibraryBookmarkPage owner;
    final int startPosition;
    BookmarkMenuCallbacks(LibraryBookmarkPage owner, int startPosition) {
        this.owner = owner;
        this.startPosition = startPosition;
    }

    @Override
    public void onMenuAttached(ActionMenu m) {
        m.inflate(MenuResources.ab_bookmarks_menu);
        // Selection starts empty; the adapter then marks the item at startPosition, and owner
        // receives the selection changes.
        owner.selectedBookmarks.clear();
        owner.actionMenu = m;
        owner.adapter.enterSelectionMode(owner.listView, startPosition, owner);
    }

    @Override
    public void onMenuDetached(ActionMenu m) {
        owner.adapter.exitSelectionMode();
        owner.actionMenu = null;
        // pendingAction goes back to 0, so the next menu starts with no pending action.
        owner.pendingAction = 0;
    }

    @Override
    public void onItemSelected(ActionBarItem item) {
        int itemId = item.getId();
        if(itemId == ViewIds.ab_delete_bookmark) {
            Setlist currentSetlist = owner.libraryState.layoutEngine.getSetlist();

            boolean currentSongDeleted = false;
            for(ListEntry bookmark : owner.selectedBookmarks) {
                // Each bookmark's sourceId keys its song in songsById.
                Song song = owner.libraryState.database.songsById.get(bookmark.sourceId);
                if(owner.libraryState.database.deleteBookmark(song, bookmark)) {
                    owner.libraryState.database.touchSong(song);

                    // Note whether a song of the current setlist was changed
                    if(!currentSongDeleted && currentSetlist != null && currentSetlist.songs.contains(song)) {
                        currentSongDeleted = true;
                    }
                }
            }

            if(currentSongDeleted) {
                // Rebuilds the reader's bookmark list, as a delete in the reader does.
                owner.libraryState.layoutEngine.getSliderController().updateBookmarks(currentSetlist, owner.libraryState.layoutEngine.getCurrentSong());
            }
            owner.refreshList(true);
        }
        else if(itemId == ViewIds.ab_edit_bookmark) {
            // Needs at least one selected bookmark; with several, only the first is edited.
            owner.showBookmarkDialog(owner.selectedBookmarks.get(0));
        }
    }
}
