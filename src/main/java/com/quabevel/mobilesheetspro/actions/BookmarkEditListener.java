/*
 * Applies an edited bookmark's title, page and visibility from the bookmark dialog to the database
 * and to the in-memory song, then refreshes the owner's list. Only edits are handled; the other
 * dialog callbacks do nothing.
 */
package com.quabevel.mobilesheetspro.actions;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.ListEntry;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.dialogs.BookmarkDialog;

/**
 * Listener for the bookmark edit dialog.
 */
class BookmarkEditListener implements BookmarkDialog.BookmarkListener {
    final LibraryBookmarkPage owner;

    BookmarkEditListener(LibraryBookmarkPage owner) {
        this.owner = owner;
    }

    @Override
    public void onSaveEditedBookmark(Song currentSong, String newTitle, int newPageInt, ListEntry bookmark, boolean showInLibrary) {
        // The old page is kept so the in-memory page entry can still be found after order is
        // overwritten below.
        int oldPageInt = bookmark.order;
        bookmark.displayText = newTitle;
        bookmark.order = newPageInt;
        bookmark.visible = showInLibrary;
        // The song is touched and memory is updated only if the database update succeeds;
        // otherwise a toast reports the failure.
        if(owner.libraryState.database.updateBookmark(currentSong, bookmark)) {
            owner.libraryState.database.touchSong(currentSong);

            // Both oldPageInt and newPageInt must be valid indexes into currentSong.pages.
            ListEntry oldBookmark = currentSong.pages.get(oldPageInt).listEntry;
            if(oldBookmark != null) {
                // The entry is moved only when its order no longer equals oldPageInt, e.g. when it
                // is the same object as bookmark, whose order was already set to newPageInt.
                if(oldPageInt != oldBookmark.order) {
                    currentSong.pages.get(oldPageInt).listEntry = null;
                    currentSong.pages.get(newPageInt).listEntry = oldBookmark;
                }
                oldBookmark.displayText = newTitle;
                oldBookmark.order = newPageInt;
                oldBookmark.visible = showInLibrary;

                // When a bookmark was found on the old page and the song is in the current
                // setlist, that setlist's entry is updated to the edited song.
                Setlist setlist = owner.libraryState.layoutEngine.getSetlist();
                if(setlist != null) {
                    // The song object is written back at its own index, and only when the setlist
                    // contains it.
                    int index = setlist.songs.indexOf(currentSong);
                    if(index != -1) {
                        setlist.songs.set(index, currentSong);
                    }
                }
            }

            owner.refreshList(true);
        }
        else
        {
            AppUtils.showLongToast(owner.mainActivity, owner.mainActivity.getString(StringResourceIds.failed_update_bkmk));
        }
    }

    @Override
    public void onSaveNewBookmark(Song currentSong, String bmTitle, int bmPageInt, boolean showInLibrary) {

    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onDialogReady() {

    }
}
