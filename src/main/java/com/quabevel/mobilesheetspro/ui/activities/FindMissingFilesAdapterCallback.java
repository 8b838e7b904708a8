/*
 * Confirms and carries out the deletion of a song listed in FindMissingFilesActivity. getMessage
 * uses a plural string to warn how many setlists contain the song, and returns an empty string
 * when none do. onConfirm deletes the song's files through the database. On success it lowers the
 * shared per-path reference counts, removes the song from the missing list and map, refreshes the
 * adapter and rebuilds the title from the new counts.
 */
package com.quabevel.mobilesheetspro.ui.activities;

import com.quabevel.mobilesheetspro.common.StringResources;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.adapter.MissingFilesAdapter;
import com.quabevel.mobilesheetspro.dialogs.ConfirmDeleteDialog;

import java.util.List;

class FindMissingFilesAdapterCallback implements ConfirmDeleteDialog.DeleteConfirmListener {
    final FindMissingFilesActivity activity;
    /**
     * This is the song's index in missingSongs, and the list removal uses it directly, so it must
     * still point at the confirmed song.
     */
    final int position;

    FindMissingFilesAdapterCallback(FindMissingFilesActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public String getMessage(Object target) {
        Song song = (Song)target;
        int num = activity.app.database.countSetlistsForSong(song);
        String msg = "";
        if (num > 0) {
            // The count serves both as the plural quantity and as the format argument.
            msg = activity.app.getResources().getQuantityString(StringResources.confirm_setlist_msg, num, num);
        }

        return msg;
    }

    @Override
    public void onConfirm(Object o, boolean deleteRegardless, boolean haveMultipleLocations) {
        Song song = (Song)o;
        MissingFilesAdapter adapter = (MissingFilesAdapter)activity.listView.getExpandableListAdapter();
        if (activity.app.database.deleteSongFiles(null, null, activity, song, deleteRegardless, haveMultipleLocations)) {
            List<String> list = activity.missingFiles.get(activity.selectedSong);
            if (list != null) {
                for (int n = 0; n < list.size(); n++) {
                    String filePath = list.get(n);
                    Integer value = activity.fileRefCounts.get(filePath);
                    // A path counted once, or not at all, leaves the missing total. For example, a
                    // file shared by two songs first drops from 2 to 1 and stays counted, and the
                    // next deletion removes it and lowers missingFileCount by one.
                    if (value == null || value == 1) {
                        activity.missingFileCount--;
                        activity.fileRefCounts.remove(filePath);
                    } else {
                        activity.fileRefCounts.put(filePath, --value);
                    }
                }
            }

            // Remove references to this piece of music
            activity.missingFiles.remove(song);
            // The map entry is removed by song, and the list entry is removed by position.
            activity.missingSongs.remove(position);

            // Refresh the data in the adapter
            adapter.notifyDataSetChanged();

            // Refresh the activity title
            String title = activity.getResources().getQuantityString(StringResources.find_missing_files_title,
                    activity.missingSongs.size(), activity.missingSongs.size(), activity.missingFileCount);
            // The song count is the plural quantity and the first argument, and the distinct
            // missing file count is the second.
            activity.setTitle(title);
        } else {
            AppUtils.showMessageDialog(activity, "Song delete unsuccessful");
        }
        // This flag is set whether or not the delete succeeded.
        AppSettings.setStateFlag4();
    }
}
