/*
 * Takes the name entered for a copy of an existing group. A name already used by an item of the
 * source's type reopens the dialog with a warning and this listener. Otherwise a new group is
 * created through the editor, and the source's songs are added to it in the database.
 */
package com.quabevel.mobilesheetspro.ui.group;

import android.app.Activity;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.dialogs.NameDialog;
import com.quabevel.mobilesheetspro.storage.AppUtils;

/**
 * Links the songs of the given list into the group created under the entered name.
 */
class CopyGroupNameCallback implements NameDialog.OkListener
{
    final GroupEditor editor;
    final SongList source;
    final Activity activity;
    final String oldName;

    CopyGroupNameCallback(GroupEditor editor, SongList source, Activity activity, String oldName)
    {
        this.editor = editor;
        this.source = source;
        this.activity = activity;
        this.oldName = oldName;
    }

    @Override
    public void onNameEntered(String name)
    {
        if(editor.appContext.database.findItemByColumn(source.getTypeInfo(), name, source.getTypeId()) != null)
        {
            // Reusing this callback means every retry goes through the same duplicate check.
            NameDialog nd = new NameDialog(activity, name, oldName, false, true);
            nd.setOkListener(this);
            nd.setMessage(editor.activity.getString(StringResourceIds.group_already_exists, name));
            nd.show();
        }
        else
        {
            SongList group = editor.createGroup(name);
            // The group is created before its songs are added. If adding fails, a message is
            // shown, but nothing here removes the new group, and the list is still reloaded.
            if(!editor.appContext.database.addSongsToList(group, source.songs))
                AppUtils.showMessageDialog(activity, editor.activity.getString(StringResourceIds.db_update_failed));

            editor.reloadListView(true);
        }
    }
}
