/*
 * Removes a fixed selection of songs from a group the user picks from a search dialog.
 * buildAdapter lists the entries by their toString labels. onItemPicked deletes every occurrence
 * of each selected song through the database. If the changed group is the song book open in the
 * layout engine, it reloads that book so the view matches the shortened list. It then clears the
 * tab selection and shows a count of removed entries.
 */
package com.quabevel.mobilesheetspro.actions;

import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.adapter.SongEntry;
import com.quabevel.mobilesheetspro.core.SheetController;
import com.quabevel.mobilesheetspro.core.SheetViewController;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.dialogs.SearchDialog;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.ui.common.Toaster;

import java.util.ArrayList;
import java.util.Iterator;

class RemoveSongsFromGroupCallback implements SearchDialog.SearchCallback {
    final ArrayList songs;
    final BaseSongListFragment host;

    RemoveSongsFromGroupCallback(BaseSongListFragment host, ArrayList songs) {
        this.host = host;
        this.songs = songs;
    }

    @Override
    public ListAdapter buildAdapter(ArrayList<SongEntry> entries) {
        ArrayList labels = new ArrayList();
        Iterator iterator = entries.iterator();

        while(iterator.hasNext()) {
            SongEntry entry = (SongEntry)iterator.next();
            labels.add(entry.toString());
        }

        // Built in the search dialog's theme, so the rows read on the dialog.
        return new ArrayAdapter(AppUtils.createAlertDialogBuilder(this.host.mainActivity).getContext(), android.R.layout.simple_list_item_1, labels);
    }

    @Override
    public void onItemPicked(SongEntry entry) {
        SongList list = (SongList)entry.song;
        boolean removed = false;
        int removedCount = 0;
        Iterator iterator = this.songs.iterator();

        while(iterator.hasNext()) {
            Song song = (Song)iterator.next();

            // Remove every occurrence of the song from the group
            for(int index = list.songs.indexOf(song); index >= 0; index = list.songs.indexOf(song)) {
                // removedCount counts entries, not distinct songs. It is raised before the
                // database call, but a failure returns at once, so the count is never shown in
                // that case.
                ++removedCount;
                // indexOf is searched again after each removal, so the loop ends once the song no
                // longer appears in list.songs. The false argument is passed through unchanged to
                // removeSongFromItem.
                if (!this.host.libraryState.database.removeSongFromItem(list, song, index, false)) {
                    Toast toast = Toaster.makeText(this.host.mainActivity, this.host.mainActivity.getString(StringResourceIds.remove_song_db_error, new Object[]{list.getTitle(this.host.mainActivity)}), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    // Returning here skips the reload and the tab clearing. Removals made before
                    // the failure are kept.
                    return;
                }

                removed = true;
            }
        }

        // Reload the open song book if it was changed
        if (removed && this.host.libraryState.layoutEngine.getSongBook() == list) {
            SheetController controller = this.host.libraryState.layoutEngine;
            if (controller != null && list == controller.getSongBook()) {
                // If the current song was removed, the reload clamps the old index to the new last
                // position and starts at subpage 0. For example, with index 4 and 3 songs left,
                // index 2 is loaded.
                if (this.songs.contains(this.host.libraryState.layoutEngine.getCurrentSong())) {
                    SheetViewController viewController = this.host.libraryState.layoutEngine;
                    viewController.loadSong((Setlist)list, Math.min(viewController.getCurrentSongIndex(), list.songs.size() - 1), 0);
                } else {
                    // If the current song is still present, its new position is found and the
                    // current subpage is kept. For example, if it was at 5 and two earlier entries
                    // were removed, it loads at 3.
                    int index = list.songs.indexOf(this.host.libraryState.layoutEngine.getCurrentSong());
                    SheetViewController viewController = this.host.libraryState.layoutEngine;
                    viewController.loadSong((Setlist)list, index, viewController.getCurrentSubPage());
                }
            }
        }

        this.host.mainActivity.getMainController().clearTabSelection();
        // The singular text is used only when exactly one entry was removed. One song that
        // appeared twice gives removedCount = 2 and the plural text.
        if (removedCount == 1) {
            AppUtils.makeCenteredToast(this.host.mainActivity, this.host.mainActivity.getString(StringResourceIds.removed_song_from_group_successful, new Object[]{Integer.valueOf(removedCount), list.getTitle(this.host.mainActivity), list.toString()}), Toast.LENGTH_LONG);
        } else {
            AppUtils.makeCenteredToast(this.host.mainActivity, this.host.mainActivity.getString(StringResourceIds.removed_songs_from_group_successful, new Object[]{Integer.valueOf(removedCount), list.getTitle(this.host.mainActivity), list.toString()}), Toast.LENGTH_LONG);
        }

    }
}
