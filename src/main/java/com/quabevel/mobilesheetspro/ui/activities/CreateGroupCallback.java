/*
 * Handles the name chosen in a NameDialog for a new group that holds every song
 * FindMissingFilesActivity lists as missing. If a database lookup of that name in
 * Collection.schema finds an item, it reopens the dialog and asks again. Otherwise it creates the
 * collection, links each missing song in both directions, saves, and reports the outcome with a
 * toast or a dialog.
 */
package com.quabevel.mobilesheetspro.ui.activities;

import android.widget.Toast;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.Collection;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.dialogs.NameDialog;

class CreateGroupCallback implements NameDialog.CancelListener {
    final FindMissingFilesActivity activity;
    /**
     * This is the dialog's initial text and the first argument of the success message.
     */
    final String groupName;
    /**
     * This serves as the context for the dialogs, the toast and the string lookups.
     */
    final FindMissingFilesActivity dialogActivity;

    CreateGroupCallback(FindMissingFilesActivity activity, FindMissingFilesActivity dialogActivity, String groupName) {
        this.activity = activity;
        this.dialogActivity = dialogActivity;
        this.groupName = groupName;
    }

    @Override
    public void onNameCancelled(String name) {
        if (activity.app.database.findItemByColumn(Collection.schema, name, 1) != null) {
            // A group with this name already exists, so ask for another name
            NameDialog nameDialog = new NameDialog(dialogActivity, name, this.groupName, false, false);
            // Registering this same callback creates the retry loop, because the next name returns
            // through onNameCancelled until an unused one is given.
            nameDialog.setCancelListener(this);
            nameDialog.setMessage(dialogActivity.getString(StringResourceIds.group_already_exists, name));
            nameDialog.show();
        } else {
            Collection collection = activity.app.database.addCollection(name);

            // When addCollection returns null, the loop runs over an empty list, so no song is
            // changed.
            for (Song song : collection == null ? new java.util.ArrayList<Song>() : activity.missingSongs) {
                collection.songs.add(song);
                song.addCollection(collection);
            }

            // A null collection skips the save, and that case and a failed save both end in the
            // db_update_failed dialog.
            if (collection != null && activity.app.database.saveItemSongs(collection, false)) {
                // The message is formatted with the original group name, the new name and the
                // number of missing songs.
                AppUtils.showToast(dialogActivity, dialogActivity.getString(StringResourceIds.group_creation_successful, this.groupName, name, activity.missingSongs.size()), Toast.LENGTH_SHORT);
            } else {
                AppUtils.showMessageDialog(dialogActivity, dialogActivity.getString(StringResourceIds.db_update_failed));
            }

        }
    }
}
