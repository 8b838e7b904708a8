/*
 * Receives a name from a NameDialog and creates a new group holding a fixed list of songs. If the
 * name already exists for this group and type, it reopens the dialog with itself as listener, so
 * the user retries until a free name is given. Otherwise it builds a Setlist when type is 0, or a
 * Collection for any other type. It saves the group with its songs, reports the outcome, and
 * clears the tab selection.
 */
package com.quabevel.mobilesheetspro.actions;

import android.app.Activity;
import android.widget.Toast;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.Collection;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.TableInfo;
import com.quabevel.mobilesheetspro.dialogs.NameDialog;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;

class GroupCreateCallback implements NameDialog.CancelListener {
    final TableInfo group;
    final int type;
    final BaseSongListFragment host;
    final Activity activity;
    final String originalName;
    final ArrayList songs;

    GroupCreateCallback(BaseSongListFragment host, TableInfo group, int type, Activity activity, String originalName, ArrayList songs) {
        this.host = host;
        this.group = group;
        this.type = type;
        this.activity = activity;
        this.originalName = originalName;
        this.songs = songs;
    }

    @Override
    public void onNameCancelled(String name) {
        // A non-null lookup means an item with this name already exists for the given group and
        // type.
        if (this.host.libraryState.database.findItemByColumn(this.group, name, this.type) != null) {
            // The name is taken, so ask again
            NameDialog dialog = new NameDialog(this.activity, name, this.originalName, false, false);
            // Registering this same callback on the new dialog makes every retry come back through
            // this check.
            dialog.setCancelListener(this);
            dialog.setMessage(this.activity.getString(StringResourceIds.group_already_exists, new Object[]{name}));
            dialog.show();
        } else {
            Iterator iterator;
            Song song;
            // Type 0 builds a setlist; every other type value builds a collection.
            if (this.type == 0) {
                Setlist setlist = new Setlist(name);
                iterator = this.songs.iterator();

                while(iterator.hasNext()) {
                    song = (Song)iterator.next();
                    setlist.addSong(song);
                }

                if (this.host.libraryState.database.saveSetlistWithSongs(setlist)) {
                    // The count shown is the number of selected songs, passed to the message along
                    // with the original and new names.
                    AppUtils.showToast(this.activity, this.activity.getString(StringResourceIds.group_creation_successful, new Object[]{this.originalName, name, Integer.valueOf(this.songs.size())}), Toast.LENGTH_SHORT);
                } else {
                    // A failed setlist save reports the setlist name in a dialog, while a failed
                    // collection save reports a general database error.
                    AppUtils.showMessageDialog(this.activity, this.activity.getString(StringResourceIds.setlist_failed, new Object[]{name}));
                }
            } else {
                // Each song is added to the collection and also records the collection through
                // addCollection, so both sides are linked before saving.
                Collection collection = new Collection(name);
                iterator = this.songs.iterator();

                while(iterator.hasNext()) {
                    song = (Song)iterator.next();
                    collection.songs.add(song);
                    song.addCollection(collection);
                }

                if (this.host.libraryState.database.saveCollectionWithSongs(collection)) {
                    AppUtils.showToast(this.activity, this.activity.getString(StringResourceIds.group_creation_successful, new Object[]{this.originalName, name, Integer.valueOf(this.songs.size())}), Toast.LENGTH_SHORT);
                } else {
                    AppUtils.showMessageDialog(this.activity, this.activity.getString(StringResourceIds.db_update_failed));
                }
            }

            // This runs after both a successful and a failed save. It does not run when the name
            // was taken and the dialog was reopened.
            this.host.controller.clearTabSelection();
        }
    }
}
