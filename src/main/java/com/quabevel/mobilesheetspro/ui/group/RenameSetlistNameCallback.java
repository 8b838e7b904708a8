package com.quabevel.mobilesheetspro.ui.group;

import android.app.Activity;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.dialogs.NameDialog;
import com.quabevel.mobilesheetspro.storage.AppUtils;

/**
 * Links the songs of the given list into the group found under the entered name.
 */
class RenameSetlistNameCallback implements NameDialog.OkListener
{
    final GroupEditor editor;
    final SongList setlist;
    final Activity activity;
    final String oldName;

    RenameSetlistNameCallback(GroupEditor editor, SongList setlist, Activity activity, String oldName)
    {
        this.editor = editor;
        this.setlist = setlist;
        this.activity = activity;
        this.oldName = oldName;
    }

    @Override
    public void onNameEntered(String name)
    {
        // The duplicate check uses the list's own type, not the editor's.
        if(editor.appContext.database.findItemByColumn(setlist.getTypeInfo(), name, setlist.getTypeId()) != null)
        {
            NameDialog nd = new NameDialog(activity, name, oldName, false, true);
            nd.setOkListener(this);
            nd.setMessage(editor.activity.getString(StringResourceIds.group_already_exists, name));
            nd.show();
        }
        else
        {
            SongList group = editor.createGroup(name);
            // A failed link shows a message, but the list reloads either way.
            if(!editor.appContext.database.addSongsToList(group, setlist.songs))
                AppUtils.showMessageDialog(activity, editor.activity.getString(StringResourceIds.db_update_failed));

            editor.reloadListView(true);
        }
    }
}
