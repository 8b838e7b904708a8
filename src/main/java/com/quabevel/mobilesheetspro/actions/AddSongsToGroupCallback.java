/*
 * Adds a fixed selection of songs to a group the user picks from a search dialog. buildAdapter
 * turns each search entry into its toString label for a simple one-line list. onItemPicked reads
 * the picked entry's song field as a SongList and adds each selected song to it through the
 * database. The activity, the selection and the database are fixed at construction and shared by
 * both methods.
 */
package com.quabevel.mobilesheetspro.actions;

import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.adapter.SongEntry;
import com.quabevel.mobilesheetspro.core.MainActivity;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.dialogs.SearchDialog;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.ui.common.Toaster;

import java.util.ArrayList;
import java.util.Iterator;

final class AddSongsToGroupCallback implements SearchDialog.SearchCallback {
    final ArrayList songs;
    final MainActivity activity;
    final SongDatabase songDatabase;

    AddSongsToGroupCallback(MainActivity activity, ArrayList songs, SongDatabase songDatabase) {
        this.activity = activity;
        this.songs = songs;
        this.songDatabase = songDatabase;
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
        return new ArrayAdapter(AppUtils.createAlertDialogBuilder(this.activity).getContext(), android.R.layout.simple_list_item_1, labels);
    }

    @Override
    public void onItemPicked(SongEntry entry) {
        SongList list = (SongList)entry.song;
        int added = 0;
        Iterator iterator = this.songs.iterator();

        while(iterator.hasNext()) {
            Song song = (Song)iterator.next();
            // A song is added when the list supports sorting, or when it is not already in the
            // list, so other lists skip duplicates. Only songs that pass this check count toward
            // added.
            if (list.supportsSorting() || !list.songs.contains(song)) {
                if (!this.songDatabase.addAttachmentTo(list, song, true, true)) {
                    // On a failed database add, the last entry of list.songs is dropped and the
                    // method returns. Songs added earlier stay added, and the tab selection and
                    // success toast are skipped.
                    list.songs.remove(list.songs.size() - 1);
                    Toast toast = Toaster.makeText(this.activity, this.activity.getString(StringResourceIds.add_song_db_error, new Object[]{list.getTitle(this.activity)}), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                this.songDatabase.addItemToSong(list, song, true);
                ++added;
            }
        }

        this.activity.getMainController().clearTabSelection();
        // The singular or plural message is chosen by how many songs were selected, not by added.
        // For example, one selected song that is already in a non-sorting list gives added = 0
        // with the singular text.
        if (this.songs.size() == 1) {
            AppUtils.makeCenteredToast(this.activity, this.activity.getString(StringResourceIds.added_song_to_group_successful, new Object[]{Integer.valueOf(added), list.getTitle(this.activity), list.toString()}), Toast.LENGTH_LONG);
        } else {
            AppUtils.makeCenteredToast(this.activity, this.activity.getString(StringResourceIds.added_songs_to_group_successful, new Object[]{Integer.valueOf(added), list.getTitle(this.activity), list.toString()}), Toast.LENGTH_LONG);
        }

    }
}
