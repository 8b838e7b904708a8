/*
 * Handles the cancel result of a name dialog for a new group. The entered name is still used to
 * create the group, after a duplicate check that shows the dialog again with this callback.
 */
package com.quabevel.mobilesheetspro.actions;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.dialogs.NameDialog;

class EmptyGroupCreateCallback implements NameDialog.CancelListener
{
    final LibraryGroupPage host;
    final String startName;

    EmptyGroupCreateCallback(LibraryGroupPage host, String startName)
    {
        this.host = host;
        this.startName = startName;
    }

    @Override
    public void onNameCancelled(String enteredName)
    {
        // The duplicate check runs only when a database is loaded.
        if(host.libraryState.database != null && host.isNameTaken(enteredName))
        {
            NameDialog nameDialog = new NameDialog(host.mainActivity, enteredName, startName, false, false);
            nameDialog.setCancelListener(this);
            nameDialog.setMessage(host.mainActivity.getString(StringResourceIds.group_already_exists, enteredName));
            nameDialog.show();
        }
        else {
            // After the group is created and the list refreshed, the editor opens for the new
            // group if creation returned one.
            SongList list = host.createGroup(enteredName);
            host.refreshList(true);
            if (list != null && host.libraryState != null)
                GroupDialogs.openGroupEditor(host.mainActivity, list.getTypeId(), list.id);
        }
    }

}
