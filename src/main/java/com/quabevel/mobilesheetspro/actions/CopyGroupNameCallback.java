/*
 * Handles the name typed when copying a group. A name already used by a group of the same type is
 * rejected; otherwise the new group is created and the songs are copied, plus the per-song entries
 * for setlists. The name dialog is shown again with this same callback until an unused name is
 * entered.
 */
package com.quabevel.mobilesheetspro.actions;

import android.app.Activity;
import android.util.SparseArray;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.SetlistSongEntry;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.dialogs.NameDialog;
import com.quabevel.mobilesheetspro.storage.AppUtils;

class CopyGroupNameCallback implements NameDialog.OkListener
{
    final LibraryGroupPage host;
    final SongList group;
    final String oldName;

    CopyGroupNameCallback(LibraryGroupPage host, SongList group, String oldName)
    {
        this.host = host;
        this.group = group;
        this.oldName = oldName;
    }

    @Override
    public void onNameEntered(String enteredName)
    {
        // The lookup uses the source group's own type info and type id, so only a group of the
        // same kind blocks the name.
        SongList sameName = host.libraryState.database.findItemByColumn(group.getTypeInfo(), enteredName, group.getTypeId());
        if(sameName != null) {
            // The new dialog starts from the entered name, is also given oldName, and keeps this
            // callback, so the user can retry without losing the copy.
            NameDialog nameDialog = new NameDialog(host.mainActivity, enteredName, oldName, false, true);
            nameDialog.setOkListener(this);
            nameDialog.setMessage(host.mainActivity.getString(StringResourceIds.group_already_exists, enteredName));
            nameDialog.show();
        } else {
            SongList newGroup = host.createGroup(enteredName);

            // The list is refreshed only when adding the songs succeeds; otherwise a database
            // failure message is shown.
            if(!host.libraryState.database.addSongsToList(newGroup, group.songs)) {
                Activity activity = host.mainActivity;
                AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.db_update_failed));
            } else {
                // Type 0 is a setlist: copy its per-song entries to the new group
                if(newGroup.getTypeId() == 0) {
                    Setlist oldSetlist = (Setlist)group;
                    SparseArray<SetlistSongEntry> oldStyles = oldSetlist.songStyles;
                    // Entries are copied only when the source has some; a null or empty array
                    // leaves the new setlist's entries untouched.
                    if(oldStyles != null && oldStyles.size() > 0) {
                        Setlist newSetlist = (Setlist)newGroup;
                        newSetlist.songStyles = AppUtils.cloneSparseArray(oldSetlist.songStyles);
                        for(int i = 0; i < newSetlist.songStyles.size(); i++) {
                            SetlistSongEntry entry = newSetlist.songStyles.valueAt(i);
                            // Every copied entry is saved with its row id set to -1 rather than its
                            // old value.
                            entry.groupId = -1;
                            host.libraryState.database.upsertSetlistNote(newSetlist, entry);
                        }
                    }
                }

                host.refreshList(true);
            }
        }
    }

}
