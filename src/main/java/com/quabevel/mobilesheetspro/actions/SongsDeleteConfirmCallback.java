/*
 * Confirms and performs the deletion of several songs at once. getMessage adds up, song by song,
 * how many setlists each one is in. It warns with that total and gives an empty text when the
 * total is zero. onConfirm deletes each song's files with the dialog's two checkbox states, then
 * updates the controller once for the whole batch.
 */
package com.quabevel.mobilesheetspro.actions;


import com.quabevel.mobilesheetspro.common.StringResources;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.dialogs.ConfirmDeleteDialog;

import java.util.ArrayList;
import java.util.Iterator;

class SongsDeleteConfirmCallback implements ConfirmDeleteDialog.DeleteConfirmListener {
    final BaseSongListFragment host;

    SongsDeleteConfirmCallback(BaseSongListFragment host) {
        this.host = host;
    }

    @Override
    public void onConfirm(Object items, boolean firstChecked, boolean secondChecked) {
        // items must be an ArrayList of Song objects; any other element type fails the cast in
        // this loop.
        Iterator iterator = ((ArrayList)items).iterator();

        while(iterator.hasNext()) {
            Song song = (Song)iterator.next();
            this.host.libraryState.database.deleteSongFiles(null, null, this.host.mainActivity, song, firstChecked, secondChecked);
        }

        // The forward button and tab selection are updated once, after all songs have been
        // deleted.
        this.host.controller.disableForwardButton();
        this.host.controller.clearTabSelection();
    }

    @Override
    public String getMessage(Object items) {
        ArrayList songs = (ArrayList)items;
        Iterator iterator = songs.iterator();

        int count;
        // The total is a sum of per-song counts, so a setlist holding two selected songs counts
        // twice. For example, songs in 2 and 1 setlists give 3.
        for(count = 0; iterator.hasNext(); count += host.libraryState.database.countSetlistsForSong((Song)iterator.next())) {
        }

        if (count > 0) {
            return host.mainActivity.getResources().getQuantityString(StringResources.confirm_setlists_msg, count, new Object[]{Integer.valueOf(count)});
        } else {
            return "";
        }
    }
}
