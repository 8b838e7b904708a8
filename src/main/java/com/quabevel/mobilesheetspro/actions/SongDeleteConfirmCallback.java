/*
 * Confirms and performs the deletion of a single song. getMessage warns how many setlists hold the
 * song and gives an empty text when there are none. onConfirm deletes the song's files using the
 * dialog's two checkbox states, then updates the controller's forward button and tab selection.
 */
package com.quabevel.mobilesheetspro.actions;


import com.quabevel.mobilesheetspro.common.StringResources;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.dialogs.ConfirmDeleteDialog;

class SongDeleteConfirmCallback implements ConfirmDeleteDialog.DeleteConfirmListener {
    final BaseSongListFragment host;

    SongDeleteConfirmCallback(BaseSongListFragment host) {
        this.host = host;
    }

    @Override
    public void onConfirm(Object item, boolean firstChecked, boolean secondChecked) {
        Song song = (Song)item;
        // The two checkbox flags are passed straight to deleteSongFiles, along with the activity
        // and the song.
        this.host.libraryState.database.deleteSongFiles(null, null, this.host.mainActivity, song, firstChecked, secondChecked);
        this.host.controller.disableForwardButton();
        this.host.controller.clearTabSelection();
    }

    @Override
    public String getMessage(Object item) {
        Song song = (Song)item;
        int count;
        if ((count = this.host.libraryState.database.countSetlistsForSong(song)) > 0) {
            // The quantity string picks its plural form from count, which is also filled into the
            // text.
            return this.host.mainActivity.getResources().getQuantityString(StringResources.confirm_setlist_msg, count, new Object[]{Integer.valueOf(count)});
        } else {
            return "";
        }
    }
}
