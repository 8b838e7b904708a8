/*
 * Creates a new setlist from a name the user typed and fills it with a group's songs, reopening
 * the name dialog while that name is already taken.
 */
package com.quabevel.mobilesheetspro.actions;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.dialogs.NameDialog;

class CopySetlistNameListener implements NameDialog.OkListener {
    final RecentLibrary owner;
    final SongList group;
    final String originalName;

    CopySetlistNameListener(RecentLibrary owner, SongList group, String originalName) {
        this.owner = owner;
        this.group = group;
        this.originalName = originalName;
    }

    @Override
    public void onNameEntered(String enteredName) {
        // Don't allow a group with the same name to be added
        if(owner.libraryState.database.findItemByColumn(group.getTypeInfo(), enteredName, group.getTypeId()) != null) {
            NameDialog dlg = new NameDialog(owner.mainActivity, enteredName, originalName, false, true);
            dlg.setOkListener(this);
            dlg.setMessage(owner.mainActivity.getString(StringResourceIds.group_already_exists, enteredName));
            dlg.show();
        }
        else {
            Setlist setlist = owner.libraryState.database.createSetlist(enteredName);
            // A failed copy shows a message and skips the refresh.
            if(!owner.libraryState.database.addSongsToList(setlist, group.songs))
            {
                AppUtils.showMessageDialog(owner.mainActivity, owner.mainActivity.getString(StringResourceIds.db_update_failed));
            }
            else
                owner.refreshList(true);
        }
    }
}
